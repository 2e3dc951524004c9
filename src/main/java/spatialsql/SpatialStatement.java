package spatialsql;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * A statement of a spatial connection: every plain JDBC call goes to the driver's statement, and
 * queries can return spatial result sets. getConnection() returns the driver's connection.
 */
public interface SpatialStatement extends Statement
{
  /**
   * Executes a query whose result reads geometries.
   * @param sql the query.
   * @return the spatial result set.
   * @exception SQLException if the query fails.
   */
  SpatialResultSet executeSpatialQuery(String sql)
    throws SQLException;
}
