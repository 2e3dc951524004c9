/*
 * Tests PostgreSQL table descriptions on the local database. Setup makes pg_pair with a two-column
 * key and pg_part whose columns a and b reference it together. Descriptions are built three ways:
 * from a catalog, from a table name alone, and from a query result given a name. The tests then
 * check key flags, the kinds of column found, how AttributePresentation turns driver values into
 * text and shapes, and the image built from raster band values. query runs SQL through the spatial
 * statement and leaves the result on its first row, so callers read values at once.
 */
package dbutil.postgresql;

import static org.junit.Assert.*;

import java.awt.Shape;
import java.sql.ResultSet;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import spatialsql.SpatialConnection;
import spatialsql.SpatialDriverManager;

/**
 * Key and type detection of PostgreSQL table descriptions and the presentation of the values the
 * driver returns, on the local database.
 */
public class TableDescriptionTest {
  static SpatialConnection conn;

  @BeforeClass
  public static void connect() throws Exception {
    conn = SpatialDriverManager.getConnection(
      "jdbc:postgresql://localhost:5432/spatialdb", "viewer", "viewer");
    // pg_part is dropped before pg_pair because its foreign key depends on pg_pair.
    conn.createStatement().execute("DROP TABLE IF EXISTS pg_part, pg_pair;" +
      "CREATE TABLE pg_pair (a int, b int, PRIMARY KEY (a, b));" +
      "CREATE TABLE pg_part (id int PRIMARY KEY, a int, b int, FOREIGN KEY (a, b) REFERENCES pg_pair)");
  }

  @AfterClass
  public static void close() throws Exception {
    conn.createStatement().execute("DROP TABLE pg_part, pg_pair");
    conn.close();
  }

