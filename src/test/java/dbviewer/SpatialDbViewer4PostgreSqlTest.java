/*
 * Tests the PostgreSQL viewer job by job against the local database. makeSchema runs SCHEMA once
 * through a viewer's own SQL input, so the statement splitter itself builds every fixture. Each
 * test then opens and connects a fresh viewer; close stops it and disposes every window, so window
 * lookups in the next test find only windows it opened. Tests that change shared data, such as
 * pg_road rows, pg_tmp or the role's password, undo it before they end.
 */
package dbviewer;

import static dbviewer.ViewerTestSupport.*;
import static org.junit.Assert.*;

import dbutil.ChangePasswordDialog;
import dbutil.ColumnDescription;
import dbutil.GeometryType;
import dbutil.SpatialColumnDescription;
import dbutil.TableDescription;
import dbutil.postgresql.ConnectionDialog4PostgreSql;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the PostgreSQL viewer, each through a real viewer connected to the local database,
 * on a schema made through the viewer's own SQL input.
 */
public class SpatialDbViewer4PostgreSqlTest {
  /**
   * The script first drops what an earlier run left. 'Point; town' puts a ';' inside a literal and
   * the plpgsql body holds ';' lines inside $$, both of which must stay in one statement. The
   * final SELECT leaves one selected row in the status.
   */
  static final String SCHEMA =
    "DROP TABLE IF EXISTS pg_road, pg_city, pg_raster, pg_people, pg_tmp CASCADE;\n" +
    "DROP TYPE IF EXISTS pg_person;\n" +
    "-- cities with points, lines and polygons\n" +
    "CREATE TABLE pg_city (id integer PRIMARY KEY, name varchar(40),\n" +
    "  geom geometry(Geometry, 4326));\n" +
    "CREATE TABLE pg_road (id integer PRIMARY KEY, city_id integer REFERENCES pg_city(id), note text);\n" +
    "INSERT INTO pg_city VALUES (1, 'Point; town', ST_GeomFromText('POINT(1 2)', 4326)),\n" +
    "  (2, 'Line', ST_GeomFromText('LINESTRING(0 0,3 4)', 4326)),\n" +
    "  (3, 'Area', ST_GeomFromText('POLYGON((0 0,4 0,4 4,0 4,0 0))', 4326));\n" +
    "INSERT INTO pg_road VALUES (10, 3, 'main road');\n" +
    "CREATE INDEX pg_city_gix ON pg_city USING gist (geom);\n" +
    "CREATE VIEW pg_city_view AS SELECT id, name FROM pg_city WHERE id > 1;\n" +
    "CREATE TABLE pg_raster (rid integer PRIMARY KEY, rast raster);\n" +
    "INSERT INTO pg_raster VALUES (1, ST_AddBand(ST_MakeEmptyRaster(4, 3, 0, 0, 1), '8BUI'::text, 200));\n" +
    "CREATE TYPE pg_person AS (name text);\n" +
    "CREATE TABLE pg_people OF pg_person;\n" +
    "CREATE OR REPLACE FUNCTION pg_add(a integer, b integer) RETURNS integer AS $$\n" +
    "BEGIN\n" +
    "  RAISE NOTICE 'adding';\n" +
    "  RETURN a + b;\n" +
    "END;\n" +
    "$$ LANGUAGE plpgsql;\n" +
    "SELECT pg_add(1, 2);\n";

  SpatialDbViewer4PostgreSql v;

  static String text(Window w) {
    // The window's component named "TextArea" holds its text.
    return ((JTextArea) find(w, "TextArea")).getText();
  }

  TableDescription table(String name) {
    TableDescription t = v.tables.getTableByName(name);
    // The name is the assertion message, so a missing table says which one.
    assertNotNull(name, t);
    return t;
  }

  String status() {
    return v.getJStatusLabel().getText();
  }

  @BeforeClass
  public static void makeSchema() throws Exception {
    SpatialDbViewer4PostgreSql viewer = newViewer(new SpatialDbViewer4PostgreSql());
    assertNull(connect(viewer, "viewer"));
    // No dialog means every statement of the script ran; the status reports the last statement's
    // one row.
    assertNull(dialog(() -> viewer.performQuery(SCHEMA), null));
    assertEquals("1 " + viewer.rsc.getString("ROWS_SELECTED"), viewer.getJStatusLabel().getText());
    viewer.stop();
  }

  @Before
  public void open() throws Exception {
    v = newViewer(new SpatialDbViewer4PostgreSql());
    assertNull(connect(v, "viewer"));
  }

