package dbviewer;

import dbutil.TableContent;
import dbutil.TableDescription;

import java.awt.Component;
import java.sql.SQLException;

import javax.swing.JTable;

/** The window of a viewer as seen by the database parts:
 *  a log, a status line, and a grid showing the records of one table. */
public interface ViewerApplication {
  /** Appends the text to the log as given. */
  public void appendToLog(String text);

  /** The component dialogs and frames are placed relative to. */
  public Component getAsComponent();

  /** The grid showing the records. */
  public JTable getContentTable();

  /** The records shown in the grid, or null. */
  public TableContent getTableContent();

  /** Shows the records of the table (and its map or WKT when switched on). */
  public void show(TableDescription tabDesc) throws SQLException;

  /** Shows the text in the status line. */
  public void showStatus(String text);
}
