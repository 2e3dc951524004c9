/*
 * Turns a geometry value, as a JDBC driver hands it over, into a JTS geometry. read() sorts the
 * value by its Java type: structs go to the SDO reader and byte arrays to the WKB reader. Any
 * other value is taken as text, read as hex WKB when it begins with a digit and as (E)WKT
 * otherwise. readSdo() walks the element info triplets over the ordinate array, gathering points,
 * lines and rings, with polygon() and numbers() as helpers; parse, SQL and runtime failures all
 * leave read() as an IllegalArgumentException.
 */
package spatialsql;

import java.sql.Array;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKTReader;

/**
 * Reads the geometry values of the drivers into the geometry model: PostGIS values (hex EWKB,
 * as PGobject or String, or EWKT) and Oracle MDSYS.SDO_GEOMETRY structs.
 */
class GeometryReader
{
  /**
   * One factory with default settings is shared by every read; an SRID is set on the result
   * afterwards.
   */
  private static final GeometryFactory factory = new GeometryFactory();

  private GeometryReader() {}

  /**
   * Reads a geometry value.
   * @param value the value as returned by the driver.
   * @return the geometry, or null for null.
   * @exception IllegalArgumentException if the value is no geometry.
   */
  static Geometry read(Object value)
  {
    try {
      // An existing Geometry passes through unchanged, and null gives null.
      if (value == null || value instanceof Geometry) return (Geometry)value;
      if (value instanceof Struct) return readSdo((Struct)value);
      if (value instanceof byte[]) return new WKBReader(factory).read((byte[])value);
      // a PGobject gives its value as text
      String text = value.toString();
      if (text == null) return null;
      text = text.trim();
      // Hex WKB starts with its byte-order byte, 00 or 01, so a leading digit tells it apart from
      // WKT, which starts with a type keyword.
      if (!text.isEmpty() && Character.isDigit(text.charAt(0)))
        return new WKBReader(factory).read(WKBReader.hexToBytes(text));
      // EWKT such as SRID=n;POINT(1 2) keeps only the text after the semicolon, so the SRID is
      // dropped.
      if (text.startsWith("SRID=")) text = text.substring(text.indexOf(';')+1);
      return new WKTReader(factory).read(text);
    }
    catch (ParseException | SQLException | RuntimeException ex) {
      // Parse, SQL and runtime failures alike become IllegalArgumentException, which
      // SpatialDriverManager turns back into SQLException.
      throw new IllegalArgumentException("no geometry: "+value, ex);
    }
  }

  /**
   * Reads an SDO_GEOMETRY: SDO_GTYPE, SDO_SRID, SDO_POINT, SDO_ELEM_INFO, SDO_ORDINATES.
   */
  private static Geometry readSdo(Struct struct)
    throws SQLException
  {
    Object[] attrs = struct.getAttributes();
    // A null SDO_GTYPE is taken as no geometry.
    if (attrs[0] == null) return null;
    int gtype = ((Number)attrs[0]).intValue();
    // The thousands digit of SDO_GTYPE gives the dimension and the last two digits give the type,
    // so 3002 gives dim 3 and type 2, and a gtype below 1000 counts as 2D. Only x and y are read;
    // any further ordinates are skipped by the stride dim.
    int dim = Math.max(gtype/1000, 2);
    int type = gtype%100;
    double[] ords = numbers((Array)attrs[4]);
    double[] info = numbers((Array)attrs[3]);
    Geometry geom;
    // SDO_POINT is used only when the element info or the ordinates are missing.
    if (attrs[2] != null && (info == null || ords == null)) {
      Object[] pt = ((Struct)attrs[2]).getAttributes();
      geom = factory.createPoint(
        new Coordinate(((Number)pt[0]).doubleValue(), ((Number)pt[1]).doubleValue()));
    }
    else {
      List<Geometry> parts = new ArrayList<>();
      List<LinearRing> holes = new ArrayList<>();
      LinearRing shell = null;
      int n = info == null ? 0 : info.length/3;
      for (int e = 0; e < n; e++) {
        // Each element is a triplet of 1-based start offset, element type and interpretation.
        int start = (int)info[3*e]-1;
        int etype = (int)info[3*e+1];
        int interp = (int)info[3*e+2];
        // For compound elements the interpretation counts the sub-elements. Skipping them makes
        // the range run on to the element after the compound, and types 4, 1005 and 2005 become 2,
        // 1003 and 2003.
        if (etype == 4 || etype == 1005 || etype == 2005) {
          // compound: its sub-elements are read as one sequence of straight segments
          e += interp;
          etype = etype == 4 ? 2 : etype-2;
          interp = 1;
        }
        // An element ends where the next one begins, or at the end of the ordinates.
        int end = e+1 < n ? (int)info[3*(e+1)]-1 : ords.length;
        // With start 0, end 8 and dim 2 this gives 4 coordinates.
        Coordinate[] coords = new Coordinate[(end-start)/dim];
        for (int i = 0; i < coords.length; i++)
          coords[i] = new Coordinate(ords[start+i*dim], ords[start+i*dim+1]);
        if (etype == 1)
          for (Coordinate c : coords) parts.add(factory.createPoint(c));
        else if (etype == 2)
          parts.add(factory.createLineString(coords));
        else if (etype%1000 == 3) {
          // Interpretation 3 is a rectangle given by two corners, expanded here to a closed
          // five-point ring.
          if (interp == 3) {
            Coordinate a = coords[0], b = coords[1];
            coords = new Coordinate[] {a, new Coordinate(b.x, a.y), b, new Coordinate(a.x, b.y),
              new Coordinate(a)};
          }
          LinearRing ring = factory.createLinearRing(coords);
          // A 2003 ring becomes a hole of the current shell. Any other ring, or a 2003 ring before
          // any shell, closes the polygon built so far and starts a new one.
          if (etype == 2003 && shell != null) holes.add(ring);
          else {
            if (shell != null) parts.add(polygon(shell, holes));
            shell = ring;
          }
        }
      }
      if (shell != null) parts.add(polygon(shell, holes));
      // Types 5, 6, 7 and 4 give the matching collection type; for any other type, buildGeometry
      // picks it from the parts.
      if (type == 5) geom = factory.createMultiPoint(parts.toArray(new Point[0]));
      else if (type == 6) geom = factory.createMultiLineString(parts.toArray(new LineString[0]));
      else if (type == 7) geom = factory.createMultiPolygon(parts.toArray(new Polygon[0]));
      else if (type == 4) geom = factory.createGeometryCollection(parts.toArray(new Geometry[0]));
      else geom = factory.buildGeometry(parts);
    }
    // SDO_SRID, when set, is put on the result.
    if (attrs[1] != null) geom.setSRID(((Number)attrs[1]).intValue());
    return geom;
  }

  private static Polygon polygon(LinearRing shell, List<LinearRing> holes)
  {
    Polygon poly = factory.createPolygon(shell, holes.toArray(new LinearRing[0]));
    // The hole list is shared across shells, so it is emptied once its rings are in the polygon.
    holes.clear();
    return poly;
  }

  private static double[] numbers(Array array)
    throws SQLException
  {
    // A missing array gives null, which readSdo checks before using the point.
    if (array == null) return null;
    Object[] elems = (Object[])array.getArray();
    double[] ret = new double[elems.length];
    for (int i = 0; i < elems.length; i++) ret[i] = ((Number)elems[i]).doubleValue();
    return ret;
  }
}
