/*
 * Builds an Oracle column description on the generic one, then normalises a -127 scale, marks
 * spatial, topology, raster and XML columns with shorter display type names, and registers itself
 * with its table.
 */
package dbutil.oracle;

import dbutil.AbstractColumnDescription;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/** oracle implementation of the <CODE>ColumnDescription</CODE>
 */

public class ColumnDescription
    extends AbstractColumnDescription {

  public ColumnDescription(dbutil.TableDescription table,
      ResultSetMetaData meta, int i, Connection dbConn)
      throws SQLException {
    super(table, meta, i, dbConn);

    if ( scale == -127 ) {
      scale = 0;
      digits = 38;
      presWidth = 24;
    }

    isTopo = datatype.equals("MDSYS.SDO_TOPO_GEOMETRY");
    if ( isTopo )
      presDatatype = "SDO_TOPO_GEOMETRY";
    isSpatial = datatype.equals("MDSYS.SDO_GEOMETRY") || 
  		datatype.equals("MDSYS.GEOMETRY") || 
  		datatype.equals("MDSYS.ST_GEOMETRY");
    // Drops the six-character "MDSYS." prefix, e.g. "MDSYS.ST_GEOMETRY" becomes "ST_GEOMETRY".
    if ( isSpatial )
      presDatatype = datatype.substring(6);
    isRaster = datatype.equals("MDSYS.SDO_GEORASTER");
    if ( isRaster )
      presDatatype = "SDO_GEORASTER";
    isXML = datatype.equals("SYS.XMLTYPE");
    if (isXML) {
      this.presDatatype = "XMLTYPE";
    }

    // With a null table the description is built but not registered anywhere.
    if ( table != null )
      table.addColumn(this);
  }

}
