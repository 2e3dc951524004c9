/*
 * Drives one real Oracle viewer through each of its jobs. setUp points the Oracle URL at a fresh
 * database in a temporary directory via a system property, then uses a plain JDBC connection to
 * create two linked tables, a view, a log table, rows, spatial metadata for ORA_CITY.GEOM and a
 * function. It then connects a single viewer that every test shares, so what one test selects,
 * shows or inserts stays for the next. The static helpers select tree nodes, run an action, and
 * return the text of the dialog or window it opened.
 */
package dbviewer;

import static dbviewer.ViewerTestSupport.*;
import static org.junit.Assert.*;

import dbutil.ColumnDescription;
import dbutil.TableDescription;

import java.awt.Window;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Oracle viewer's jobs, each through a real viewer connected to the Oracle stand-in (a fresh
 * database in a temporary directory), with the connection dialog made non-modal.
 */
public class SpatialDbViewer4OracleTest {
  /**
   * The same URL is used for side connections that check what the viewer committed.
   */
  static final String URL = "jdbc:oracle:thin:@//localhost:1521/ORCL";
  static SpatialDbViewer4Oracle v;

  @BeforeClass
  public static void setUp() throws Exception {
    System.setProperty("oracle.standin.dir", Files.createTempDirectory("ora").toString());
    try (Connection c = DriverManager.getConnection(URL, "VIEWER", "viewer");
         Statement s = c.createStatement()) {
      for (String sql : new String[] {
          "CREATE TABLE ORA_CITY (ID NUMBER(9) PRIMARY KEY, NAME VARCHAR2(40), GEOM SDO_GEOMETRY)",
          "CREATE TABLE ORA_ROAD (ID NUMBER(9) PRIMARY KEY, CITY_ID NUMBER(9) REFERENCES ORA_CITY(ID))",
          "CREATE VIEW ORA_CITY_V AS SELECT ID, NAME FROM ORA_CITY",
          "CREATE TABLE ORA_LOG (N NUMBER(9))",
          "INSERT INTO ORA_CITY VALUES (1, 'a', SDO_GEOMETRY('POINT(1 2)', 4326))",
          "INSERT INTO ORA_CITY VALUES (2, 'b', SDO_GEOMETRY('LINESTRING(0 0, 3 4)', 4326))",
          "INSERT INTO ORA_ROAD VALUES (10, 1)",
          "INSERT INTO USER_SDO_GEOM_METADATA VALUES ('ORA_CITY', 'GEOM', SDO_DIM_ARRAY("
            + "SDO_DIM_ELEMENT('X', 0, 100, 0.005), SDO_DIM_ELEMENT('Y', -5, 50, 0.005)), 4326)",
          "CREATE OR REPLACE FUNCTION ORA_ADD(a NUMBER, b NUMBER) RETURN NUMBER AS\n"
            + "BEGIN\n  RETURN a + b;\nEND;" })
        s.execute(sql);
    }
    v = newViewer(new SpatialDbViewer4Oracle());
    // connect yields null on success and the error text otherwise.
    assertNull(connect(v, "viewer"));
  }

  @AfterClass
  public static void tearDown() {
    v.stop();
    System.clearProperty("oracle.standin.dir");
  }

  /** the text of the shown text window with this title */
  static String textWindow(String title) throws Exception {
    // Returns the input area text of the shown TextFrame whose title matches.
    return window(TextFrame.class, w -> title.equals(w.getTitle())).getInputTextArea().getText();
  }

  /**
   * Runs on the viewer's own connection and returns the first column of the first row as an int.
   */
  static int count(String sql) throws Exception {
    ResultSet rs = v.getConnection().createStatement().executeQuery(sql);
    rs.next();
    return rs.getInt(1);
  }

  @Test
  public void connectsAndRefusesWrongPassword() throws Exception {
    assertTrue(v.getJDisconnectMenuItem().isEnabled());
    SpatialDbViewer4Oracle w = newViewer(new SpatialDbViewer4Oracle());
    String error = connect(w, "wrong");
    // The error text is the assertion message, so a failure shows what the database said.
    assertTrue(error, error.contains("ORA-01017"));
    assertNull(w.getConnection());
    assertTrue(w.getJConnectMenuItem().isEnabled());
  }

  @Test
  public void catalogTreeHoldsTablesViewsAndKeys() throws Exception {
    TableDescription city = v.tables.getTableByName("ORA_CITY");
    TableDescription road = v.tables.getTableByName("ORA_ROAD");
    TableDescription view = v.tables.getTableByName("ORA_CITY_V");
    assertEquals(TableDescription.TABLE_TYPE, city.getType());
    assertEquals(TableDescription.VIEW_TYPE, view.getType());
    assertSame(v.tables, v.getJTableOverviewTree().getModel());
    // The tree lists ORA_CITY's three columns ID, NAME and GEOM as its children.
    assertEquals(3, v.tables.getChildCount(city));
    assertTrue(city.getColumn("ID").isPrimaryKey());
    assertTrue(city.getColumn("GEOM").isSpatial());
    ColumnDescription fk = road.getColumn("CITY_ID");
    assertTrue(fk.isForeignKey());
    assertSame(city, fk.getRefTable());
    select(v, view);
    // The view's definition text names its base table.
    assertTrue(dialog(v::showViewDefinition, null).contains("ORA_CITY"));
  }

