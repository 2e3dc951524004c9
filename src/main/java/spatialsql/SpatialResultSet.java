package spatialsql;

import java.awt.geom.Rectangle2D;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A result set of a spatial statement: every plain JDBC call goes to the driver's result set, and
 * the geometry in a column of the current row can be read as bounding box or well-known text.
 */
public interface SpatialResultSet extends ResultSet
{
  /**
   * Returns the bounding box of the geometry in the column, a new object on each call.
   * @param column 1-based column index.
   * @return the bounding box, or null for SQL NULL or an empty geometry.
   * @exception SQLException if the value cannot be read or is no geometry.
   */
  Rectangle2D getMBR(int column)
    throws SQLException;

  /**
   * Returns the geometry in the column as well-known text.
   * @param column 1-based column index.
   * @return the text, or null for SQL NULL.
   * @exception SQLException if the value cannot be read or is no geometry.
   */
  String getWKT(int column)
    throws SQLException;
}
