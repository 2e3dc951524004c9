package dbutil.postgresql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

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

  /** reads the descriptions of all tables and views of the schema set by setSchemaName (the
   * current schema, when none is set) into catalog */
  public void read(Connection dbConn,
      String dbName, String schemaName, String where)
    throws SQLException {

    this.dbConn = dbConn;
    this.dbName = dbName;
    this.userName = schemaName;
    this.where = where;

    PreparedStatement tableStmt = dbConn.prepareStatement(
      "SELECT table_name, table_type, user_defined_type_name"+
      " FROM information_schema.tables"+
      " WHERE table_schema = COALESCE(?, current_schema())"+
      " AND table_type IN ('BASE TABLE', 'VIEW') ORDER BY table_name");
    tableStmt.setString(1, this.schemaName);
    ResultSet tableset = tableStmt.executeQuery();

    while (tableset.next()) {
      String name = tableset.getString(1);
      String typeName = tableset.getString(3);
      // A table of a composite type (CREATE TABLE ... OF type) is recorded as an object table.
      String schemaType = tableset.getString(2).equals("VIEW") ?
        TableDescription.VIEW_TYPE : typeName != null ?
        TableDescription.OBJECT_TABLE_TYPE : TableDescription.TABLE_TYPE;
      try {
        TableDescription tabDescr = new TableDescription(dbConn,
                this, name, schemaType, typeName);
        int spatialNum = tabDescr.getNumOfSpatialColumns();
        if (onlySpatialTables && spatialNum<=0){
          continue;                  // skip
        }
        tables.add(tabDescr);
      } catch (Exception ex) {
        System.out.println(name+" "+schemaType+": "+ex);
      }
    }
    tableset.close();
    tableStmt.close();

    // Listeners are told that the whole tree changed from the root, once all tables are read.
    Object [] path = new Object[] {this};
    for (int j = 0; j < listeners.size(); j++)
      ((javax.swing.event.TreeModelListener)
        listeners.elementAt(j)).treeStructureChanged(
      new TreeModelEvent (this, path));
  }

}
