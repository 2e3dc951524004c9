/*
 * Base for spatial database viewer applications that keeps the SpatialConnection, connection
 * properties and attribute presentation, and exposes them through the SpatialDb interface. The
 * constructor stores the viewer as db, so the viewer serves as its own SpatialDb. init installs
 * the event handler before the superclass init, then disables database menu items. start connects
 * after the superclass start, and stop disconnects after the superclass stop. loadScript fills the
 * input area from a chosen file, and the updateCurrentRecordsAndMap methods re-run and redisplay
 * the shown table when it uses this viewer's connection.
 */
package dbviewer;

import dbutil.AttributePresentation;
import dbutil.ConnectionDialog;
import dbutil.TableContent;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.swing.JFileChooser;

import spatialsql.SpatialConnection;

/** A viewer for spatial databases.
 *  It is supposed to be connected via SpatialConnection to a spatial extension to a DBMS,
 *  which is presented as SpatialDb*/
public abstract class AbstractSpatialDbViewer extends AbstractViewerApplication implements SpatialDb{
  protected SpatialConnection dbConn;
  protected Properties props=new Properties();
  protected AttributePresentation attrValue=null;

  protected class EventHandler extends AbstractViewerApplication.EventHandler {
    //to invoke when executing a an item from the menu bar
    @Override
    public void actionPerformed (ActionEvent e) {
      super.actionPerformed(e);
    }
  }

  @Override
  public abstract void changePassword(String oldPassword, String newPassword)
      throws SQLException;

  @Override
  public void disconnect() {
    // A null connection does nothing; close errors are printed, not rethrown.
    if (dbConn!=null) try {
      dbConn.close();
    } catch (SQLException ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public AttributePresentation getAttrPresentation () {
    return attrValue;
  }

  @Override
  public SpatialConnection getConnection () {
    return dbConn;
  }

  @Override
  public ConnectionDialog getConnectionDialog () {return connDialog;}

  @Override
  public String getUserName() {return connDialog.getUserName(); }

  @Override
  public
  void init() {
    // Created only when no handler is set yet, so a subclass can assign its own before calling
    // init.
    if (eventHandler==null) eventHandler=new EventHandler();
    super.init();
    setDbMenuItemsEnabled(false);
  }

  @Override
  public void loadScript () {
    int res=readScriptFileChooser.showOpenDialog(this);
    if (res==JFileChooser.CANCEL_OPTION) return;
    try {
      File file=readScriptFileChooser.getSelectedFile();
      BufferedReader reader=new BufferedReader(new FileReader(file));
      // Every line gets a '\n' appended, so a file holding "a" and "b" becomes "a\nb\n".
      String input=reader.readLine(), sql="";
      while (input!=null) {
        sql+=input+'\n';
        input=reader.readLine();
      }
      reader.close();
      getJInputTextArea().setText(sql);
    } catch (Exception e) {
      // Any read failure shows a warning dialog with the exception text instead of propagating.
      javax.swing.JOptionPane.showMessageDialog(this, "" + e, rsc.getString("ERROR"),
                                                javax.swing.JOptionPane.WARNING_MESSAGE);
    }
  }

  protected final char LF='\247'; //line separator character

  /** Removes trailing blanks of a string */
  protected
  String trim(String s) {
    int len=s.length();
    while (len>0&&s.charAt(len-1)<=' ') --len;
    // Returns the same string when nothing was removed.
    return len<s.length()?s.substring(0,len):s;
  }

  protected String removeLeadingComments(String query) {
    query=query.trim();
    // Repeatedly drops leading LF separators and "--" comments, where a comment runs to the next
    // LF; "-- x" + LF + "select" gives "select", and a comment with no LF leaves "".
    while (query.startsWith(LF+"")||query.startsWith("--")) {
      if (query.startsWith(LF+"")) query=query.substring(1).trim();
      else {
        int pos=query.indexOf(LF);
        if (pos>=0) query=query.substring(pos+1);
        else query="";
      }
    }
    return query;
  }

  @Override
  public void start() {
    super.start();
    connect();
  }

  @Override
  public void stop() {
    super.stop();
    disconnect();
  }

//May be overriden
  protected void updateCurrentRecordsAndMap() {
    TableContent content=appl.getTableContent();
    if (content==null) return;
    Connection conn=dbConn;
    // The shown table's connection is compared with the JDBC connection inside the spatial
    // wrapper.
    if (dbConn instanceof SpatialConnection) conn=dbConn.getConnection();
    try {
      // Refreshes only tables from this connection; SQL errors during refresh are ignored.
      if (conn!=content.getTable().getConnection()) return;
      content.getTable().updateQuery();
      appl.show(content.getTable());
    } catch (SQLException e) {}
  }
  
  protected void updateCurrentRecordsAndMap(String tableName) {
    TableContent content=appl.getTableContent();
    if (content==null) return;
    // Table names match case-insensitively.
    if (!content.getTable().getName().equalsIgnoreCase(tableName))
      return;
    Connection conn=dbConn;
    if (dbConn instanceof SpatialConnection) conn=dbConn.getConnection();
    try {
      if (conn!=content.getTable().getConnection()) return;
      content.getTable().updateQuery();
      appl.show(content.getTable());
    } catch (SQLException e) {}
  }
  
  public AbstractSpatialDbViewer() {
    db=this; 
  }
}
