package dbutil;

import dbviewer.TupleFrame;

import java.awt.Component;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFrame;

import spatialsql.SpatialStatement;

/**
 * Contains the description of a table, view or query.
 */

public abstract class TableDescription
{
  /**
   * These strings are compared with equals against getType. The tree renderer picks icons by
   * VIEW_TYPE, OBJECT_TABLE_TYPE and OBJECT_VIEW_TYPE.
   */
  public static String TABLE_TYPE = "TABLE";
  public static String OBJECT_TABLE_TYPE = "OBJECT TABLE";
  public static String VIEW_TYPE = "VIEW";
  public static String OBJECT_VIEW_TYPE = "OBJECT VIEW";
  public static String SYSTEM_TABLE_TYPE = "SYSTEM TABLE";
  public static String GLOBAL_TEMPORARY_TYPE = "GLOBAL TEMPORARY";
  public static String LOCAL_TEMPORARY_TYPE = "LOCAL TEMPORARY";
  public static String ALIAS_TYPE = "ALIAS";
  public static String SYNONYM_TYPE = "SYNONYM";
  public static String QUERY_TYPE = "QUERY";

  protected TableCatalog catalog;
  protected String name;
  protected String type;
  protected String typeName;
  protected Vector<ColumnDescription> columns;
  protected Vector<ColumnDescription> primaryKeys;
  protected Vector<SpatialColumnDescription> spatialColumns;
  protected TupleFrame editor;
  protected Statement colStmt;
  protected ResultSet query;

  /**
   * Constructors call readColumns and getColumns before subclass field initializers run, so
   * implementations must not rely on subclass fields. They must also create columns, primaryKeys
   * and spatialColumns, which this class never initializes; addColumn fails without them.
   */
  protected abstract void readColumns(Connection dbConn)
    throws SQLException;

  protected abstract void getColumns(ResultSet rows)
    throws SQLException;

  /**
   * Initializes a new <code>TableDescription</code> object describing
   * a table.
   * @param dbConn database connection.
   * @param cat the catalog containing the table.
   * @param tableName name of the table.
   * @param tableType type of the table.
   * @param typeName name of the object type.
   * @exception SQLException if an error occur during the creation of the
   *   <code>TableDescription</code> object.
   */

  public TableDescription
    (Connection dbConn, TableCatalog cat, String tableName, String tableType,
     String typeName
    )
    throws SQLException
  {
    // These fields are set before readColumns so the implementation can use name, type, catalog
    // and typeName.
    catalog = cat;
    name = tableName;
    type = tableType;
    this.typeName = typeName;
    readColumns(dbConn);
  }

  /**
   * Initializes a new <code>TableDescription</code> object describing
   * a table.
   * @param dbConn database connection.
   * @param tableName name of the table.
   * @exception SQLException if an error occur during the creation of the
   *   <code>TableDescription</code> object.
   */

  public TableDescription
    (Connection dbConn, String tableName)
    throws SQLException
  {
    // With this constructor, catalog and typeName stay null.
    name = tableName;
    type = TABLE_TYPE;
    readColumns(dbConn);
  }

  /**
   * Initializes a new <code>TableDescription</code> object describing
   * a query.
   * @param rows query descriptors.
   * @param query query text.
   * @exception SQLException if an error occur during the creation of the
   *   <code>TableDescription</code> object.
   */

  public TableDescription(ResultSet rows, String query)
    throws SQLException
  {
    // The query text becomes a one-line name. For example, "SELECT *\nFROM t " becomes "SELECT *
    // FROM t".
    name = query.replace('\n', ' ').trim();
    type = QUERY_TYPE;
    getColumns(rows);
    // The result set is stored only after getColumns has read the column descriptors from it.
    this.query = rows;
  }

  /**
   * Adds the description of a column to this <code>TableDescription</code> object.
   * @param column column description.
   */

  public void addColumn(ColumnDescription column)
  {
    // Every column goes into columns. Primary keys and spatial columns are also indexed
    // separately. A spatial column must be a SpatialColumnDescription or the cast throws.
    columns.add(column);
    if (column.isPrimaryKey()) primaryKeys.add(column);
    if (column.isSpatial()) spatialColumns.add((SpatialColumnDescription)column);
  }

  public abstract AttributePresentation getAttrPres();

  /**
   * Returns the catalog to which this <code>TableDescription</code> object belongs.
   * @return catalog displayed.
   */

  public TableCatalog getCatalog()
  {
    return catalog;
  }

  /**
   * Returns the database connection to which this <code>TableDescription</code> object belongs.
   * @return connection used.
   * @exception SQLException if an error occur during the access to the database.
   */

  public Connection getConnection()
    throws SQLException
  {
    // The connection is reachable only through colStmt, so this returns null when no statement was
    // set.
    if (colStmt != null) return colStmt.getConnection();
    return null;
  }

  /**
   * Returns the column description at the specified position in this column vector.
   * @param index an index into this column vector.
   * @return column description at the specified position.
   */