  @After
  public void close() {
    v.stop();
    // Map, text and dialog windows opened during the test are disposed too, not just the viewer.
    for (Window w : Window.getWindows()) w.dispose();
  }

  // 1, 2: main opens the window and the prefilled dialog; Cancel leaves the viewer unconnected
  @Test
  public void startOpensPrefilledDialogAndCancelLeavesUnconnected() throws Exception {
    // main runs on its own thread because the modal connection dialog blocks it; the join below
    // expects main to return once Cancel closes the dialog.
    Thread main = new Thread(() -> SpatialDbViewer4PostgreSql.main(new String[0]));
    main.start();
    ConnectionDialog4PostgreSql dlg = window(ConnectionDialog4PostgreSql.class);
    assertNotNull(dlg);
    assertEquals("localhost", dlg.getHost());
    assertEquals("5432", dlg.getPort());
    assertEquals("spatialdb", dlg.getDatabase());
    assertEquals("viewer", ((JTextComponent) find(dlg, "JUserNameTextField")).getText());
    SwingUtilities.invokeAndWait(() -> ((AbstractButton) find(dlg, "JCancelButton")).doClick());
    main.join(10000);
    assertFalse(main.isAlive());
    // The viewer is the first component of the content pane of the frame whose title ends with
    // "PostgreSQL".
    JFrame frame = window(JFrame.class, f -> f.getTitle().endsWith("PostgreSQL"));
    SpatialDbViewer4PostgreSql viewer =
      (SpatialDbViewer4PostgreSql) frame.getContentPane().getComponent(0);
    assertNull(viewer.getConnection());
    assertTrue(viewer.getJConnectMenuItem().isEnabled());
    assertFalse(viewer.getJDisconnectMenuItem().isEnabled());
  }

  // 2: connected with the tables in the tree; a wrong password shows the database's error
  @Test
  public void connectFillsTreeAndWrongPasswordShowsError() throws Exception {
    assertEquals(v.rsc.getString("READY"), status());
    assertFalse(v.getJConnectMenuItem().isEnabled());
    assertTrue(v.getJRefreshMenuItem().isEnabled());
    assertTrue(v.tables.getIndexOfChild(v.tables, table("pg_city")) >= 0);
    SpatialDbViewer4PostgreSql other = newViewer(new SpatialDbViewer4PostgreSql());
    String error = connect(other, "wrong");
    // The server's authentication error reaches the caller as text, and the viewer stays
    // unconnected.
    assertTrue(error, error.contains("password authentication failed"));
    assertNull(other.getConnection());
  }

  // 3
  @Test
  public void disconnectEmptiesTreeAndGridAndReconnects() throws Exception {
    select(v, table("pg_city"));
    assertNull(dialog(v::showRecordsOfSelectedTable, null));
    assertEquals(3, v.getJContentTable().getRowCount());
    // Disconnect shows no dialog; it closes the connection, empties tree and grid and disables
    // Disconnect and Refresh.
    assertNull(dialog(v.getJDisconnectMenuItem()::doClick, null));
    assertTrue(v.getConnection().isClosed());
    assertEquals(0, v.tables.getChildCount(v.tables));
    assertEquals(0, v.getJContentTable().getRowCount());
    assertTrue(v.getJConnectMenuItem().isEnabled());
    assertFalse(v.getJDisconnectMenuItem().isEnabled());
    assertFalse(v.getJRefreshMenuItem().isEnabled());
    assertNull(connect(v, "viewer"));
    // A new connection starts in auto-commit mode.
    assertTrue(v.getConnection().getAutoCommit());
  }

