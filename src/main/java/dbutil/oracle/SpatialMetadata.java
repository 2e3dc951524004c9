package dbutil.oracle;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;

/** oracle implementation of <CODE>SpatialMetadata</CODE>:
 * reads the dimensions' bounds and the SRID of a spatial column
 * from USER_SDO_GEOM_METADATA
 */
public class SpatialMetadata
    extends dbutil.SpatialMetadata {

  public SpatialMetadata(Connection dbConn, String table, String column)
  throws SQLException {
    PreparedStatement stmt = dbConn.prepareStatement(
      "SELECT DIMINFO, SRID FROM USER_SDO_GEOM_METADATA" +
      " WHERE TABLE_NAME = ? AND COLUMN_NAME = ?");
    try {
      stmt.setString(1, table);
      stmt.setString(2, column);
      ResultSet rset = stmt.executeQuery();
      // Without a metadata row there is no metadata to show.
      if (!rset.next())
        throw new SQLException("no metadata for " + table + "." + column);
      // DIMINFO is an array of SDO_DIM_ELEMENT:
      // (SDO_DIMNAME, SDO_LB, SDO_UB, SDO_TOLERANCE)
      Array diminfo = rset.getArray(1);
      if (diminfo != null) {
        Object[] dims = (Object[]) diminfo.getArray();
        dimNum = dims.length;
        if (dimNum > min.length) {
          min = new double[dimNum];
          max = new double[dimNum];
        }
        for (int i = 0; i < dimNum; i++) {
          Object[] attrs = ((Struct) dims[i]).getAttributes();
          min[i] = ((Number) attrs[1]).doubleValue();
          max[i] = ((Number) attrs[2]).doubleValue();
        }
      }
      srid = rset.getInt(2);
      rset.close();
    }
    finally {
      stmt.close();
    }
  }

}
