package dbutil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Keeps the tables of a database catalog as the model of a tree: the
 * catalog itself is the root, its tables are the children of the root, and
 * the columns of a table are the children of the table (only the spatial
 * ones, when <code>onlySpatialAttributes</code> is set). Columns are leaves.
 * A subclass reads the tables of its database.
 */
public abstract class TableCatalog implements TreeModel
{
  protected Connection dbConn;
  protected String dbName;
  protected String userName;
  protected String schemaName;
  /** where clause of the last read */
  protected String where;
  protected boolean onlySpatialTables;
  protected boolean onlySpatialAttributes;
  /** the table descriptions, children of the root */
  protected Vector<TableDescription> tables = new Vector<TableDescription>();
  protected Vector<TreeModelListener> listeners =
    new Vector<TreeModelListener>();

  public TableCatalog()
  {
  }

  public TableCatalog(boolean onlySpatialTables,
    boolean onlySpatialAttributes)
  {
    this.onlySpatialTables = onlySpatialTables;
    this.onlySpatialAttributes = onlySpatialAttributes;
  }

  /**
   * Creates a catalog and reads the tables of the schema.
   * @param dbConn database connection.
   * @param dbName name of the database.
   * @param schemaName name of the schema.
   * @param onlySpatialTables true to keep only tables with spatial columns.
   * @param onlySpatialAttributes true to show only spatial columns.
   * @exception SQLException if the tables cannot be read.
   */
  public TableCatalog(Connection dbConn,
    String dbName, String schemaName,
    boolean onlySpatialTables,
    boolean onlySpatialAttributes)
    throws SQLException
  {
    this(onlySpatialTables, onlySpatialAttributes);
    this.schemaName = schemaName;
    read(dbConn, dbName, schemaName, "");
  }

  /**
   * Reads all table descriptions of the database into this catalog. An
   * implementation stores its arguments (dbConn, dbName, userName, where),
   * so that reset can read again, and tells the listeners that the tree
   * changed.
   */
  public abstract void read(Connection dbConn,
    String dbName, String schemaName, String where)
    throws SQLException;

  /**
   * Drops the tables and reads them again with the arguments of the last
   * read.
   * @exception SQLException if the tables cannot be read.
   */
  public void reset()
    throws SQLException
  {
    clear();
    read(dbConn, dbName, userName, where);
  }

  /**
   * Drops all tables and tells the listeners.
   */
  public void clear()
  {
    tables.removeAllElements();
    fireTreeStructureChanged();
  }

  protected void fireTreeStructureChanged()
  {
    TreeModelEvent event = new TreeModelEvent(this, new Object[] {this});
    for (int j = 0; j < listeners.size(); j++)
      listeners.elementAt(j).treeStructureChanged(event);
  }

  public void setSchemaName(String schemaName)
  {
    this.schemaName = schemaName;
  }

  public Connection getDbConnection()
  {
    return dbConn;
  }

  /**
   * Returns the table with the given name.
   * @param name name of the table.
   * @return the table, null when none has this name.
   */
  public TableDescription getTableByName(String name)
  {
    for (int i = 0; i < tables.size(); i++)
      if (tables.elementAt(i).getName().equals(name))
        return tables.elementAt(i);
    return null;
  }

  /**
   * The label of the root node: the database name, followed by the schema
   * when one is set.
   */
  public String toString()
  {
    String label = dbName == null ? "" : dbName;
    if (schemaName != null)
      label += " : " + schemaName;
    return label;
  }

  public Object getRoot()
  {
    return this;
  }

  public Object getChild(Object parent, int index)
  {
    if (parent == this)
      return tables.elementAt(index);
    if (parent instanceof TableDescription)
    {
      TableDescription table = (TableDescription)parent;
      return onlySpatialAttributes ?
        table.getSpatialColumn(index) : table.getColumn(index);
    }
    return null;
  }

  public int getChildCount(Object parent)
  {
    if (parent == this)
      return tables.size();
    if (parent instanceof TableDescription)
    {
      TableDescription table = (TableDescription)parent;
      return onlySpatialAttributes ?
        table.getNumOfSpatialColumns() : table.getNumOfColumns();
    }
    return 0;
  }

  public int getIndexOfChild(Object parent, Object child)
  {
    if (parent == this)
      return tables.indexOf(child);
    if (parent instanceof TableDescription)
    {
      TableDescription table = (TableDescription)parent;
      return onlySpatialAttributes ?
        table.indexOfSpatialColumn(child) : table.indexOfColumn(child);
    }
    return -1;
  }

  public boolean isLeaf(Object node)
  {
    return node != this && !(node instanceof TableDescription);
  }

  /**
   * The tree is not editable, so nothing changes.
   */
  public void valueForPathChanged(TreePath path, Object newValue)
  {
  }

  public void addTreeModelListener(TreeModelListener l)
  {
    listeners.add(l);
  }

  public void removeTreeModelListener(TreeModelListener l)
  {
    listeners.remove(l);
  }
}
