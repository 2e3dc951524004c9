/*
 * Checks the spatial JDBC wrapper two ways. PostGIS rows in sq_geoms are read as WKT, bounding
 * rectangles and shapes. Structs laid out like Oracle's SDO_GEOMETRY, built with dynamic proxies,
 * are converted as well. Plain JDBC calls are checked to pass through. All tests share one
 * SpatialConnection, opened in setUp and closed in tearDown.
 */
package spatialsql;

import static org.junit.Assert.*;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpatialSqlTest
{
  private static SpatialConnection conn;

  @BeforeClass
  public static void setUp() throws SQLException
  {
    conn = SpatialDriverManager.getConnection("jdbc:postgresql://localhost:5432/spatialdb",
      "viewer", "viewer");
    try (Statement st = conn.createStatement()) {
      st.execute("DROP TABLE IF EXISTS sq_geoms");
      st.execute("CREATE TABLE sq_geoms (id int, g geometry)");
      // Rows 1 to 8 cover every kind: a point, a line with an SRID, a polygon with a triangular
      // hole, the three multi kinds, a 3D point, and a null geometry.
      st.execute("INSERT INTO sq_geoms VALUES "
        + "(1, 'POINT(1 2)'), (2, 'SRID=4326;LINESTRING(0 0, 3 4)'),"
        + "(3, 'POLYGON((0 0, 10 0, 10 10, 0 10, 0 0), (2 2, 4 2, 4 4, 2 2))'),"
        + "(4, 'MULTIPOINT((1 1), (5 7))'), (5, 'MULTILINESTRING((0 0, 1 1), (2 2, 3 5))'),"
        + "(6, 'MULTIPOLYGON(((0 0, 1 0, 1 1, 0 0)), ((5 5, 6 5, 6 8, 5 5)))'),"
        + "(7, 'POINT Z(1 2 3)'), (8, NULL)");
    }
  }

  @AfterClass
  public static void tearDown() throws SQLException
  {
    try (Statement st = conn.createStatement()) {
      st.execute("DROP TABLE IF EXISTS sq_geoms");
    }
    conn.close();
  }

  /** Each PostGIS geometry kind read as WKT, MBR (checked against PostGIS) and shape. */
  @Test
  public void readsPostGisGeometries() throws SQLException
  {
    // The expected WKT is listed in id order. The SRID=4326 prefix does not appear in the text, a
    // 3D point keeps its Z, and a null geometry gives null.
    String[] wkt = {"POINT (1 2)", "LINESTRING (0 0, 3 4)",
      "POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0), (2 2, 4 2, 4 4, 2 2))",
      "MULTIPOINT ((1 1), (5 7))", "MULTILINESTRING ((0 0, 1 1), (2 2, 3 5))",
      "MULTIPOLYGON (((0 0, 1 0, 1 1, 0 0)), ((5 5, 6 5, 6 8, 5 5)))", "POINT Z(1 2 3)", null};
    // Columns 3 to 6 are PostGIS's own bounds, used to check getMBR.
    SpatialResultSet rs = conn.createSpatialStatement().executeSpatialQuery(
      "SELECT id, g, ST_XMin(g), ST_YMin(g), ST_XMax(g), ST_YMax(g) FROM sq_geoms ORDER BY id");
    int n = 0;
    while (rs.next()) {
      assertEquals(wkt[n], rs.getWKT(2));
      Rectangle2D mbr = rs.getMBR(2);
      if (wkt[n] == null)
        assertNull(mbr);
      else {
        assertEquals(rs.getDouble(3), mbr.getMinX(), 0);
        assertEquals(rs.getDouble(4), mbr.getMinY(), 0);
        assertEquals(rs.getDouble(5), mbr.getMaxX(), 0);
        assertEquals(rs.getDouble(6), mbr.getMaxY(), 0);
        // Each call must return a new rectangle, not a shared one.
        assertNotSame(mbr, rs.getMBR(2));
      }
      // n == 2 is the polygon with the hole (2 2, 4 2, 4 4). (8, 8) lies inside the outer ring
      // only, while (3.5, 2.5) falls in the hole because 2 ≤ 2.5 ≤ 3.5 ≤ 4.
      if (n == 2) {
        Shape shape = conn.getShapeConversion().toShape(rs.getObject(2));
        assertEquals(new Rectangle2D.Double(0, 0, 10, 10), shape.getBounds2D());
        assertTrue(shape.contains(8, 8));
        assertFalse(shape.contains(3.5, 2.5));
      }
      n++;
    }
    assertEquals(wkt.length, n);
  }

  /** Each SDO_GEOMETRY form, as a Struct in Oracle's layout, converted to WKT and shape. */
  @Test
  public void readsSdoGeometries()
  {
    // Each element info triple is (first ordinate, element type, interpretation). For example, 11
    // starts the hole at the 11th ordinate, which is x = 2 of (2, 2). Interpretation 3 gives a
    // rectangle by two corners, so (1 1, 5 4) becomes five points. For the multipoint,
    // interpretation 2 is the point count. The Z of 3001 and 3002 is dropped from the WKT.
    Object[][] cases = {
      {sdo(2001, struct("MDSYS.SDO_POINT_TYPE", num(1), num(2), null), null, null), "POINT (1 2)"},
      {sdo(3001, struct("MDSYS.SDO_POINT_TYPE", num(1), num(2), num(3)), null, null), "POINT (1 2)"},
      {sdo(2001, null, array(1, 1, 1), array(4, 5)), "POINT (4 5)"},
      {sdo(2002, null, array(1, 2, 1), array(0, 0, 3, 4)), "LINESTRING (0 0, 3 4)"},
      {sdo(3002, null, array(1, 2, 1), array(0, 0, 9, 3, 4, 9)), "LINESTRING (0 0, 3 4)"},
      {sdo(2003, null, array(1, 1003, 1, 11, 2003, 1),
        array(0, 0, 10, 0, 10, 10, 0, 10, 0, 0, 2, 2, 2, 4, 4, 4, 2, 2)),
        "POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0), (2 2, 2 4, 4 4, 2 2))"},
      {sdo(2003, null, array(1, 1003, 3), array(1, 1, 5, 4)),
        "POLYGON ((1 1, 5 1, 5 4, 1 4, 1 1))"},
      {sdo(2003, null, array(1, 1003, 3, 5, 2003, 3), array(0, 0, 10, 10, 2, 2, 4, 4)),
        "POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0), (2 2, 4 2, 4 4, 2 4, 2 2))"},
      {sdo(2005, null, array(1, 1, 2), array(1, 1, 5, 7)), "MULTIPOINT ((1 1), (5 7))"},
      {sdo(2006, null, array(1, 2, 1, 5, 2, 1), array(0, 0, 1, 1, 2, 2, 3, 5)),
        "MULTILINESTRING ((0 0, 1 1), (2 2, 3 5))"},
      {sdo(2007, null, array(1, 1003, 3, 5, 1003, 1, 13, 2003, 3),
        array(0, 0, 1, 1, 5, 5, 9, 5, 9, 9, 5, 5, 6, 6, 7, 7)),
        "MULTIPOLYGON (((0 0, 1 0, 1 1, 0 1, 0 0)), ((5 5, 9 5, 9 9, 5 5), (6 6, 7 6, 7 7, 6 7, 6 6)))"},
      {sdo(2004, null, array(1, 1, 1, 3, 2, 1), array(1, 2, 0, 0, 3, 4)),
        "GEOMETRYCOLLECTION (POINT (1 2), LINESTRING (0 0, 3 4))"},
      {null, null}};
    for (Object[] c : cases)
      assertEquals(c[1], conn.getWKTConversion().toWKT(c[0]));
    // a polygon with a hole: the shape is in world coordinates and leaves the hole out
    Shape shape = conn.getShapeConversion().toShape(cases[5][0]);
    assertEquals(new Rectangle2D.Double(0, 0, 10, 10), shape.getBounds2D());
    assertTrue(shape.contains(8, 8));
    assertFalse(shape.contains(2.5, 3.5));
    assertNull(conn.getShapeConversion().toShape(null));
  }

  /** Plain JDBC calls pass through; statements and connections are the ones the viewer compares. */
  @Test
  public void passesPlainCallsThrough() throws SQLException
  {
    // A scroll-insensitive result set is needed for last() and absolute() below.
    SpatialStatement st = conn.createSpatialStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
      ResultSet.CONCUR_READ_ONLY);
    assertSame(conn.getConnection(), st.getConnection());
    // Only createSpatialStatement wraps; createStatement stays a plain statement.
    assertFalse(conn.createStatement() instanceof SpatialStatement);
    SpatialResultSet rs = st.executeSpatialQuery("SELECT id, g FROM sq_geoms ORDER BY id");
    assertSame(st, rs.getStatement());
    assertTrue(rs.last());
    assertEquals(8, rs.getRow());
    assertTrue(rs.absolute(2));
    assertEquals(2, rs.getInt(1));
    assertEquals("LINESTRING (0 0, 3 4)", rs.getWKT(2));
    try {
      st.executeSpatialQuery("SELECT nothing FROM sq_none");
      fail();
    } catch (SQLException ex) {
      // the driver's own exception
    }
    try {
      // Column 1 is the integer id, so getMBR must throw.
      rs.absolute(1);
      rs.getMBR(1);
      fail();
    } catch (SQLException ex) {
      // an integer is no geometry
    }
  }

  /**
   * The attributes follow SDO_GEOMETRY's order: gtype, SRID (left null), point, element info,
   * ordinates.
   */
  private static Struct sdo(int gtype, Struct point, Array info, Array ords)
  {
    return struct("MDSYS.SDO_GEOMETRY", num(gtype), null, point, info, ords);
  }

  /**
   * Numbers are BigDecimal, as the NUMBER attributes in these Structs are.
   */
  private static BigDecimal num(double v)
  {
    return BigDecimal.valueOf(v);
  }

  private static Struct struct(String typeName, Object... attrs)
  {
    // Every method except getSQLTypeName answers with the attrs array itself, so getAttributes
    // returns the same array with or without a map.
    return (Struct)Proxy.newProxyInstance(Struct.class.getClassLoader(),
      new Class<?>[] {Struct.class},
      (p, m, a) -> m.getName().equals("getSQLTypeName") ? typeName : attrs);
  }

  private static Array array(double... values)
  {
    // A BigDecimal array, so the elements' runtime type matches the array given to the converter.
    Object[] elems = new BigDecimal[values.length];
    for (int i = 0; i < values.length; i++) elems[i] = num(values[i]);
    // Every method answers with elems, so getArray returns the elements whatever its arguments.
    return (Array)Proxy.newProxyInstance(Array.class.getClassLoader(),
      new Class<?>[] {Array.class}, (p, m, a) -> elems);
  }
}
