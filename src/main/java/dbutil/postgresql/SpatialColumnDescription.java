package dbutil.postgresql;

import dbutil.GeometryType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/** postgresql implementation of the <CODE>SpatialColumnDescription</CODE>
 * for PostGIS geometry and geography columns
 */

public class SpatialColumnDescription
    extends ColumnDescription
    implements dbutil.SpatialColumnDescription {

  /**
   * Kept so that getMetadata can query the database on demand.
   */
  private Connection dbConn;

  /** xmin, xmax, ymin, ymax of all geometries */
  private java.awt.geom.Rectangle2D env;
  /** map object attached to this column */
  private Object map;

  public SpatialColumnDescription(dbutil.TableDescription table,
    ResultSetMetaData meta, int i, Connection dbConn)
  throws SQLException {
    super(table, meta, i, dbConn);

    this.dbConn = dbConn;
  }

  /** returns xmin, xmax, ymin, ymax of all geometries */
  public java.awt.geom.Rectangle2D getEnvelope() {
    return env;
  }

  /** returns the map object */
  public Object getMap() {
    return map;
  }

  /**
   * Reads geometry type, SRID and dimension of this column from geometry_columns (or
   * geography_columns). Returns null, if the column is not registered there.
   */
  private String[] readGeometryColumn() {
    try {
      PreparedStatement stmt = dbConn.prepareStatement(
        "SELECT type, srid, coord_dimension FROM public.geometry_columns"+
        " WHERE f_table_schema = current_schema() AND f_table_name = ?"+
        " AND f_geometry_column = ?"+
        " UNION ALL SELECT type, srid, coord_dimension FROM public.geography_columns"+
        " WHERE f_table_schema = current_schema() AND f_table_name = ?"+
        " AND f_geography_column = ?");
      stmt.setString(1, getTable().getName());
      stmt.setString(2, getName());
      stmt.setString(3, getTable().getName());
      stmt.setString(4, getName());
      ResultSet rset = stmt.executeQuery();
      String[] ret = rset.next() ? new String[] {
        rset.getString(1), rset.getString(2), rset.getString(3) } : null;
      rset.close();
      stmt.close();
      return ret;
    }
    catch (SQLException ex) {
      System.out.println("ex: "+ex);
      return null;
    }
  }

  /** returns <CODE>SpatialMetadata</CODE>: dimension and SRID, no bounds are stored */
  public dbutil.SpatialMetadata getMetadata() {
    String[] geomCol = readGeometryColumn();
    if ( geomCol == null )
      return null;
    return new dbutil.SpatialMetadata(Integer.parseInt(geomCol[2]),
      Integer.parseInt(geomCol[1]));
  }

  /** sets xmin, xmax, ymin, ymax of all geometries */
  public void setEnvelope(java.awt.geom.Rectangle2D rect) {
    env = rect;
  }

  /** sets the map object */
  public void setMap(Object map) {
    this.map = map;
  }

  public String toString() {
    return getName()+" : "+presDatatype;
  }

  /**
   * The type registered in geometry_columns, GEOMETRY when there is none.
   */
  public GeometryType getGeometryType() {
    String[] geomCol = readGeometryColumn();
    return GeometryType.find(geomCol == null ? null : geomCol[0]);
  }

}
