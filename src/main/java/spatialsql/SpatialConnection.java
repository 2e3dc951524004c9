package spatialsql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A connection to a spatial database: every plain JDBC call goes to the driver's connection, and
 * spatial statements, whose result sets read geometries, can be created.
 */
public interface SpatialConnection extends Connection
{
  /**
   * Creates a statement whose queries may return spatial result sets.
   * @return a new spatial statement.
   * @exception SQLException if the driver cannot create the statement.
   */
  SpatialStatement createSpatialStatement()
    throws SQLException;

  /**
   * Creates a spatial statement with the given result set type and concurrency.
   * @param type result set type, e.g. ResultSet.TYPE_SCROLL_INSENSITIVE.
   * @param concurrency result set concurrency, e.g. ResultSet.CONCUR_READ_ONLY.
   * @return a new spatial statement.
   * @exception SQLException if the driver cannot create the statement.
   */
  SpatialStatement createSpatialStatement(int type, int concurrency)
    throws SQLException;

  /**
   * Returns the wrapped connection of the driver.
   * @return the plain JDBC connection.
   */
  Connection getConnection();

  /**
   * Returns the conversion of geometry values to shapes.
   * @return the shape conversion.
   */
  ShapeConversion getShapeConversion();

  /**
   * Returns the conversion of geometry values to well-known text.
   * @return the WKT conversion.
   */
  WKTConversion getWKTConversion();
}