  static ResultSet query(String sql) throws Exception {
    ResultSet rset = conn.createSpatialStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
      ResultSet.CONCUR_READ_ONLY).executeSpatialQuery(sql);
    rset.next();
    return rset;
  }

  @Test
  public void compositeKeysAndTheirReferencedTable() throws Exception {
    // A null schema is passed; pg_part is still found by name in the catalog built over the
    // connection.
    TableCatalog cat = new TableCatalog(conn, "spatialdb", null, false, false);
    dbutil.TableDescription part = cat.getTableByName("pg_part");
    // Only id is pg_part's key; a and b are foreign keys, not key columns.
    assertEquals(1, part.getNumOfPrimaryKeyColumns());
    dbutil.ColumnDescription a = part.getColumn("a");
    assertTrue(a.isForeignKey() && part.getColumn("b").isForeignKey());
    assertEquals("pg_pair", a.getRefTableName());
    // a table with two key columns can not be jumped to by one value
    assertNull(a.getRefTable());
    assertEquals(2, cat.getTableByName("pg_pair").getNumOfPrimaryKeyColumns());
    // a description made from the table name alone has keys but no catalog to jump in
    TableDescription byName = new TableDescription(conn, "pg_part");
    assertTrue(byName.getColumn("id").isPrimaryKey());
    assertNull(byName.getColumn("a").getRefTable());
  }

  @Test
  public void columnKindsOfAQuery() throws Exception {
    // Seven columns, one of each kind; only geometry and geography count as spatial, so there are
    // two spatial columns in select-list order.
    TableDescription tab = new TableDescription(query("SELECT 1 AS i, 'x'::text AS t," +
      " 'POINT(1 2)'::geometry AS g, 'POINT(1 2)'::geography AS gg," +
      " ST_MakeEmptyRaster(1, 1, 0, 0, 1) AS r, '<a/>'::xml AS x, ARRAY[1, 2] AS arr"), "q");
    assertEquals(2, tab.getNumOfSpatialColumns());
    assertSame(tab.getColumn("g"), tab.getSpatialColumn(0));
    // A column's text is its name and type joined by " : ".
    assertEquals("gg : geography", tab.getSpatialColumn(1).toString());
    assertTrue(tab.getColumn("t").isText() && tab.getColumn("x").isXML());
    assertTrue(tab.getColumn("r").isRaster() && !tab.getColumn("r").isSpatial());
    assertTrue(tab.getColumn("arr").isArray());
    assertFalse(tab.getColumn("i").isSpatial() || tab.getColumn("i").isPrimaryKey());
    // a query has no geometry_columns entry: no metadata, the generic type
    assertNull(tab.getSpatialColumn(0).getMetadata());
    assertEquals(dbutil.GeometryType.GEOMETRY, tab.getSpatialColumn(0).getGeometryType());
  }

  @Test
  public void presentationOfValues() throws Exception {
    ResultSet r = query("SELECT NULL::int, 42, 123456789012345678901234.5::numeric, 2.5::float8," +
      " true, '2021-03-04'::date, '2021-03-04 05:06:07.123456'::timestamp, ARRAY[1, 2]," +
      " '{\"a\": 1}'::json, 'LINESTRING(0 0,3 4)'::geometry, '<a>b</a>'::xml");
    AttributePresentation pres = new AttributePresentation();
    // Expected text per column, in select order: SQL NULL gives an empty string, the 24-digit
    // numeric shows its first 20 digits, the geometry shows the type name passed in. Date and
    // timestamp are null here, so the loop skips them; they are checked below against the default
    // locale's format.
    String[] expected = { "", "42", "12345678901234567890", "2.5", "true", null, null, "{1,2}",
      "{\"a\": 1}", "geometry", "<a>b</a>" };
    for (int i = 0; i < expected.length; i++)
      if (expected[i] != null)
        assertEquals(expected[i], pres.toString(r.getObject(i + 1), "geometry"));
    Calendar cal = Calendar.getInstance();
    // clear zeroes every field, so the date is at midnight; month 2 is March because Calendar
    // months count from 0.
    cal.clear();
    cal.set(2021, 2, 4);
    assertEquals(java.text.DateFormat.getDateInstance().format(cal.getTime()),
      pres.toString(r.getObject(6), "date"));
    cal.set(2021, 2, 4, 5, 6, 7);
    // The timestamp is the locale date-time text plus ".123": milliseconds kept, the last three
    // microsecond digits dropped.
    assertEquals(java.text.DateFormat.getDateTimeInstance().format(cal.getTime()) + ".123",
      pres.toString(r.getObject(7), "timestamp"));
    Shape line = (Shape) pres.toShape(r.getObject(10), conn.getShapeConversion());
    // LINESTRING(0 0,3 4) spans x 0 to 3 and y 0 to 4, so its bounds are origin (0,0), width 3,
    // height 4.
    assertEquals(new java.awt.geom.Rectangle2D.Double(0, 0, 3, 4), line.getBounds2D());
  }

  @Test
  public void rasterImageFromBands() throws Exception {
    TableDescription tab = new TableDescription(query("SELECT ST_AddBand(ST_AddBand(ST_AddBand(" +
      "ST_MakeEmptyRaster(3, 2, 0, 0, 1), '8BUI'::text, 10), '8BUI'::text, 20), '8BUI'::text, 30) AS r"), "q");
    // A 3 by 2 raster with three 8-bit bands, filled with 10, 20 and 30, must open a frame.
    javax.swing.JFrame frame = tab.getRasterFrame(tab.getQuery().getObject(1), null);
    assertNotNull(frame);
    java.util.Vector<Object[]> bands = new java.util.Vector<>();
    // One band holding one row of three cells: 0, 1000 and null.
    bands.add(new Object[] { new Object[] { 0.0, 1000.0, null } });
    java.awt.image.BufferedImage img = TableDescription.toImage(bands);
    // The alpha byte is masked off; 0 is expected black, 1000 white and the null cell black.
    assertEquals(0x000000, img.getRGB(0, 0) & 0xffffff);
    assertEquals(0xffffff, img.getRGB(1, 0) & 0xffffff);
    assertEquals(0x000000, img.getRGB(2, 0) & 0xffffff);
    frame.dispose();
  }
}
