/*
 * Fills the generic catalog with the connected user's tables, views and object tables as a tree
 * model. Most constructors only pass flags to the superclass; the single-table constructor builds
 * a WHERE clause and calls read itself. read stores the connection details, runs one UNION query
 * over the user dictionary views, and builds a TableDescription for each kept name. It then
 * notifies every tree listener once, after the list is filled.
 */
package dbutil.oracle;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.event.TreeModelEvent;

/** class keeping the database catalog information
 * as a tree model
 */
public class TableCatalog
    extends dbutil.TableCatalog {

  public TableCatalog() {
    super();
  }

  public TableCatalog(boolean onlySpatialTables,
      boolean onlySpatialAttributes) {
    super(onlySpatialTables, onlySpatialAttributes);
  }

  public TableCatalog(Connection dbConn,
                      String dbName, String schemaName,
                      boolean onlySpatialTables,
                      boolean onlySpatialAttributes)
                      throws SQLException {
    super(dbConn, dbName, schemaName,
          onlySpatialTables, onlySpatialAttributes);
  }

  public TableCatalog(Connection dbConn,
    String dbName, String schemaName, String tableWhere,
    boolean onlySpatialAttributes)
  throws SQLException {
    // Only the attribute flag is set here before read; read then builds every description in turn.
    this.onlySpatialAttributes = onlySpatialAttributes;
    // The name is uppercased and single quotes doubled so it stays one SQL literal, e.g. o'neil
    // becomes WHERE TABLE_NAME = 'O''NEIL'.
    read(dbConn, dbName, schemaName, " WHERE TABLE_NAME = '"+
      tableWhere.toUpperCase().replace("'", "''")+"'");
  }

  /** reads all table descriptions into catalog */
  public void read(Connection dbConn,
      String dbName, String schemaName, String where)
    throws SQLException {

    this.dbConn = dbConn;
    this.dbName = dbName;
    this.userName = schemaName;
    this.where = where;

    Statement tableStmt;
    tableStmt = dbConn.createStatement();
    // The where text is appended to the table and view branches only, so object tables are listed
    // whatever it says; UNION also drops duplicate rows.
    ResultSet tableset = tableStmt.executeQuery(
      "SELECT TABLE_NAME, '"+TableDescription.TABLE_TYPE+
      "' AS SCHEMA_TYPE, null AS TYPE_NAME"+
      " FROM USER_TABLES "+where+
      " UNION "+
      "SELECT VIEW_NAME AS TABLE_NAME, '"+TableDescription.VIEW_TYPE+
      "' AS SCHEMA_TYPE, VIEW_TYPE AS TYPE_NAME"+
      " FROM USER_VIEWS "+where+
      " UNION "+
      "SELECT TABLE_NAME, '"+TableDescription.OBJECT_TABLE_TYPE+
      "' AS SCHEMA_TYPE, TABLE_TYPE AS TYPE_NAME"+
      " FROM USER_OBJECT_TABLES");

    while (tableset.next()) {
      String name = tableset.getString("TABLE_NAME");
      String schemaType = tableset.getString("SCHEMA_TYPE");
      String typeName = tableset.getString("TYPE_NAME");
      // A view whose VIEW_TYPE is non-empty is recorded as an object view rather than a plain
      // view.
      if ( typeName != null && typeName.length() > 0 
        && schemaType.equals(TableDescription.VIEW_TYPE) ) {
        schemaType = TableDescription.OBJECT_VIEW_TYPE;
      }

      try {
        // Names containing $ are skipped unless they end with one of the listed suffixes, e.g.
        // "A$B" is skipped while "ROADS_EDGE$" is kept.
        if (name.indexOf('$') >= 0
                && !name.endsWith("_PLINK$")
                && !name.endsWith("_PATH$")
                && !name.endsWith("_HISTORY$")
                && !name.endsWith("_FACE$")
                && !name.endsWith("_EDGE$")
                && !name.endsWith("_NODE$")
                && !name.endsWith("_LINK$")
                && !name.endsWith("_RELATION$")
        ) {
          continue;                        // $ shall be filtered!
        }
        TableDescription tabDescr = new TableDescription(dbConn,
                this,name,
                schemaType,
                typeName);
        // The description is built before the spatial check, so filtered tables still cost a full
        // column read.
        int spatialNum = tabDescr.getNumOfSpatialColumns();
        if (onlySpatialTables && spatialNum<=0){
          continue;                  // skip
        }
        tables.add(tabDescr);
      } catch (Exception ex) {
        // A failure for one table is printed and that table left out; the loop carries on with the
        // next row.
        System.out.println(name+" "+schemaType+": "+ex);
      }
    }
    tableset.close();
    tableStmt.close();
    
    // The event path holds only the catalog itself, so listeners rebuild the whole tree.
    Object [] path = new Object[] {this};
    for (int j = 0; j < listeners.size(); j++)
      listeners.elementAt(j).treeStructureChanged(
      new TreeModelEvent (this, path));
  }

}