  // 4: kinds of tables and columns, Refresh, Change schema
  @Test
  public void catalogTreeRefreshAndChangeSchema() throws Exception {
    TableDescription city = table("pg_city"), road = table("pg_road");
    assertEquals(TableDescription.TABLE_TYPE, city.getType());
    assertEquals(TableDescription.VIEW_TYPE, table("pg_city_view").getType());
    assertEquals(TableDescription.OBJECT_TABLE_TYPE, table("pg_people").getType());
    assertTrue(city.getColumn("id").isPrimaryKey());
    SpatialColumnDescription geom = (SpatialColumnDescription) city.getColumn("geom");
    // Declared as geometry(Geometry, 4326), the column gets the generic GEOMETRY type.
    assertEquals("geom : geometry", geom.toString());
    assertEquals(GeometryType.GEOMETRY, geom.getGeometryType());
    ColumnDescription cityId = road.getColumn("city_id");
    assertTrue(cityId.isForeignKey());
    assertSame(city, cityId.getRefTable());
    assertTrue(table("pg_raster").getColumn("rast").isRaster());

    // pg_later is made behind the viewer's back to show that Refresh reads the catalog again;
    // pgs_schema gives changeSchema a schema with exactly one table.
    try (Connection conn = DriverManager.getConnection(PG_URL, "viewer", "viewer")) {
      conn.createStatement().execute("DROP TABLE IF EXISTS pg_later; CREATE TABLE pg_later (x int);" +
        "DROP SCHEMA IF EXISTS pgs_schema CASCADE; CREATE SCHEMA pgs_schema;" +
        "CREATE TABLE pgs_schema.pgs_t (x int, geom geometry(Point, 4326));" +
        "INSERT INTO pgs_schema.pgs_t VALUES (1, ST_GeomFromText('POINT(1 2)', 4326))");
      select(v);
      assertNull(dialog(v.getJRefreshMenuItem()::doClick, null));
      table("pg_later");
      conn.createStatement().execute("DROP TABLE pg_later");
    }
    // The answer "pgs_schema" to the prompt switches schema; afterwards the tree holds only pgs_t.
    assertEquals("", dialog(v::changeSchema, "pgs_schema"));
    assertEquals("pgs_schema", v.getCurrentSchema());
    assertEquals(1, v.tables.getChildCount(v.tables));
    TableDescription t = table("pgs_t");
    select(v, t, t.getColumn("geom"));
    String props = dialog(v::showColumnProperties, null);
    // A Point column is shown as "geometry(POINT)", with its dimension count and SRID.
    assertTrue(props, props.contains("type = geometry(POINT)") && props.contains("#dim = 2")
      && props.contains("srid = 4326"));
  }

  // 5
  @Test
  public void countRecords() throws Exception {
    select(v, table("pg_city"));
    // The count is shown as "|table| = n".
    assertEquals("|pg_city| = 3", dialog(v::countRecords, null));
  }

  // 6: grid with key marks, map window, WKT window
  @Test
  public void showRecordsWithMapAndWKT() throws Exception {
    v.getJWKTMenuItem().setSelected(true);
    select(v, table("pg_city"));
    assertNull(dialog(v::showRecordsOfSelectedTable, null));
    assertEquals(3, v.getJContentTable().getRowCount());
    assertEquals("* id", v.getJContentTable().getColumnName(0));
    // The ';' inside the name survived splitting, and the grid shows the text as stored.
    assertEquals("Point; town", v.getJContentTable().getValueAt(0, 1));
    assertNotNull(window(MapFrame.class));
    String wkt = text(window(TextFrame.class));
    // The WKT window lists all three geometry kinds.
    assertTrue(wkt, wkt.contains("POINT (1 2") && wkt.contains("LINESTRING") && wkt.contains("POLYGON"));
  }

  // 7
  @Test
  public void showViewDefinition() throws Exception {
    select(v, table("pg_city_view"));
    String def = dialog(v::showViewDefinition, null);
    // The view definition is shown over several lines, FROM and WHERE each starting one.
    assertTrue(def, def.contains("\nFROM pg_city") && def.contains("\nWHERE"));
  }

  // 8
  @Test
  public void showBaseTypeOfTypedTable() throws Exception {
    select(v, table("pg_people"));
    assertEquals("pg_person", dialog(v::showBaseType, null));
  }

  // 9: spatial metadata and index, raster properties
  @Test
  public void columnProperties() throws Exception {
    TableDescription city = table("pg_city");
    select(v, city);
    assertNull(dialog(v::showRecordsOfSelectedTable, null));
    select(v, city, city.getColumn("geom"));
    String props = dialog(v::showColumnProperties, null);
    // The x extent joins the point (1), the line (0 to 3) and the polygon (0 to 4), giving 0 ...
    // 4.
    assertTrue(props, props.contains("x = 0 ... 4") && props.contains("type = geometry(GEOMETRY)")
      && props.contains("#dim = 2") && props.contains("srid = 4326"));
    String index = dialog(v::showSpatialIndex, null);
    assertTrue(index, index.contains("pg_city_gix"));
    TableDescription raster = table("pg_raster");
    select(v, raster, raster.getColumn("rast"));
    // Raster properties open no dialog; they fill the grid, one row with the column name in column
    // 3.
    assertNull(dialog(v::showColumnProperties, null));
    assertEquals(1, v.getJContentTable().getRowCount());
    assertEquals("rast", v.getJContentTable().getValueAt(0, 3));
  }