  public ColumnDescription getColumn(int index)
  {
    // The index is 0-based. Vector.elementAt throws for an index outside 0..getNumOfColumns()-1.
    return columns.elementAt(index);
  }

  /**
   * Returns the column description with the specified name of this column vector.
   * @param name name of the column.
   * @return column description corresponding to name.
   */

  public ColumnDescription getColumn(String name)
  {
    // This is a linear, case-sensitive exact match that returns the first hit or null.
    ColumnDescription col;
    for (Iterator<ColumnDescription> iterator = columns.iterator(); iterator.hasNext();)
    {
      col = iterator.next();
      if (col.getName().equals(name)) return col;
    }
    return null;
  }

  /**
   * Returns the editor used to modify or insert tuple of this table, view or query.
   * @return editor used with this object.
   */

  public TupleFrame getEditor()
  {
    return editor;
  }

  /**
   * Creates a window and fills it with the specified image.
   * @param arrImg image fetched from the database.
   * @param parent Top window.
   * @return the created window.
   */

  public abstract JFrame getRasterFrame(Object arrImg, Component parent);

  /**
   * Returns the first primary key column of this table, view or query.
   * @return the first primary key column.
   */

  public ColumnDescription getFirstPrimaryKeyColumn()
  {
    // This throws when the table has no primary key. Check getNumOfPrimaryKeyColumns first.
    return primaryKeys.elementAt(0);
  }

  /**
   * Returns the name of this table, view or query.
   * @return name of table.
   */

  public String getName()
  {
    return this.name;
  }

  /**
   * Returns the number of columns of this table, view or query.
   * @return number of columns.
   */

  public int getNumOfColumns()
  {
    return columns.size();
  }

  /**
   * Returns the number of primary key columns of this table, view or query.
   * @return number of primary key columns.
   */

  public int getNumOfPrimaryKeyColumns()
  {
    return primaryKeys.size();
  }

  /**
   * Returns the number of spatial columns of this table, view or query.
   * @return number of spatial columns.
   */

  public int getNumOfSpatialColumns()
  {
    return spatialColumns.size();
  }

  /**
   * Returns the primary key column description at the specified position in this primary key column vector.
   * @param index an index into this primary key column vector.
   * @return primary key column.
   */

  public ColumnDescription getPrimaryKeyColumn(int index)
  {
    return primaryKeys.elementAt(index);
  }

  /**
   * Returns the result set of the query to display.
   * @return query result set.
   */

  public ResultSet getQuery()
  {
    return this.query;
  }

  /**
   * Returns the spatial column description at the specified position in this spatial column vector.
   * @param index an index into this spatial column vector.
   * @return spatial column at the specified position.
   */

  public SpatialColumnDescription getSpatialColumn(int index)
  {
    return spatialColumns.elementAt(index);
  }

  /**
   * Returns the type of this table, view or query.
   * @return type of this table, view or query.
   */

  public String getType()
  {
    return type;
  }

  /**
   * Returns the type name of this table, view or query type.
   * @return type name of this table, view or query.
   */

  public String getTypeName()
  {
    return typeName;
  }

  /**
   * Returns the index of a column description in this column vector.
   * @param column column to search.
   * @return index of a column in this column vector.
   */

  public int indexOfColumn(Object column)
  {
    return columns.indexOf(column);
  }

  /**
   * Returns the index of a spatial column in this column vector.
   * @param column column to search.
   * @return index of a spatial column in this column vector.
   */

  public int indexOfSpatialColumn(Object column)
  {
    return spatialColumns.indexOf(column);
  }

  /**
   * Sets the editor used to modify or insert tuple of this table, view or query.
   * @param editor editor to use with this object.
   */

  public void setEditor(TupleFrame editor)
  {
    this.editor = editor;
  }

  /**
   * Execute the current query of this object.
   * @return result set of the query.
   * @exception SQLException if an error occur during the execution of the query.
   */

  public ResultSet updateQuery()
    throws SQLException
  {
    // Each call re-executes the query and replaces query; the previous result set is not closed
    // here. Spatial statements go through executeSpatialQuery. Without colStmt, the previous
    // result, possibly null, is returned.
    if (colStmt != null)
      query =
        colStmt instanceof SpatialStatement
        ?
        ((SpatialStatement)colStmt).
          executeSpatialQuery("SELECT * FROM " + this.getName())
        :
        colStmt.executeQuery("SELECT * FROM " + this.getName());
    return query;
  }

  /**
   * Returns the name of the table, view or query.
   * @return name of the table, view or query.
   */

  public String toString()
  {
    return name;
  }

  /**
   * This runs only when the collector finalizes the object. The result's statement is closed
   * before the result itself. colStmt is closed in a separate try so a failure above does not skip
   * it.
   */
  protected void finalize()
  {
    try
    {
      if (query != null)
      {
        query.getStatement().close();
        query.close();
      }
    }
    catch (Exception ex)
    {
    }
    try
    {
      if (colStmt != null) colStmt.close();
    }
    catch (Exception ex)
    {
    }
  }
}
