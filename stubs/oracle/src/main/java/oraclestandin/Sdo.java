/*
 * Stand-in for an Oracle Database server with Spatial, which cannot be had here (see StandInDriver).
 * SDO_GEOMETRY for the stand-in: the SQL constructor SDO_GEOMETRY(wkt [, srid]) and the conversion of
 * the stored H2 GEOMETRY into the SDO form that Oracle's driver hands out (a java.sql.Struct of type
 * MDSYS.SDO_GEOMETRY with SDO_GTYPE, SDO_SRID, SDO_POINT, SDO_ELEM_INFO, SDO_ORDINATES).
 */
package oraclestandin;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

public class Sdo {

  /** SQL function SDO_GEOMETRY(wkt): the geometry of a WKT text, without SRID. */
  public static Geometry sdoGeometry(String wkt) throws SQLException {
    return sdoGeometry(wkt, null);
  }

  /** SQL function SDO_GEOMETRY(wkt, srid), as Oracle's constructor from WKT. */
  public static Geometry sdoGeometry(String wkt, Integer srid) throws SQLException {
    if (wkt == null)
      return null;
    try {
      Geometry geom = new WKTReader().read(wkt);
      geom.setSRID(srid == null ? 0 : srid);
      return geom;
    }
    catch (ParseException ex) {
      throw new SQLException("ORA-13199: invalid WKT: " + ex.getMessage(), "22000", 13199);
    }
  }

  /** The SDO_GEOMETRY Struct of a geometry; null for null or empty geometries. */
  public static java.sql.Struct toStruct(Geometry geom) {
    if (geom == null || geom.isEmpty())
      return null;
    boolean hasZ = !Double.isNaN(geom.getCoordinate().getZ());
    int dim = hasZ ? 3 : 2;
    Integer srid = geom.getSRID() == 0 ? null : geom.getSRID();
    if (geom instanceof Point) {
      Coordinate c = geom.getCoordinate();
      StructImpl point = new StructImpl("MDSYS.SDO_POINT_TYPE",
        new Object[] { num(c.getX()), num(c.getY()), hasZ ? num(c.getZ()) : null });
      return new StructImpl("MDSYS.SDO_GEOMETRY",
        new Object[] { num(dim * 1000 + 1), srid == null ? null : num(srid), point, null, null });
    }
    List<BigDecimal> info = new ArrayList<>();
    List<BigDecimal> ords = new ArrayList<>();
    add(geom, dim, info, ords);
    int type = geom instanceof LineString ? 2 : geom instanceof Polygon ? 3 : geom instanceof MultiPoint ? 5
      : geom instanceof MultiLineString ? 6 : geom instanceof MultiPolygon ? 7 : 4;
    return new StructImpl("MDSYS.SDO_GEOMETRY", new Object[] { num(dim * 1000 + type),
      srid == null ? null : num(srid), null,
      new ArrayImpl("NUMBER", Types.NUMERIC, info.toArray()),
      new ArrayImpl("NUMBER", Types.NUMERIC, ords.toArray()) });
  }

  /** Appends the elements (offset, etype, interpretation) and ordinates of a geometry. */
  private static void add(Geometry geom, int dim, List<BigDecimal> info, List<BigDecimal> ords) {
    if (geom.isEmpty())
      return;
    if (geom instanceof MultiPoint) {
      element(info, ords, 1, geom.getNumGeometries());
      for (Coordinate c : geom.getCoordinates())
        coordinate(ords, c, dim);
    }
    else if (geom instanceof GeometryCollection) {
      for (int i = 0; i < geom.getNumGeometries(); i++)
        add(geom.getGeometryN(i), dim, info, ords);
    }
    else if (geom instanceof Point) {
      element(info, ords, 1, 1);
      coordinate(ords, geom.getCoordinate(), dim);
    }
    else if (geom instanceof LineString) {
      element(info, ords, 2, 1);
      for (Coordinate c : geom.getCoordinates())
        coordinate(ords, c, dim);
    }
    else if (geom instanceof Polygon) {
      // Oracle wants outer rings counterclockwise and inner rings clockwise.
      Polygon poly = (Polygon) geom;
      ring(poly.getExteriorRing().getCoordinates(), 1003, true, dim, info, ords);
      for (int i = 0; i < poly.getNumInteriorRing(); i++)
        ring(poly.getInteriorRingN(i).getCoordinates(), 2003, false, dim, info, ords);
    }
  }

