package dbutil.oracle;

import dbutil.GeometryType;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/** oracle implementation of the <CODE>SpatialColumnDescription</CODE>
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
    super(table,meta, i, dbConn);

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

  /** returns <CODE>SpatialMetadata</CODE> */
  public dbutil.SpatialMetadata getMetadata() {
    try {
      // Creates new metadata on every call. On SQLException it prints the error and returns null,
      // so callers must handle null.
      return new SpatialMetadata(dbConn,
        getTable().getName(), getName());  
    }
    catch (SQLException ex2) {
      System.out.println("ex: "+ex2);
      return null;
    }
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
    // Matching by suffix ignores the "MDSYS." prefix. MDSYS.GEOMETRY falls through to the last
    // branch.
    if ( datatype.endsWith("SDO_GEOMETRY") )
      return getName()+" : SDO_GEOMETRY";
    else if ( datatype.endsWith("ST_GEOMETRY") )
      return getName()+" : ST_GEOMETRY";
    else
      return getName()+" : GEOMETRY";
  }
  
  /**
   * Always the generic type, whatever the column datatype is.
   */
  public GeometryType getGeometryType() {
    return GeometryType.GEOMETRY;
  }

}
