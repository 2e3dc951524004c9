/*
 * Presents the rows of a table as a read-only Swing table model whose cells are strings. It is
 * backed by the scrollable result set that the table description's updateQuery returns. The row
 * count is taken once, at construction. Every cell read or row fetch moves the same cursor with
 * absolute(), so getRow and getValueAt share one position. The no-argument constructor gives an
 * empty model with zero rows and columns.
 */
package dbutil;

import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import spatialsql.SpatialResultSet;

/**
 * Contains the data for a table.
 */

public class TableContent
  implements TableModel
{
  private Vector<TableModelListener> listeners = new Vector<TableModelListener>(10);
  private TableDescription tabDesc;
  private ResultSet rows;
  /**
   * Cached at construction, so rows added to the database later are not counted until a new model
   * is built.
   */
  private int rowNum;
  private Class<String> cellClass = String.class;
  private AttributePresentation attrValue;

  /**
   * Initializes a new <code>TableContent</code> object.
   */

  public TableContent()
  {
  }

  /**
   * Initializes a new <code>TableContent</code> object to the specified table.
   * @param dbConn database connection.
   * @param tabDesc table description.
   * @param attrValue object used to convert attributes to strings.
   * @exception SQLException if an error occur during the creation of the
   *   <code>TableContent</code> object.
   */

  public TableContent
    (Connection dbConn, TableDescription tabDesc,
     AttributePresentation attrValue
    )
    throws SQLException
  {
    this.tabDesc = tabDesc;
    this.attrValue = attrValue;
    // last() needs a scrollable result set. On an empty result there is no current row, so
    // getRow() returns 0 and rowNum becomes 0.
    rows = tabDesc.updateQuery();
    rows.last();
    rowNum = rows.getRow();
  }

  public void addTableModelListener(TableModelListener l)
  {
    listeners.add(l);
  }

  /**
   * index is a 1-based JDBC column index, hence index-1 for the description lookup. The method
   * returns null when there is no table, the column is not spatial, there are no rows, or the
   * result set is not spatial. Rows whose box cannot be read are skipped. The first box is kept
   * and grown in place, so boxes (0,0,1,1) and (2,2,1,1) give (0,0,3,3).
   */
  public Rectangle2D computeExtent(int index)
    throws SQLException
  {
    if (tabDesc == null) return null;
    ColumnDescription col = tabDesc.getColumn(index-1);
    if (!col.isSpatial()) return null;
    if (rowNum == 0) return null;
    if (!(rows instanceof SpatialResultSet)) return null;
    Rectangle2D env = null;
    SpatialResultSet sRows = (SpatialResultSet)rows;
    // The loop ends with the cursor after the last row; later reads reposition it with absolute().
    rows.first();
    do
    {
      Rectangle2D mbr = null;
      try
      {
        mbr = sRows.getMBR(index);
      }
      catch (Exception ex)
      {
      }
      if (mbr != null)
      {
        if (env == null)
          env = mbr;
        else
          env.add(mbr);
      }
    }
    while (rows.next());
    return env;
  }

  @Override
  public Class<?> getColumnClass(int columnIndex)
  {
    return cellClass;
  }

  public int getColumnCount()
  {
    if (tabDesc == null) return 0;
    return tabDesc.getNumOfColumns();
  }

  /**
   * Takes a 0-based index; primary-key columns get a "* " prefix, as in "* ID".
   */
  public String getColumnName(int columnIndex)
  {
    if (tabDesc == null) return "";
    if (tabDesc.getColumn(columnIndex).isPrimaryKey())
      return "* " + tabDesc.getColumn(columnIndex).getName();
    else
      return tabDesc.getColumn(columnIndex).getName();
  }

  /**
   * Moves the shared cursor to model row index+1 and returns the result set itself. A later getRow
   * or getValueAt moves it again, so the caller must read what it needs first. Returns null if
   * positioning fails.
   */
  public ResultSet getRow(int index)
  {
    if (tabDesc == null) return null;
    try
    {
      rows.absolute(index+1);
    }
    catch (SQLException ex)
    {
      System.err.println("TableContent.getRow: " + ex);
      return null;
    }
    return rows;
  }

  public int getRowCount()
  {
    if (tabDesc == null) return 0;
    return rowNum;
  }

  public TableDescription getTable()
  {
    return tabDesc;
  }

  /**
   * Model indices are 0-based and JDBC ones 1-based, hence the +1 on both. SQL NULL and any
   * exception show as an empty string; other values are formatted by attrValue according to the
   * column's data type.
   */
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    if (tabDesc == null) return "";
    try
    {
      rows.absolute(rowIndex+1);
      Object obj =  rows.getObject(columnIndex+1);
      if (rows.wasNull()) return "";
      return attrValue.toString(obj, tabDesc.getColumn(columnIndex).getDatatype());
    }
    catch (Exception ex)
    {
      return "";
    }
  }

  /**
   * Every cell is read-only, so no editor is started and setValueAt can ignore its arguments.
   */
  public boolean isCellEditable(int rowIndex, int columnIndex)
  {
    return false;
  }

  public void removeTableModelListener(TableModelListener l)
  {
    listeners.removeElement(l);
  }

  public void setValueAt(Object aValue, int rowIndex, int columnIndex)
  {
  }
}