  // 10: SELECT, DML refreshing the shown table, BEGIN/ROLLBACK, COMMIT, DDL, AddGeometryColumn
  @Test
  public void sqlInputStatements() throws Exception {
    select(v, table("pg_road"));
    assertNull(dialog(v::showRecordsOfSelectedTable, null));
    // BEGIN opens a transaction; the INSERT reports one row and the shown pg_road grid is read
    // again with two rows.
    assertNull(dialog(() -> v.performQuery("BEGIN;\nINSERT INTO pg_road VALUES (11, 1, 'x');"), null));
    assertEquals("1 " + v.rsc.getString("ROWS_INSERTED"), status());
    assertEquals(2, v.getJContentTable().getRowCount());
    assertNull(dialog(() -> v.performQuery("ROLLBACK"), null));
    // ROLLBACK also rereads the grid, back to the one row from SCHEMA.
    assertEquals(1, v.getJContentTable().getRowCount());
    assertNull(dialog(() -> v.performQuery("CREATE TABLE pg_tmp (id integer);\n" +
      "SELECT AddGeometryColumn('pg_tmp', 'g', 4326, 'POINT', 2);\nBEGIN;\n" +
      "INSERT INTO pg_tmp VALUES (1, ST_Point(1, 2, 4326));\nCOMMIT;\n" +
      "SELECT * FROM pg_tmp"), null));
    assertEquals(1, v.getJContentTable().getRowCount());
    // AddGeometryColumn, run as a SELECT, makes g spatial in the tree, so the catalog is read
    // again after the script.
    assertTrue(table("pg_tmp").getColumn("g").isSpatial());
    assertNull(dialog(() -> v.performQuery("DROP TABLE pg_tmp"), null));
    assertNull(v.tables.getTableByName("pg_tmp"));
    // EXECUTE runs a function with its literal as typed
    assertNull(dialog(() -> v.performQuery("CREATE OR REPLACE FUNCTION pg_note(n text) RETURNS void AS " +
      "'INSERT INTO pg_road VALUES (13, 1, n)' LANGUAGE sql;\nEXECUTE pg_note('Mixed Case');\n" +
      "SELECT note FROM pg_road WHERE id = 13"), null));
    // The function's argument reached the table with its case kept.
    assertEquals("Mixed Case", v.getJContentTable().getValueAt(0, 0));
    assertNull(dialog(() -> v.performQuery("DELETE FROM pg_road WHERE id = 13;\nDROP FUNCTION pg_note"), null));
  }

  // 10: a failing statement shows the error, is logged and stops the rest; empty input
  @Test
  public void sqlScriptStopsAtFailingStatementAndEmptyInputSaysSo() throws Exception {
    String error = dialog(() -> v.performQuery("CREATE TABLE pg_tmp (id integer);\n" +
      "INSERT INTO pg_tmp VALUES (1);\nINSERT INTO pg_missing VALUES (1);\n" +
      "INSERT INTO pg_tmp VALUES (2);\n"), null);
    assertTrue(error, error.contains("pg_missing"));
    // The log holds the failing statement, then the error text on the next line.
    assertTrue(v.log.contains("INSERT INTO pg_missing VALUES (1)\n" + error));
    // pg_tmp and its first row were kept before the failure, so one row is selected; the table is
    // dropped in the same script.
    assertNull(dialog(() -> v.performQuery("SELECT id FROM pg_tmp;\nDROP TABLE pg_tmp;"), null));
    assertEquals(1, v.getJContentTable().getRowCount());
    assertNull(dialog(() -> v.performQuery(""), null));
    // Empty input opens no dialog and sets the NO_QUERY status.
    assertEquals(v.rsc.getString("NO_QUERY"), status());
  }

  // statement splitting: ';' inside a line, comments, a plpgsql body after a statement
  @Test
  public void scriptSplitting() throws Exception {
    assertNull(dialog(() -> v.performQuery("-- first\nSELECT 'a;' AS x, 1;\n" +
      "CREATE OR REPLACE FUNCTION pg_one(n text) RETURNS text AS $$\nBEGIN\n" +
      "  RETURN n || ' it''s';\nEND;\n$$ LANGUAGE plpgsql;\n-- last\nSELECT pg_one('so')"), null));
    // The doubled quote in 'it''s' gives one quote, so 'so' becomes "so it's".
    assertEquals("so it's", v.getJContentTable().getValueAt(0, 0));
    // The log keeps each statement without its ';', separated by a blank line, and drops the
    // comment lines.
    assertTrue(v.log, v.log.startsWith("SELECT 'a;' AS x, 1\n\nCREATE OR REPLACE FUNCTION"));
  }