  private static void ring(Coordinate[] coords, int etype, boolean ccw, int dim,
                           List<BigDecimal> info, List<BigDecimal> ords) {
    boolean reverse = Orientation.isCCW(coords) != ccw;
    element(info, ords, etype, 1);
    for (int i = 0; i < coords.length; i++)
      coordinate(ords, coords[reverse ? coords.length - 1 - i : i], dim);
  }

  private static void element(List<BigDecimal> info, List<BigDecimal> ords, int etype, int interpretation) {
    info.add(num(ords.size() + 1));
    info.add(num(etype));
    info.add(num(interpretation));
  }

  private static void coordinate(List<BigDecimal> ords, Coordinate c, int dim) {
    ords.add(num(c.getX()));
    ords.add(num(c.getY()));
    if (dim == 3)
      ords.add(Double.isNaN(c.getZ()) ? null : num(c.getZ()));
  }

  private static BigDecimal num(double d) {
    return BigDecimal.valueOf(d);
  }

  private static BigDecimal num(int i) {
    return BigDecimal.valueOf(i);
  }

  /** An Oracle object value (java.sql.Struct) with its type name and attributes. */
  static class StructImpl implements java.sql.Struct {
    private final String typeName;
    private final Object[] attributes;

    StructImpl(String typeName, Object[] attributes) {
      this.typeName = typeName;
      this.attributes = attributes;
    }

    public String getSQLTypeName() {
      return typeName;
    }

    public Object[] getAttributes() {
      return attributes.clone();
    }

    public Object[] getAttributes(Map<String, Class<?>> map) {
      // The type map is ignored here, whereas a JDBC driver's Struct uses it to map attributes of
      // user-defined types.
      return getAttributes();
    }

    public String toString() {
      return typeName + java.util.Arrays.deepToString(attributes);
    }
  }

  /** An Oracle collection value (java.sql.Array); getArray() gives the elements as Object[]. */
  static class ArrayImpl implements java.sql.Array {
    private final String baseTypeName;
    private final int baseType;
    private final Object[] elements;

    ArrayImpl(String baseTypeName, int baseType, Object[] elements) {
      this.baseTypeName = baseTypeName;
      this.baseType = baseType;
      this.elements = elements;
    }

    public String getBaseTypeName() {
      return baseTypeName;
    }

    public int getBaseType() {
      return baseType;
    }

    public Object getArray() {
      return elements.clone();
    }

    public Object getArray(Map<String, Class<?>> map) {
      // The map is ignored here, unlike a JDBC driver's Array, which uses it to map elements of
      // user-defined types.
      return getArray();
    }

    /** index is 1-based, as in JDBC. */
    public Object getArray(long index, int count) {
      return java.util.Arrays.copyOfRange(elements, (int) index - 1, (int) index - 1 + count);
    }

    public Object getArray(long index, int count, Map<String, Class<?>> map) {
      return getArray(index, count);
    }

    public ResultSet getResultSet() throws SQLException {
      // This always throws in the stub, whereas JDBC drivers give a result set with one row per
      // element.
      throw new SQLFeatureNotSupportedException("Array.getResultSet");
    }

    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
      return getResultSet();
    }

    public ResultSet getResultSet(long index, int count) throws SQLException {
      return getResultSet();
    }

    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
      return getResultSet();
    }

    /**
     * Releases nothing, and the elements stay readable afterwards; under the JDBC Array contract,
     * calls after free() fail.
     */
    public void free() {
    }

    public String toString() {
      return java.util.Arrays.toString(elements);
    }
  }
}
