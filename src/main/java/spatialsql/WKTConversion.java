package spatialsql;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTWriter;

/**
 * Converts geometry values read from a spatial database (PostGIS EWKB, Oracle SDO_GEOMETRY) to
 * well-known text.
 */
public class WKTConversion
{
  /**
   * Converts a geometry value to well-known text.
   * @param value the value as returned by the driver.
   * @return the text, or null for null.
   * @exception IllegalArgumentException if the value is no geometry.
   */
  public String toWKT(Object value)
  {
    Geometry geom = GeometryReader.read(value);
    return geom == null ? null : new WKTWriter(3).write(geom);
  }
}
