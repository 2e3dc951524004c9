package dbutil.postgresql;

import dbutil.AbstractColumnDescription;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/** postgresql implementation of the <CODE>ColumnDescription</CODE>
 */

public class ColumnDescription
    extends AbstractColumnDescription {

  public ColumnDescription(dbutil.TableDescription table,
      ResultSetMetaData meta, int i, Connection dbConn)
      throws SQLException {
    super(table, meta, i, dbConn);

    // PostGIS types are named without their schema and quotes, e.g. "public"."geometry" is
    // geometry.
    String type = baseTypeName(datatype);
    isSpatial = type.equals("geometry") || type.equals("geography");
    isTopo = type.equals("topogeometry");
    isRaster = type.equals("raster");
    isXML = type.equals("xml");
    if ( isSpatial || isTopo || isRaster )
      presDatatype = type;

    // The column adds itself to its table, so callers must not add it again.
    if ( table != null )
      table.addColumn(this);
  }

  /** returns the lower-case type name without schema and quotes */
  public static String baseTypeName(String datatype) {
    if ( datatype == null )
      return "";
    String type = datatype.replace("\"", "").toLowerCase();
    return type.substring(type.lastIndexOf('.')+1);
  }

}