  // 12: a .sql file chosen in the file chooser fills the input
  @Test
  public void loadScript() throws Exception {
    File file = File.createTempFile("pg_script", ".sql");
    file.deleteOnExit();
    Files.writeString(file.toPath(), "SELECT count(*) FROM pg_city;\n");
    Thread t = edt(v::loadScript);
    // Waits up to 200 × 50 ms = 10 s for the file chooser to show before picking the file.
    for (int i = 0; i < 200 && !v.readScriptFileChooser.isShowing(); i++) Thread.sleep(50);
    SwingUtilities.invokeAndWait(() -> {
      v.readScriptFileChooser.setSelectedFile(file);
      v.readScriptFileChooser.approveSelection();
    });
    t.join(5000);
    assertEquals("SELECT count(*) FROM pg_city;\n", v.getJInputTextArea().getText());
    assertNull(dialog(v::performQuery, null));
    // The count of the three pg_city rows appears in the grid as the text "3".
    assertEquals("3", v.getJContentTable().getValueAt(0, 0));
  }

  // 14: with auto-commit off a change is seen by others only after it is switched on again
  @Test
  public void autoCommit() throws Exception {
    assertTrue(v.getConnection().getAutoCommit());
    assertNull(dialog(v.getJAutoCommitMenuItem()::doClick, null));
    assertFalse(v.getConnection().getAutoCommit());
    // Deleting id 12 first keeps the INSERT from colliding with a row left by an earlier run.
    assertNull(dialog(() -> v.performQuery("DELETE FROM pg_road WHERE id = 12;\n" +
      "INSERT INTO pg_road VALUES (12, 1, 'y');"), null));
    try (Connection conn = DriverManager.getConnection(PG_URL, "viewer", "viewer")) {
      String count = "SELECT count(*) FROM pg_road WHERE id = 12";
      ResultSet res = conn.createStatement().executeQuery(count);
      res.next();
      // The other session does not see the change while auto-commit is off.
      assertEquals(0, res.getInt(1));
      assertNull(dialog(v.getJAutoCommitMenuItem()::doClick, null));
      res = conn.createStatement().executeQuery(count);
      res.next();
      // Switching auto-commit back on commits the open transaction, as JDBC requires, so the row
      // is now visible.
      assertEquals(1, res.getInt(1));
      // Removes the row so later tests and runs start from SCHEMA's data.
      conn.createStatement().execute("DELETE FROM pg_road WHERE id = 12");
    }
  }

  // 15: the user's password is set through the dialog; the old one is refused, the role's is set back after
  @Test
  public void changePassword() throws Exception {
    Thread t = edt(v::changePassword);
    ChangePasswordDialog dlg = window(ChangePasswordDialog.class);
    try {
      SwingUtilities.invokeAndWait(() -> {
        ((JTextComponent) find(dlg, "JNewPasswordField")).setText("viewer2");
        ((JTextComponent) find(dlg, "JRepeatPasswordField")).setText("viewer2");
        ((AbstractButton) find(dlg, "JOkButton")).doClick();
      });
      t.join(10000);
      assertFalse(t.isAlive());
      DriverManager.getConnection(PG_URL, "viewer", "viewer2").close();
      // After the change the old password is refused.
      assertThrows(SQLException.class, () -> DriverManager.getConnection(PG_URL, "viewer", "viewer"));
    }
    finally {
      // Runs even when the test fails; it logs in with the new password to set the old one back,
      // so later viewers still connect with "viewer".
      try (Connection conn = DriverManager.getConnection(PG_URL, "viewer", "viewer2")) {
        conn.createStatement().execute("ALTER USER viewer WITH PASSWORD 'viewer'");
      }
    }
  }

  // 16: functions with their parameters
  @Test
  public void showSourceCode() throws Exception {
    // The answer "pg_add (" picks the function; its source window title starts with the name and
    // shows the IN parameters, the return type and the body.
    assertEquals("", dialog(v::showSourceCode, "pg_add ("));
    String source = text(window(TextFrame.class, f -> f.getTitle().startsWith("pg_add")));
    assertTrue(source, source.contains("IN a integer") && source.contains("RETURNS: integer")
      && source.contains("RETURN a + b;"));
  }
}