  @Test
  public void showsRecordsWithMapAndWkt() throws Exception {
    v.getJAutoMapMenuItem().setSelected(true);
    v.getJWKTMenuItem().setSelected(true);
    select(v, v.tables.getTableByName("ORA_CITY"));
    assertNull(dialog(v::showRecordsOfSelectedTable, null));
    assertEquals(2, v.getTableContent().getRowCount());
    // A key column's header is marked with "* ".
    assertEquals("* ID", v.getTableContent().getColumnName(0));
    String wkt = textWindow(v.rsc.getString("WKT_MI"));
    assertTrue(wkt, wkt.contains("POINT (1 2)") && wkt.contains("LINESTRING (0 0, 3 4)"));
    boolean map = false;
    for (Window w : Window.getWindows())
      map |= w.isShowing() && w instanceof MapFrame;
    assertTrue(map);
  }

  @Test
  public void spatialColumnPropertiesShowMetadata() throws Exception {
    TableDescription city = v.tables.getTableByName("ORA_CITY");
    select(v, city, city.getColumn("GEOM"));
    String text = dialog(v::showColumnProperties, null);
    assertTrue(text, text.contains("#dim = 2") && text.contains("x = 0 ... 100")
      && text.contains("y = -5 ... 50") && text.contains("srid = 4326"));
  }

  @Test
  public void scriptRunsSlashBlocksAndStopsAtFailure() throws Exception {
    select(v, v.tables.getTableByName("ORA_LOG"));
    assertNull(dialog(v::showRecordsOfSelectedTable, null));
    // A line holding only "/" ends the CREATE VIEW and the PL/SQL block; the rest end at ';'. The
    // block inserts 1 and the next statement 2; ORA_NONE fails, so 4 is never inserted and SUM(N)
    // is 1 + 2 = 3.
    v.getJInputTextArea().setText("CREATE VIEW ORA_LOG_V AS SELECT N FROM ORA_LOG\n/\n"
      + "-- a block ends at a line holding '/'\nBEGIN\n  INSERT INTO ORA_LOG VALUES (1);\nEND;\n/\n"
      + "INSERT INTO ORA_LOG VALUES (2);\nINSERT INTO ORA_NONE VALUES (3);\nINSERT INTO ORA_LOG VALUES (4);\n");
    String error = dialog(v::performQuery, null);
    assertTrue(error, error.contains("ORA_NONE"));
    // The failing statement is logged without its ';' and ends with a newline.
    assertTrue(v.log.contains("INSERT INTO ORA_NONE VALUES (3)\n"));
    assertNotNull(v.tables.getTableByName("ORA_LOG_V"));
    assertEquals(3, count("SELECT SUM(N) FROM ORA_LOG"));
    // The ORA_LOG grid shown before the script now holds the two inserted rows.
    assertEquals(2, v.getTableContent().getRowCount());
  }

  @Test
  public void rollsBackToSavepoint() throws Exception {
    // Row 11 is kept, row 12 is undone by the rollback to SP, then COMMIT; a separate connection
    // sums IDs 10 + 11 = 21.
    v.getJInputTextArea().setText("INSERT INTO ORA_ROAD VALUES (11, 1);\nSAVEPOINT SP;\n"
      + "INSERT INTO ORA_ROAD VALUES (12, 2);\nROLLBACK TO SP;\nCOMMIT;");
    assertNull(dialog(v::performQuery, null));
    try (Connection c = DriverManager.getConnection(URL, "VIEWER", "viewer")) {
      ResultSet rs = c.createStatement().executeQuery("SELECT SUM(ID) FROM ORA_ROAD");
      rs.next();
      assertEquals(21, rs.getInt(1));
    }
  }

  @Test
  public void showsSourceCode() throws Exception {
    dialog(v::showSourceCode, "ORA_ADD");
    assertTrue(entries, entries.contains("ORA_ADD : FUNCTION"));
    String source = textWindow("ORA_ADD : FUNCTION");
    assertTrue(source, source.contains("RETURN a + b;\nEND;"));
  }

  @Test
  public void storesAndDropsJavaSource() throws Exception {
    v.getJInputTextArea().setText("public class OraHello {\n  static int one() { return 1; }\n}");
    // Storing Java source prompts for a schema name; the prompt's text is what dialog returns.
    assertEquals("Java Schema Name:", dialog(v::storeJavaCode, "OraHello"));
    dialog(v::showSourceCode, "OraHello");
    String source = textWindow("OraHello : JAVA SOURCE");
    assertTrue(source, source.contains("public class OraHello {\n  static int one() { return 1; }\n}"));
    assertEquals("Java Schema Name:", dialog(v::dropJavaCode, "OraHello"));
    // After dropping, USER_SOURCE holds no row for the class.
    assertEquals(0, count("SELECT COUNT(*) FROM USER_SOURCE WHERE NAME = 'OraHello'"));
  }

  @Test
  public void showsNoCompileErrors() throws Exception {
    // With no compile errors the dialog says so and the error label stays empty.
    assertEquals(v.rsc.getString("NO_ERRORS"), dialog(v::showSourceCodeErrors, null));
    assertEquals("", v.getJErrorLabel().getText());
  }
}
