package dbutil;

import java.awt.geom.Rectangle2D;

/**
 * Describes a column holding geometries.
 */
public interface SpatialColumnDescription extends ColumnDescription
{
  /**
   * Returns xmin, xmax, ymin, ymax of all geometries shown.
   * @return envelope, null when unknown.
   */
  public Rectangle2D getEnvelope();

  /**
   * Sets xmin, xmax, ymin, ymax of all geometries shown.
   * @param rect envelope.
   */
  public void setEnvelope(Rectangle2D rect);

  /**
   * Returns the map showing this column.
   * @return the map, null when none.
   */
  public Object getMap();

  /**
   * Sets the map showing this column.
   * @param map the map.
   */
  public void setMap(Object map);

  /**
   * Returns the metadata stored for this column.
   * @return the metadata, null when none can be read.
   */
  public SpatialMetadata getMetadata();

  /**
   * Returns the basic type of the geometries of this column.
   * @return geometry type.
   */
  public GeometryType getGeometryType();
}
