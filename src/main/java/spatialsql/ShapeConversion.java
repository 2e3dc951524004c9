package spatialsql;

import java.awt.Shape;

import org.locationtech.jts.awt.IdentityPointTransformation;
import org.locationtech.jts.awt.PointShapeFactory;
import org.locationtech.jts.awt.ShapeWriter;
import org.locationtech.jts.geom.Geometry;

/**
 * Converts geometry values read from a spatial database (PostGIS EWKB, Oracle SDO_GEOMETRY) to
 * shapes in the coordinates of the geometry.
 */
public class ShapeConversion
{
  /** Points become shapes of no extent, so the map marks them at a fixed size in pixels. */
  private final ShapeWriter writer =
    new ShapeWriter(new IdentityPointTransformation(), new PointShapeFactory.Point());

  /**
   * Converts a geometry value to a shape.
   * @param value the value as returned by the driver.
   * @return the shape, or null for null.
   * @exception IllegalArgumentException if the value is no geometry.
   */
  public Shape toShape(Object value)
  {
    Geometry geom = GeometryReader.read(value);
    return geom == null ? null : writer.toShape(geom);
  }
}
