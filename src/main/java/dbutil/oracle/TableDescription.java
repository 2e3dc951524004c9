/*
 * Describes one Oracle table or view. readColumns takes column metadata from a query returning at
 * most one row, creates spatial descriptions for the three geometry types and plain ones
 * otherwise, and for plain tables marks primary and foreign key columns from user_constraints.
 * getColumns does the same from an existing result set without keys. Constructors uppercase the
 * name before the superclass uses it. Each instance gets its own AttributePresentation, and
 * getRasterFrame opens a window for a raster value.
 */
package dbutil.oracle;

import java.awt.Component;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Vector;

/** oracle implementation of <CODE>TableDescription</CODE>
 */

public class TableDescription
    extends dbutil.TableDescription {

  /**
   * Builds column descriptions from the metadata of a query that returns at most one row. Each
   * description registers itself with this table in its constructor.
   */
  protected void readColumns (Connection dbConn)
  throws SQLException {
    // The vectors must exist before the loop because each column description calls table.addColumn
    // in its constructor.
    columns = new Vector<> (20);
    primaryKeys = new Vector<> (5);
    spatialColumns = new Vector<> (5);

    // A SpatialConnection gets a spatial statement so geometry columns are read through it; either
    // way the result is scrollable and read-only.
    colStmt = dbConn instanceof spatialsql.SpatialConnection ?
      ((spatialsql.SpatialConnection)dbConn).
      createSpatialStatement(
        ResultSet.TYPE_SCROLL_SENSITIVE,
        ResultSet.CONCUR_READ_ONLY) :
      dbConn.createStatement(
        ResultSet.TYPE_SCROLL_SENSITIVE,
        ResultSet.CONCUR_READ_ONLY);
    // ROWNUM <= 1 keeps the fetch to at most one row, since only the metadata is needed.
    query = colStmt instanceof spatialsql.SpatialStatement ? 
      ((spatialsql.SpatialStatement)colStmt).
      executeSpatialQuery(
        "SELECT * FROM "+getName()+" WHERE ROWNUM <= 1") :
      colStmt.executeQuery(
        "SELECT * FROM "+getName()+" WHERE ROWNUM <= 1");
    ResultSetMetaData sqlDescription = query.getMetaData();
    int columnCount = sqlDescription.getColumnCount();
    for (int i = 1; i <= columnCount; i++) {
      String datatype = sqlDescription.getColumnTypeName(i);
      if ( datatype.equals("MDSYS.SDO_GEOMETRY") ||
  		datatype.equals("MDSYS.ST_GEOMETRY") ||
  	 datatype.equals("MDSYS.GEOMETRY") ) {
        new SpatialColumnDescription(this,sqlDescription,i,dbConn);
      }
      else {
        new ColumnDescription(this,sqlDescription,i,dbConn);
      }
    }

    // Key columns are looked up only for plain tables; views and object tables keep no key flags.
    if (getType().equals(TABLE_TYPE)) {
      // get primary and foreign keys
      Statement stmt = dbConn.createStatement();
      Statement stmt2 =
        dbConn.createStatement();
      Statement stmt3 =
        dbConn.createStatement();
      // Constraint type 'P' is a primary key and 'R' a referential (foreign) key; the name is
      // compared as stored, which is why constructors uppercase it.
      ResultSet rset = stmt.executeQuery("SELECT"+
        " c.constraint_type,"+
        " c.constraint_name"+
        " FROM user_constraints c"+
        " WHERE (c.constraint_type = 'P' OR"+
        " c.constraint_type = 'R') AND"+
        " c.table_name = '"+getName()+"'");
      while (rset.next()) {
        String type = rset.getString(1);
        String constraint_name = rset.getString(2);
        // get keycolumns of primary or foreign keys
        ResultSet rset2 = stmt2.executeQuery("SELECT"+
          " col.column_name"+
          " FROM user_cons_columns col "+
          " WHERE col.constraint_name = '"+
          constraint_name+"'");
        // Every column of the constraint is marked, so a composite primary key adds each of its
        // columns to primaryKeys.
        while ( rset2.next() ) {
          String colname2 = rset2.getString(1);
  
          // A name missing from the read columns is only reported on stderr and skipped.
          dbutil.ColumnDescription col = getColumn(colname2);
          if ( col != null ) {
            if (type.equals("P") ) {
              // set primary keys
              col.setPrimaryKey(true);
              primaryKeys.add(col);
            }
            else {
              // set foreign keys
              col.setForeignKey(true);
              // determine name of the referenced table
              ResultSet rset3 =
                stmt3.executeQuery("SELECT"+
                " dest.table_name,"+
                "dest.column_name"+
                " FROM user_constraints c,"+
                " user_cons_columns dest"+
                " WHERE c.r_constraint_name="+
                "dest.constraint_name"+
                " AND c.constraint_name = '"+
                constraint_name+"'"
              );
              // Only the first returned row is used, giving the table referenced by this foreign
              // key.
              if (rset3.next()) {
                String table_name = rset3.getString(1);
                col.setRefTableName(table_name);
              }
              rset3.close();
            }
          }
          else {
            System.err.println(
              "TableDescription.readColumns: "+
              colname2+" not found in "+name
            );
          }
        }
        // Each inner result set is closed before its statement runs the next query.
        rset2.close();
      }
      rset.close();
      stmt.close();
      stmt2.close();
      stmt3.close();
    }
  }

  /**
   * Builds column descriptions from a result set's own metadata, without any key lookup; a null
   * type name is treated as an ordinary column.
   */
  protected void getColumns (ResultSet rset)
  throws SQLException {
    columns = new Vector<> (20);
    primaryKeys = new Vector<> (5);
    spatialColumns = new Vector<> (5);
    ResultSetMetaData sqlDescription = rset.getMetaData();
    int columnCount = sqlDescription.getColumnCount();
    // The connection is taken from the result set's statement, so no separate connection is
    // needed.
    Connection dbConn = rset.getStatement().getConnection();
    for (int i = 1; i <= columnCount; i++) {
      String datatype = sqlDescription.getColumnTypeName(i);
      if ( datatype == null ) {
        new dbutil.oracle.ColumnDescription(
          this,sqlDescription,i,dbConn);
      }
      else if ( datatype.equals("MDSYS.SDO_GEOMETRY") ||
  		datatype.equals("MDSYS.ST_GEOMETRY") ||
  	 datatype.equals("MDSYS.GEOMETRY") ) {
        new SpatialColumnDescription(this,
            sqlDescription,i,dbConn);
      }
      else {
        new dbutil.oracle.ColumnDescription(this,
            sqlDescription,i,dbConn);
      }
    }
  }

  public TableDescription(Connection dbConn,
    dbutil.TableCatalog cat, String name, String type, String typeName)
  throws SQLException {
    // Oracle stores unquoted names in uppercase, so a lowercase name would not match the
    // dictionary queries.
    super(dbConn, cat, name.toUpperCase(), type, typeName);
  }

  public TableDescription(Connection dbConn, String name)
  throws SQLException {
    super(dbConn, name.toUpperCase());
  }

  public TableDescription(ResultSet rset, String name)
  throws SQLException {
    super(rset, name.toUpperCase());
  }

  private dbutil.AttributePresentation attrPres;

  { // init
    // The instance initializer runs for every constructor, so each table has its own presentation
    // object.
    attrPres = new dbutil.oracle.AttributePresentation();
  }

  public dbutil.AttributePresentation getAttrPres() {
    return attrPres;
  }

  /** creates a new <CODE>JFrame</CODE> containing a
   * representation of the raster field's content */
  public javax.swing.JFrame getRasterFrame(Object attr,
    Component parent) {

    // attr must be a raster Struct; any failure, including a failed cast, returns null, which
    // callers must handle.
    try {
      return new RasterFrame(
          getCatalog().getDbConnection(),
          (Struct)attr, parent);
    }
    catch (Exception ex) {
      return null;
    }
  }
  
}
