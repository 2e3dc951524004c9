/*
 * Extends the abstract spatial database viewer with Oracle-specific behaviour: connecting through
 * a dialog whose fields come from a properties file, reading the table catalog, and running typed
 * scripts. performQuery splits script text into single statements and hands each to
 * performSingleQuery, which dispatches on the first word to spatial queries, row updates,
 * transaction control or plain execution, and stops the batch at the first failure. Menu items and
 * a popup for topology columns are created lazily and wired to an inner event handler. That
 * handler routes their actions to methods that read dictionary views such as User_Errors and
 * All_Source, or that build queries and run them through performSingleQuery. The connection,
 * catalog and dialog are superclass fields: init or the two-argument constructor must create them,
 * and connect must succeed before any method that uses dbConn.
 */
package dbviewer;

import dbutil.AbstractColumnDescription;
import dbutil.ColumnDescription;
import dbutil.SpatialColumnDescription;
import dbutil.StandardFileFilter;
import dbutil.TableDescription;
import dbutil.oracle.AttributePresentation;
import dbutil.oracle.ConnectionDialog4Oracle;
import dbutil.oracle.TableCatalog;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import spatialsql.SpatialDriverManager;
import spatialsql.SpatialResultSet;
import spatialsql.SpatialStatement;

public class SpatialDbViewer4Oracle extends AbstractSpatialDbViewer {
  /**
   * Program menu items, created on first call of their getters and enabled only while connected,
   * through setDbMenuItemsEnabled.
   */
  protected javax.swing.JMenuItem errorMenuItem = null;
  protected javax.swing.JMenuItem storeJavaMenuItem = null;
  protected javax.swing.JMenuItem dropJavaMenuItem = null;

  /**
   * Popup shown for topology columns in the table tree, holding the properties, face map and link
   * map items; each is created on the first call of its getter.
   */
  protected javax.swing.JPopupMenu topoColumnPopupMenu = null;
  protected javax.swing.JMenuItem topoColumnPropertiesMenuItem = null;
  protected javax.swing.JMenuItem showFaceMapMenuItem = null;
  protected javax.swing.JMenuItem showLinkMapMenuItem = null;

  
  
  /**
   * Routes the actions of the items added in this class to their handlers and passes every other
   * source to the superclass handler. init creates it before calling super.init.
   */
  protected class EventHandler extends AbstractSpatialDbViewer.EventHandler {
    protected EventHandler() {
      super();
    }

    public void actionPerformed(java.awt.event.ActionEvent e) {
      // Sources are compared by identity, which works because each getter returns the same item
      // once it has been created.
      if (e.getSource() == getJTopoColumnPropertiesMenuItem())
        showColumnProperties();
      else if (e.getSource() == getJShowFaceMapMenuItem())
        showTopoFaceMap();
      else if (e.getSource() == getJShowLinkMapMenuItem())
        showTopoLinkMap();
      else if (e.getSource() == getJShowBaseTypeMenuItem())
        showBaseType();
      else if (e.getSource() == getJErrorMenuItem())
        showSourceCodeErrors();
      else if (e.getSource() == getJStoreJavaMenuItem())
        storeJavaCode();
      else if (e.getSource() == getJDropJavaMenuItem())
        dropJavaCode();
      else
        super.actionPerformed(e);
    } // end of actionPerformed

  } // end of inner class EventHandler


                  

  /** Launches the application as a Java application.
    * The locale can be given as command line parameter.
    */
  public static void main(String[] args) {
    // The locale from the first argument is set only after init, so it takes effect where loc is
    // read later, such as in connect when choosing the session territory.
    final AbstractSpatialDbViewer applet = new SpatialDbViewer4Oracle();
    applet.init();
    
    if (args != null && args.length >= 1) {
      applet.loc = new java.util.Locale(args[0]);
    }
    
    javax.swing.JFrame frame = new javax.swing.JFrame("Spatial Database Viewer for Oracle");
    frame.getContentPane().add("Center", applet);
    frame.setLocation(100, 100);
    // The frame is padded around the viewer's size; for example, a 780 x 540 viewer gets an 800 x
    // 600 frame.
    frame.setSize(applet.getWidth() + 20, applet.getHeight() + 60);

    // Closing the window stops the viewer and then ends the JVM.
    frame.addWindowListener(new java.awt.event.WindowAdapter() {
      @Override
      public void windowClosing(java.awt.event.WindowEvent e) {
        applet.stop();
        System.exit(0);
      }
    });

    frame.setVisible(true);
    applet.start();
  }


  public SpatialDbViewer4Oracle() {
    super();
  }
  /**
   * Builds a viewer for a host application without calling init, so it loads the properties and
   * creates the catalog, connection dialog and attribute presenter itself. Any failure while
   * loading the properties is ignored, and the dialog fields then receive null for missing keys.
   */
  public SpatialDbViewer4Oracle(ViewerApplication appl, java.util.ResourceBundle rsc) {
    super();

    this.appl = appl;
    this.rsc = rsc;
    try {
      java.net.URL url = getCompleteURL("spatialdbviewer4oracle.properties");
      props.load(url.openStream());
    }
    catch (Exception e) { }

    tables = new TableCatalog();
    connDialog = new ConnectionDialog4Oracle(null, rsc);
    connDialog.initTextFields(props.getProperty("DB_HOST"),
                              props.getProperty("DB_SERVICE"),
                              props.getProperty("DB_USER"),
                              props.getProperty("DB_PORT"));
    attrValue = new AttributePresentation();
  }


  /** Changes the database password for the given user.
    * @param userName
    * @param newPassword
    * @throws java.sql.SQLException
    */
  public void changePassword(String userName, String newPassword) throws java.sql.SQLException {
    // The user name is upper-cased before quoting because quoted identifiers are case-sensitive,
    // while the password is quoted as given and keeps its case. The statement is closed in finally
    // even when ALTER USER fails.
    Statement stmt = dbConn.createStatement();
    try {
      stmt.execute("ALTER USER " + quoteIdentifier(userName.toUpperCase()) +
                   " IDENTIFIED BY " + quoteIdentifier(newPassword));
    }
    finally {
      stmt.close();
    }
  }


  /** Encloses a name in double quotes as an Oracle quoted identifier,
    * which must not contain double quotes or null characters.
    */
  private static String quoteIdentifier(String name) throws java.sql.SQLException {
    // Rejects names that can't form a quoted identifier before any SQL is sent; for example, abc
    // becomes "abc", while a"b raises SQLException.
    if (name.indexOf('"') >= 0 || name.indexOf('\0') >= 0)
      throw new java.sql.SQLException("Invalid character in quoted identifier");
    return "\"" + name + "\"";
  }

  
    
  /** Establishes a connection to a spatial database.
   */
  public boolean connect() {
    // A null connect string after the dialog closes means no connection is attempted: disconnect
    // stays disabled and false is returned.
    try {
      connDialog.setLocationRelativeTo(this);
      connDialog.setVisible(true);
      if (connDialog.getConnectString() != null) {
        dbConn = SpatialDriverManager.getConnection(connDialog.getConnectString(), connDialog.getUserName(), connDialog.getPassword());
        // Auto-commit is switched off and the menu check box is cleared to match, so changes stay
        // pending until a COMMIT or ROLLBACK passes through performSingleQuery.
        dbConn.setAutoCommit(false);
        getJAutoCommitMenuItem().setSelected(false);

        getJConnectMenuItem().setEnabled(false);
        getJDisconnectMenuItem().setEnabled(true);
        appl.showStatus(rsc.getString("DB_CONNECTED"));

        // For a German display language, the session territory is switched, which changes the
        // session's date and number formats. A failure here is only logged, and the connection
        // stays in use.
        if (loc.getDisplayLanguage().equals("Deutsch")) {
          try {  // set territory to Germany
            Statement stmt = dbConn.createStatement();
            stmt.execute("ALTER SESSION SET NLS_TERRITORY = GERMANY");
            stmt.close();
          }
          catch (SQLException ex) {
            System.err.println("NLS: " + ex);
          }
        }

        // The catalog is read for the current schema and the upper-cased user name. The error
        // count is then refreshed, so the label reflects existing compilation errors right after
        // login.
        tables.setSchemaName(getCurrentSchema());
        tables.read(dbConn, connDialog.getDatabase(), connDialog.getUserName().toUpperCase(), "");
        showErrorNum();

        appl.showStatus(rsc.getString("READY"));
        setDbMenuItemsEnabled(true);
        return true;
      }
      getJDisconnectMenuItem().setEnabled(false);
    }
    catch (java.lang.ExceptionInInitializerError initEx) {
      initEx.printStackTrace();
    }
    catch (java.lang.NoClassDefFoundError noClassEx) {
      noClassEx.printStackTrace();
    }
    catch (java.sql.SQLException ex) {
      // ORA-28001 (an expired password) gets its own localized warning; any other error shows the
      // driver's message.
      if (ex.getLocalizedMessage().startsWith("ORA-28001")) {
        javax.swing.JOptionPane.showMessageDialog(this, rsc.getString("PASSWORD_EXP"), rsc.getString("DB_ERROR"),
                                                  javax.swing.JOptionPane.WARNING_MESSAGE);
      }
      else {
        javax.swing.JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), rsc.getString("DB_ERROR"),
                                                  javax.swing.JOptionPane.WARNING_MESSAGE);        
      }
    }
    catch (java.lang.ClassFormatError ex) {
      // An incompatible class format is treated as fatal: after the message, the program exits
      // with status -1.
      javax.swing.JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), rsc.getString("CLASSFORMAT_ERROR"),
                                                javax.swing.JOptionPane.WARNING_MESSAGE);
      System.exit(-1);
    }
    return false;
  }


  /**
   * Builds the description from the column layout of an open result set;
   * showSpatialIndexProperties uses this for its metadata row.
   */
  public TableDescription createTableDescription(java.sql.ResultSet query, String name) throws java.sql.SQLException {
    return new dbutil.oracle.TableDescription(query, name);
  }


  public TableDescription createTableDescription(String tablename) throws java.sql.SQLException {
    return new dbutil.oracle.TableDescription(dbConn, tablename);
  }

  /**
   * Without a window, every row of the table is selected. With a window, SDO_FILTER keeps rows
   * whose geometry in attrName interacts with an optimized rectangle (2003 polygon, element 1003
   * with interpretation 3, given by its lower-left and upper-right corners) that
   * VIEWPORT_TRANSFORM maps to srId. For example, window (0,0)-(10,5) yields
   * SDO_ORDINATE_ARRAY(0.0,0.0,10.0,5.0).
   */
  public TableDescription createTableDescription(String tablename, String attrName,
                                                 java.awt.geom.Rectangle2D window, int srId) throws java.sql.SQLException {
    SpatialStatement stmt = dbConn.createSpatialStatement();
    String queryText = "SELECT * FROM " + tablename;

    if (window != null) {
      double minx = window.getMinX();
      double miny = window.getMinY();
      double maxx = window.getMaxX();
      double maxy = window.getMaxY();
      queryText += " WHERE SDO_FILTER (" +
                              attrName +
                              ",SDO_CS.VIEWPORT_TRANSFORM( SDO_GEOMETRY(2003,0,null,SDO_ELEM_INFO_ARRAY(1,1003,3), SDO_ORDINATE_ARRAY(" +
                              minx + "," + miny + "," + maxx + "," + maxy +
                              ")),"+ srId + ")) = 'TRUE'";
    }

    System.out.println(queryText);
    SpatialResultSet res = stmt.executeSpatialQuery(queryText);

    return new dbutil.oracle.TableDescription(res, tablename);
  }
  

  /**
   * Returns the stored query text of a view owned by the current user, or null when no view
   * matches. The name is compared exactly as given, so it must match the dictionary's case.
   */
  public String determineViewDefinition(String viewName) throws java.sql.SQLException {
    java.sql.Statement stmt = dbConn.createStatement();
    ResultSet result = stmt.executeQuery("SELECT text FROM User_Views WHERE view_name = '" + viewName + "'");
    if (result.next()) {
      String query = result.getString(1);
      stmt.close();
      return query;
    }
    stmt.close();
    return null;
  }

  
  public String getAppletInfo() {
    return rsc.getString("INFO_ORACLE");
  }

    

  /** This method initializes jProgramMenu	
   * 	
   * @return javax.swing.JMenu	
   */    
  protected javax.swing.JMenu getJProgramMenu() {
    // The error, store and drop items are appended to the base program menu only on the first
    // call, so repeated calls never add them twice.
    if (programMenu == null) {
      programMenu = super.getJProgramMenu();
      programMenu.add(getJErrorMenuItem());
      programMenu.add(new javax.swing.JSeparator());
      programMenu.add(getJStoreJavaMenuItem());
      programMenu.add(getJDropJavaMenuItem());
    }
    return programMenu;
  }


  /** This method initializes jLoadScriptMenuItem	
   * 	
   * @return javax.swing.JMenuItem	
   */    
  protected javax.swing.JMenuItem getJLoadScriptMenuItem() {
    // Overrides the base item only to give it the LOADPROG_MI label; the chooser it opens is
    // restricted in init to .sql and .java files.
    if (loadScriptMenuItem == null) {
      loadScriptMenuItem = new javax.swing.JMenuItem();
      loadScriptMenuItem.setName("JLoadScriptMenuItem");
      loadScriptMenuItem.setText(rsc.getString("LOADPROG_MI"));
    }
    return loadScriptMenuItem;
  }

  /** This method initializes jErrorMenuItem	
   * 	
   * @return javax.swing.JMenuItem	
   */    
  protected javax.swing.JMenuItem getJErrorMenuItem() {
    // Opens the chooser of compilation errors handled by showSourceCodeErrors.
    if (errorMenuItem == null) {
      errorMenuItem = new javax.swing.JMenuItem();
      errorMenuItem.setName("JErrorMenuItem");
      errorMenuItem.setText(rsc.getString("SHOW_ERRORS"));
    }
    return errorMenuItem;
  }


  
  /** This method initializes jStoreJavaMenuItem	
   * 	
   * @return javax.swing.JMenuItem	
   */    
  protected javax.swing.JMenuItem getJStoreJavaMenuItem() {
    // Stores the editor text as Java source (see storeJavaCode).
    if (storeJavaMenuItem == null) {
      storeJavaMenuItem = new javax.swing.JMenuItem();
      storeJavaMenuItem.setName("JStoreJavaMenuItem");
      storeJavaMenuItem.setText(rsc.getString("STORE_JAVA"));
    }
    return storeJavaMenuItem;
  }


  /** This method initializes jDropJavaMenuItem	
   * 	
   * @return javax.swing.JMenuItem	
   */    
  protected javax.swing.JMenuItem getJDropJavaMenuItem() {
    // Drops a named Java source (see dropJavaCode).
    if (dropJavaMenuItem == null) {
      dropJavaMenuItem = new javax.swing.JMenuItem();
      dropJavaMenuItem.setName("JDropJavaMenuItem");
      dropJavaMenuItem.setText(rsc.getString("DROP_JAVA"));
    }
    return dropJavaMenuItem;
  }

  
  
  /**
   * The face map and link map items appear only in the topology column popup.
   */
  protected javax.swing.JMenuItem getJShowFaceMapMenuItem() {
    if (showFaceMapMenuItem == null) {
      showFaceMapMenuItem = new javax.swing.JMenuItem();
      showFaceMapMenuItem.setName("JShowFaceMapMenuItem");
      showFaceMapMenuItem.setText(rsc.getString("SHOW_FACEMAP"));
    }
    return showFaceMapMenuItem;
  }


  protected javax.swing.JMenuItem getJShowLinkMapMenuItem() {
    if (showLinkMapMenuItem == null) {
      showLinkMapMenuItem = new javax.swing.JMenuItem();
      showLinkMapMenuItem.setName("JShowLinkMapMenuItem");
      showLinkMapMenuItem.setText(rsc.getString("SHOW_LINKMAP"));
    }
    return showLinkMapMenuItem;
  }

  
  
  /** This method initializes jTopoColumnPopupMenu	
   * 	
   * @return javax.swing.JPopupMenu	
   */    
  protected javax.swing.JPopupMenu getJTopoColumnPopupMenu() {
    // The three items are added in a fixed order: properties, face map, link map.
    if (topoColumnPopupMenu == null) {
      topoColumnPopupMenu = new javax.swing.JPopupMenu();
      topoColumnPopupMenu.setName("JTopoColumnPopupMenu");
      topoColumnPopupMenu.add(getJTopoColumnPropertiesMenuItem());
      topoColumnPopupMenu.add(getJShowFaceMapMenuItem());
      topoColumnPopupMenu.add(getJShowLinkMapMenuItem());
    }
    return topoColumnPopupMenu;
  }


  /** This method initializes jTopoColumnPropertiesMenuItem	
   * 	
   * @return javax.swing.JMenuItem	
   */    
  protected javax.swing.JMenuItem getJTopoColumnPropertiesMenuItem() {
    if (topoColumnPropertiesMenuItem == null) {
      topoColumnPropertiesMenuItem = new javax.swing.JMenuItem();
      topoColumnPropertiesMenuItem.setName("JColumnTopoPropertiesMenuItem");
      topoColumnPropertiesMenuItem.setText(rsc.getString("SHOW_PROPS"));
    }
    return topoColumnPropertiesMenuItem;
  }

  
  
  /**
   * Only popup-trigger events on the table tree open a menu. When the first selected item is a
   * column, its kind chooses the spatial or topology popup, and a column of neither kind shows
   * nothing. Any other selection goes to the superclass, and events from other sources are only
   * logged.
   */
  public void handlePopupTrigger(java.awt.event.MouseEvent e) {
    if (e.isPopupTrigger()) {
      if (e.getSource() == getJTableOverviewTree()) {
        Object[] selected = getSelectedItems();
        if (selected == null)
          return;

        if (selected[0] instanceof AbstractColumnDescription) {
          ColumnDescription col = (ColumnDescription)selected[0];
          if (col.isSpatial())
            getJSpatialColumnPopupMenu().show(e.getComponent(), e.getX(), e.getY());
          else if (col.isTopo())
            getJTopoColumnPopupMenu().show(e.getComponent(), e.getX(), e.getY());
        }
        else
          super.handlePopupTrigger(e);
      }
      else
        System.err.println("handlePopupTrigger source: " + e.getSource());
    }
  } // end of handlePopupTrigger


  
  /**
   * Registers the shared handler on the six items of this class after the base items; each getter
   * creates its item if needed.
   */
  protected void initMenuEventHandling() {
    super.initMenuEventHandling();
    getJTopoColumnPropertiesMenuItem().addActionListener(eventHandler);
    getJShowFaceMapMenuItem().addActionListener(eventHandler);
    getJShowLinkMapMenuItem().addActionListener(eventHandler);
    getJErrorMenuItem().addActionListener(eventHandler);
    getJStoreJavaMenuItem().addActionListener(eventHandler);
    getJDropJavaMenuItem().addActionListener(eventHandler);
  }

  
  
  /** Initializes the db viewer applet.
   */
  public void init() {
    // Same loading as in the two-argument constructor; an unreadable properties file is ignored.
    try {
      java.net.URL url = getCompleteURL("spatialdbviewer4oracle.properties");
      props.load(url.openStream());
    }
    catch (Exception e) { }

    // The catalog and this class's event handler are set before super.init, so both exist while
    // the base initialization runs. The connection dialog and presenter are created after it.
    tables = new TableCatalog();
    if (eventHandler == null)
      eventHandler = new EventHandler();
      
    super.init();
    connDialog = new ConnectionDialog4Oracle(null, rsc);
    connDialog.initTextFields(props.getProperty("DB_HOST"),
                              props.getProperty("DB_SERVICE"),
                              props.getProperty("DB_USER"),
                              props.getProperty("DB_PORT"));
    attrValue = new AttributePresentation();
    // readScriptFileChooser must already exist at this point, so this step has to follow
    // super.init.
    readScriptFileChooser.setFileFilter(new StandardFileFilter(new String[] { "sql", "java" },
                                                               rsc.getString("PROG_FILES")));
  }
  
  
  /** Performs a database query.
   * @param query the search string
   */
  public void performQuery(String query) {
    // Clears the status first; null or empty input only shows NO_QUERY.
    appl.showStatus("");
    if (query != null && query.length()>=1) {
      try {
        query = query.trim();
        int index = query.indexOf('\n');
        while (index >= 0) {
          // Each line is trimmed and rejoined with LF ('§') as a line marker, so statement ends can
          // be found as "§/§" (a line holding only "/") and ";§" (a semicolon ending a line). For
          // example, "BEGIN x; END;\n/\nSELECT 1 FROM dual;" becomes "BEGIN x; END;§/§SELECT 1
          // FROM dual;§".
          query = trim(query.substring(0, index)) + LF + query.substring(index+1);
          index = query.indexOf('\n');
        }
        // Guarantees a trailing marker, so a final statement ending in ';' or a final '/' line is
        // found by the searches below.
        if (!query.endsWith(LF + ""))
          query += LF;

        Vector<String> queries = new Vector<String>();
        query = removeLeadingComments(query);
        // Blocks ended by a line holding only '/' are cut first, turned back into
        // newline-separated text and stored without the '/'. Skipping index+3 drops the marker,
        // the '/' and the next marker. Because this pass runs first, a PL/SQL block whose inner
        // lines end in ';' stays whole when '/' ends it.
        index = query.indexOf(LF + "/" + LF);
        while (index >= 0) {
          String singleQuery = query.substring(0, index).replace(LF, '\n').trim();
          queries.add(singleQuery);
          query = query.substring(index + 3);
          query = removeLeadingComments(query);
          index = query.indexOf(LF + "/" + LF);
        }
        
        // Whatever follows the last '/' block is split at semicolons ending a line, and the
        // semicolon itself is dropped (index+2). For example, "SELECT 1 FROM dual;§DELETE FROM
        // t;§" yields "SELECT 1 FROM dual" and "DELETE FROM t".
        index = query.indexOf(";" + LF);
        while (index >= 0) {
          String singleQuery = query.substring(0, index).replace(LF, '\n').trim();
          queries.add(singleQuery);
          query = query.substring(index+2);
          query = removeLeadingComments(query);
          index = query.indexOf(";" + LF);
        }
        
        // Text that doesn't end in ';' or '/' becomes the last statement.
        if (query.length() > 0)
          queries.add(query.replace(LF, '\n').trim());

        java.util.Iterator<String> iterator = queries.iterator();
        boolean ok;
        
        // Statements run in order, and the loop stops at the first one that reports failure.
        // Statements already executed are not undone here.
        while (iterator.hasNext()) {
          String q = iterator.next();
          ok = performSingleQuery(q);
          if (!ok)
            break;
        }
      }
      catch (java.sql.SQLException ex) {
        System.err.println(ex.getClass().getName() + ": " + ex);
        javax.swing.JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), rsc.getString("DB_ERROR"),
                                                  javax.swing.JOptionPane.WARNING_MESSAGE);
      }
      catch (java.io.IOException ex) {
        javax.swing.JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), rsc.getString("DB_ERROR"),
                                                  javax.swing.JOptionPane.WARNING_MESSAGE);
      }
    }
    else
      appl.showStatus(rsc.getString("NO_QUERY"));
  } // end of performQuery


  
  /**
   * Returns false after logging and showing the error when the statement fails, and true
   * otherwise, including for null or empty input.
   */
  protected boolean performSingleQuery(String query) throws java.sql.SQLException, java.io.IOException {
    java.sql.Statement stmt = null;
    String command = null, command2 = null, tableName = null;
    
    if (query != null && query.length()>=1) {
      try {
        // Parse the next command following the whitespaces
        java.io.StreamTokenizer tokenizer = new java.io.StreamTokenizer(new java.io.StringReader(query));
        // By default StreamTokenizer ends a word at '_', so this keeps names such as ROAD_NET as
        // one token. sval is null when the first token is a number or a symbol.
        tokenizer.wordChars('_', '_'); // table names like ROAD_NET
        tokenizer.nextToken();
               
        command = tokenizer.sval;

        if (command != null)
          command = command.toUpperCase();
              
        dbConn.clearWarnings();
        // A SELECT uses a scroll-insensitive, read-only spatial statement and logs itself before
        // returning, so stmt stays null for this path.
        if (command.equals("SELECT")) {
          SpatialStatement sstmt = dbConn.createSpatialStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                 java.sql.ResultSet.CONCUR_READ_ONLY);
          SpatialResultSet result = sstmt.executeSpatialQuery(query);
          int n = showRecordsOfQuery(result, query);
          appl.showStatus(n + " " + rsc.getString("ROWS_SELECTED"));
          appl.appendToLog(query + "\n\n");
          return true;
        }
                            
        stmt = dbConn.createStatement();
        if (command.equals("INSERT")) {
          int n = stmt.executeUpdate(query);
          appl.showStatus(n + " " + rsc.getString("ROWS_INSERTED"));
          if (n > 0) {
            // The table name is the third token for INSERT INTO t and DELETE FROM t, and the
            // second for UPDATE t. For example, "DELETE FROM ROAD_NET WHERE ..." skips FROM and
            // yields ROAD_NET. Records and map are refreshed only when rows changed.
            tokenizer.nextToken();
            tokenizer.nextToken();
            tableName = tokenizer.sval;
            updateCurrentRecordsAndMap(tableName);
          }
        }
        else if (command.equals("UPDATE")) {
          int n = stmt.executeUpdate(query);
          appl.showStatus(n + " " + rsc.getString("ROWS_UPDATED"));
          if (n > 0) {
            tokenizer.nextToken();
            tableName = tokenizer.sval;
            updateCurrentRecordsAndMap(tableName);
          }
        }
        else if (command.equals("DELETE")) {
          int n = stmt.executeUpdate(query);
          appl.showStatus(n + " " + rsc.getString("ROWS_DELETED"));
          if (n > 0) {
            tokenizer.nextToken();
            tokenizer.nextToken();
            tableName = tokenizer.sval;
            updateCurrentRecordsAndMap(tableName);
          }
        }
        else if (command.equals("COMMIT")) {
          // After a commit, auto-commit is set back to the check box state, in the same way as
          // after a rollback.
          dbConn.commit();
          appl.showStatus(rsc.getString("COMMITED"));
          dbConn.setAutoCommit(getJAutoCommitMenuItem().isSelected());
        }
        else if (command.equals("ROLLBACK")) {
          // ROLLBACK TO savepoint runs as SQL, while a plain ROLLBACK uses the connection method.
          // Either way, all shown records and the map are reloaded.
          tokenizer.nextToken();
          command2 = tokenizer.sval;
          if (command2 != null && command2.toUpperCase().equals("TO")) {
            stmt.executeUpdate(query);
            appl.showStatus("Savepoint-" + rsc.getString("ROLLEDBACK"));
          }
          else {
            dbConn.rollback();
            appl.showStatus(rsc.getString("ROLLEDBACK"));
          }
          updateCurrentRecordsAndMap();
          dbConn.setAutoCommit(getJAutoCommitMenuItem().isSelected());
        }
        else {  // other statements
          // Escape processing is turned off for Java source, so JDBC escape syntax in braces
          // within the Java text is not rewritten by the driver.
          if (query.contains("JAVA SOURCE"))
            stmt.setEscapeProcessing(false);
          // Only the first occurrence, matched case-insensitively, is replaced; for example,
          // "execute p(1)" runs as "CALL p(1)".
          if (command.equals("EXECUTE"))
            query = query.replaceFirst("(?i)EXECUTE", "CALL");
            
          tokenizer.nextToken();
          command2 = tokenizer.sval;
          // Any statement whose second word is TABLE or VIEW, such as CREATE TABLE or DROP VIEW,
          // resets the catalog so the tree picks up the change.
          boolean tableModified = false;
          if (command2 != null) {
            command2 = command2.toUpperCase();
            tableModified = (command2.equals("TABLE") || command2.equals("VIEW"));
          }
    
          stmt.execute(query);
          appl.showStatus(rsc.getString("OP_DONE"));

          if (tableModified) {
            tables.reset();
          }
        }                            
      }
      catch (java.lang.Exception ex) {
        System.err.println(rsc.getString("DB_ERROR") + ": " + ex);
        String text = ex.getLocalizedMessage();
        appl.appendToLog(query +"\n" + text + "\n");
        javax.swing.JOptionPane.showMessageDialog(this, text, rsc.getString("DB_ERROR"),
                                                  javax.swing.JOptionPane.WARNING_MESSAGE);
        if (stmt != null)
          stmt.close();
        return false;
      }
      // SELECT has returned earlier, so stmt is non-null here.
      appl.appendToLog(query + "\n\n");
      stmt.close();
      
      // CREATE and DROP can compile or remove stored code, so the error count from User_Errors is
      // refreshed afterwards.
      if (command.equals("CREATE") || command.equals("DROP"))
        showErrorNum();
    }
    return true;
  } // end of performSingleQuery
  

  
  /** Enables or disables those menu items, which depend on connection to a spatial database.
   * @param on boolean
   */
  public void setDbMenuItemsEnabled(boolean on) {
    // The three items of this class follow the connection state together with the base items.
    super.setDbMenuItemsEnabled(on);
    getJErrorMenuItem().setEnabled(on);
    getJDropJavaMenuItem().setEnabled(on);
    getJStoreJavaMenuItem().setEnabled(on);
  }

  
  
  /**
   * Shows the source of the named object type from All_Source; SQL errors appear in a warning
   * dialog.
   */
  public void showBaseType(String typeName) {
    try {
      showSourceCode(typeName, "TYPE");
    }
    catch (SQLException ex) {
      javax.swing.JOptionPane.showMessageDialog(this, "" + ex, rsc.getString("DB_ERROR"),
                                                javax.swing.JOptionPane.WARNING_MESSAGE);
    }
  }

  
  
  /**
   * Counts the current user's compilation errors and shows the count in the label, or clears the
   * label when there are none. Failures are only printed.
   */
  public void showErrorNum() {
    try {
      Statement stmt = dbConn.createStatement();
      ResultSet res = stmt.executeQuery("SELECT count(*) FROM User_Errors");
      res.next();
      int errorNum = res.getInt(1);
      res.close();
      stmt.close();
      if (errorNum == 0)
        getJErrorLabel().setText("");
      else
        getJErrorLabel().setText(rsc.getString("ERROR_NUM") + ": " + errorNum);
    }
    catch (java.lang.Exception ex) {
      ex.printStackTrace();
    }
  }
  
  
  
  public void showRasterProperties(ColumnDescription col) {
    try {
      // The alias gr gives the attribute path to the column's metadata, which getClobVal returns
      // as a CLOB. Only the first row is read, and nothing is shown when the table is empty.
      String query = "SELECT gr." + col.getName() + ".metadata.getClobVal() FROM " + col.getTable().getName() + " gr";
      java.sql.Statement stmt = dbConn.createStatement();
      ResultSet res = stmt.executeQuery(query);
      if (!res.next()) {
        stmt.close();
        return;
      }

      Clob clob = res.getClob(1);
      // At most 100000 characters from the start of the CLOB are shown.
      String text = clob.getSubString(1, 100000);
      stmt.close();
      TextFrame textFrame = new TextFrame(rsc.getString("METADATA"), text);
      textFrame.setSize(600, 400);
      textFrame.setLocationRelativeTo(this);
      textFrame.setVisible(true);
    }
    catch (java.lang.Exception ex) {
      javax.swing.JOptionPane.showMessageDialog(this, "" + ex, rsc.getString("DB_ERROR"),
                                                javax.swing.JOptionPane.WARNING_MESSAGE);
    }
  }
  
  

  /**
   * Concatenates the object's source lines in line order, appending a newline after each line only
   * for JAVA SOURCE; other types are joined as stored.
   */
  protected void showSourceCode(String name, String type) throws java.sql.SQLException {
    Statement stmt = dbConn.createStatement();
    ResultSet res = stmt.executeQuery("SELECT text FROM All_Source WHERE name = '" + name +
                                      "' AND type = '" + type + "' ORDER BY line");
    String source = "";
    while (res.next()) {
      source += res.getString(1);
      if (type.equals("JAVA SOURCE"))
        source += "\n";
    }
    res.close();
    stmt.close();

    TextFrame textFrame = new TextFrame(name + " : " + type, source);
    textFrame.setSize(600, 400);
    textFrame.setLocationRelativeTo(this);
    textFrame.setVisible(true);
  }
  

  public void showSourceCode() {
    try {
      Statement stmt = dbConn.createStatement();
      ResultSet res = stmt.executeQuery("SELECT name,type FROM User_Source WHERE line = 1 ORDER BY name,type");
      Vector<String> procs = new Vector<String>();
    
      while (res.next()) {
        String text = res.getString(1) + " : " + res.getString(2);
        procs.add(text);
      } // end of while
      res.close();
      stmt.close();
    
      if (procs.isEmpty()) {
        javax.swing.JOptionPane.showMessageDialog(this, rsc.getString("NO_SOURCECODE"), rsc.getString("INFO"),
                                                  javax.swing.JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      final Object[] procArray = procs.toArray();
    
      Object selectedValue =
        javax.swing.JOptionPane.showInputDialog(this, "", rsc.getString("SELECT"),
                                                javax.swing.JOptionPane.INFORMATION_MESSAGE, null, procArray, procArray[0]);

      // Cancelling the selection dialog returns null and shows nothing.
      if (selectedValue == null)
        return;
    
      String name = (String)selectedValue;
      int pos = name.indexOf(" : ");
      String type = name.substring(pos+3);
      name = name.substring(0, pos);
      showSourceCode(name, type);
    }
    catch (java.sql.SQLException ex) {
      ex.printStackTrace();
      javax.swing.JOptionPane.showMessageDialog(this, "" + ex, rsc.getString("DB_ERROR"),
                                                javax.swing.JOptionPane.WARNING_MESSAGE);
    }
  }
  
  
  
  /**
   * Lets the user pick one compilation error, then shows the object's source with the faulty line
   * selected in one frame and the message in a second frame. Both frames are kept in fields and
   * reused on later calls. When no errors remain, both frames are hidden.
   */
  public void showSourceCodeErrors() {
    try {
      Statement stmt = dbConn.createStatement();
      ResultSet res = stmt.executeQuery("SELECT name,type,sequence FROM User_Errors ORDER BY name,type,sequence");
      Vector<String> errors = new Vector<String>();
    
      while (res.next()) {
        String text = res.getString(1) + " : " + res.getString(2) + " : " + res.getString(3);
        errors.add(text);
      } // end of while
      res.close();

      if (errors.isEmpty()) {
        if (errorFrame != null)
          errorFrame.setVisible(false);
        if (errorSourceFrame != null)
          errorSourceFrame.setVisible(false);

        javax.swing.JOptionPane.showMessageDialog(this, rsc.getString("NO_ERRORS"), rsc.getString("INFO"),
                                                  javax.swing.JOptionPane.INFORMATION_MESSAGE);
        stmt.close();
        return;
      }
      final Object[] errorArray = errors.toArray();
    
      Object selectedValue =
        javax.swing.JOptionPane.showInputDialog(this, "", rsc.getString("SELECT"),
                                                javax.swing.JOptionPane.INFORMATION_MESSAGE, null, errorArray, errorArray[0]);

      if (selectedValue == null) {
        stmt.close();
        return;
      }

      // split the selected entry into name, type and sequence
      String name = (String)selectedValue;
      // For example, "P1 : PROCEDURE : 2" gives name P1, type PROCEDURE and sequence 2.
      int pos1 = name.indexOf(" : ");
      int pos2 = name.indexOf(" : ", pos1+3);
      String type = name.substring(pos1+3, pos2);
      String seq = name.substring(pos2+3);
      name = name.substring(0, pos1);

      // The same statement is reused, so the first result set is finished before each new query
      // replaces it.
      res = stmt.executeQuery("SELECT line,position,text FROM User_Errors WHERE name = '" + name +
                              "' AND type = '" + type + "' AND sequence = " + seq);
      res.next();
      int line = res.getInt(1);
      int col = res.getInt(2);
      String text = res.getString(3);
      res.close();
    
      res = stmt.executeQuery("SELECT text FROM User_Source WHERE name = '" + name +
                              "' AND type = '" + type + "' ORDER BY line");
      String source = "";
      while (res.next()) {
        source += res.getString(1);
        if (type.equals("JAVA SOURCE"))
          source += "\n";
      }
      // A final newline gives every line, the last one included, a closing '\n' for the search
      // below.
      source += '\n';

      res.close();

      // locate the erroneous line in the source text
      pos1 = 0;
      pos2 = source.indexOf('\n');
      for (int i=1; i<line; i++) {
        pos1 = pos2;
        pos2 = source.indexOf('\n', pos2+1);
      }

      if (errorSourceFrame == null) {
        errorSourceFrame = new TextFrame(name + " : " + type, source);
        errorSourceFrame.setSize(600, 400);
        errorSourceFrame.setLocationRelativeTo(this);
      }
      else {
        errorSourceFrame.getInputTextArea().setText(source);
      }
        
      // On creation, the message frame is placed 2 pixels below the source frame. On later calls
      // it keeps its position and only gets new text.
      if (errorFrame == null) {
        errorFrame = new TextFrame(rsc.getString("ERROR"),
                                   rsc.getString("LINE") + " " + line + " POS." + col + ":\n" + text);
        errorFrame.setSize(600, 200);
        errorFrame.setLocation(errorSourceFrame.getX(),
                               errorSourceFrame.getY() + errorSourceFrame.getHeight() + 2);
      }
      else {
        errorFrame.getInputTextArea().setText(rsc.getString("LINE") + " " + line + " POS." + col + ":\n" + text);
      }
      errorSourceFrame.getInputTextArea().select(pos1+1, pos2);
      errorSourceFrame.setDependentFrame(errorFrame);
      errorSourceFrame.setVisible(true);        
      stmt.close();
    }
    catch (java.sql.SQLException ex) {
      ex.printStackTrace();
      javax.swing.JOptionPane.showMessageDialog(this, "" + ex, rsc.getString("DB_ERROR"),
                                      javax.swing.JOptionPane.WARNING_MESSAGE);
    }
  }
  

  
  
  /**
   * Joins the index info and metadata views on the index name and shows the first row for this
   * column in a tuple frame. Nothing is shown when the column has no spatial index.
   */
  public void showSpatialIndexProperties(SpatialColumnDescription col) {
    try {
      String query = "SELECT i.*, m.* FROM USER_SDO_INDEX_INFO i INNER JOIN USER_SDO_INDEX_METADATA m " +
                     "ON i.INDEX_NAME = m.SDO_INDEX_NAME " +
                     "WHERE i.TABLE_NAME = '" + col.getTable().getName() + "' AND i.COLUMN_NAME = '" + col.getName() + "'";
      java.sql.Statement stmt = dbConn.createStatement();
      ResultSet res = stmt.executeQuery(query);
      if (!res.next()) {
        stmt.close();
        return;
      }
      TableDescription desc = createTableDescription(res, rsc.getString("METADATA"));
      TupleFrame frame = new TupleFrame(desc, appl.getAsComponent(), dbConn);
      frame.showTuple(res);
      stmt.close();
    }
    catch (java.lang.Exception ex) {
      javax.swing.JOptionPane.showMessageDialog(this, "" + ex, rsc.getString("DB_ERROR"),
                                                javax.swing.JOptionPane.WARNING_MESSAGE);
    }
  }
    
    
  
  /**
   * For a selected topology column, selects every row plus the column's geometry from
   * get_geometry() as GET_GEOM. The query runs through performSingleQuery and is displayed like a
   * typed SELECT.
   */
  protected void showTopoFaceMap() {
    try {
      Object[] selected = getSelectedItems();
      if (selected == null || selected.length == 0)
        return;
      ColumnDescription col = (ColumnDescription)selected[0];
      if (!col.isTopo())
        return;

      String query = "SELECT g.*, g." + col.getName() + ".get_geometry() AS GET_GEOM FROM " + col.getTable().getName() +
                     " g";

      performSingleQuery(query);
    }
    catch (java.lang.Exception ex) {
      javax.swing.JOptionPane.showMessageDialog(this, "" + ex, rsc.getString("DB_ERROR"),
                                                javax.swing.JOptionPane.WARNING_MESSAGE);
    }
  } // end of showTopoFaceMap


  
  /**
   * Looks up the column's topology name, then selects every edge and node from the tables named
   * after it, each with a type label and id, ordered by type and then id. For example, topology
   * CITY gives CITY_EDGE$ and CITY_NODE$.
   */
  protected void showTopoLinkMap() {
    try {
      Object[] selected = getSelectedItems();
      if (selected == null || selected.length == 0)
        return;
      ColumnDescription col = (ColumnDescription)selected[0];
      if (!col.isTopo())
        return;
      
      String query = "SELECT topology FROM USER_SDO_TOPO_METADATA WHERE TABLE_NAME = '" + col.getTable().getName()
                     + "' AND COLUMN_NAME = '" + col.getName() + "'";
      java.sql.Statement stmt = dbConn.createStatement();
      ResultSet res = stmt.executeQuery(query);
      if (!res.next()) {
        stmt.close();
        return;
      }

      String topoName = res.getString("topology");
      stmt.close();
      query = "SELECT 'EDGE' AS type, edge_id AS id, geometry FROM " + topoName +
              "_EDGE$ UNION ALL SELECT 'NODE' AS type, node_id AS id, geometry FROM " + topoName +
              "_NODE$ ORDER BY type, id";
      performSingleQuery(query);
    }
    catch (java.lang.Exception ex) {
      javax.swing.JOptionPane.showMessageDialog(this, "" + ex, rsc.getString("DB_ERROR"),
                                                javax.swing.JOptionPane.WARNING_MESSAGE);
    }
  }
    

  
  /**
   * Shows the first row of the column's topology metadata in a tuple frame; nothing is shown when
   * there is none.
   */
  public void showTopoProperties(ColumnDescription col) {
    try {
      String query = "SELECT * FROM USER_SDO_TOPO_METADATA WHERE TABLE_NAME = '" + col.getTable().getName() +
                     "' AND COLUMN_NAME = '" + col.getName() + "'";
      java.sql.Statement stmt = dbConn.createStatement();
      ResultSet res = stmt.executeQuery(query);
      if (!res.next()) {
        stmt.close();
        return;
      }
      dbutil.oracle.TableDescription desc = new dbutil.oracle.TableDescription(res, rsc.getString("METADATA"));
      TupleFrame frame = new TupleFrame(desc, appl.getAsComponent(), dbConn);
      frame.showTuple(res);
      stmt.close();
    }
    catch (java.lang.Exception ex) {
      javax.swing.JOptionPane.showMessageDialog(this, "" + ex, rsc.getString("DB_ERROR"),
                                                javax.swing.JOptionPane.WARNING_MESSAGE);
    }
  }



  /**
   * Wraps the whole editor text as Java source under the entered name, quoted so the name keeps
   * its case. The text contains JAVA SOURCE, so performSingleQuery turns off escape processing,
   * and as a CREATE it refreshes the error count afterwards.
   */
  protected void storeJavaCode() {
    try {
      String schemaName =
        javax.swing.JOptionPane.showInputDialog(this, "Java Schema Name:");
      if (schemaName == null)
        return;

      String query = "CREATE OR REPLACE AND RESOLVE JAVA SOURCE NAMED \"" + schemaName
        + "\" AS \n" + getJInputTextArea().getText();
        
      performSingleQuery(query);
    }
    catch (java.lang.Exception ex) {
      javax.swing.JOptionPane.showMessageDialog(this, "" + ex, rsc.getString("DB_ERROR"),
                                                javax.swing.JOptionPane.WARNING_MESSAGE);
    }
  }



  /**
   * As a DROP statement, this also refreshes the error count; cancelling the name dialog does
   * nothing.
   */
  protected void dropJavaCode() {
    try {
      String schemaName =
        javax.swing.JOptionPane.showInputDialog(this, "Java Schema Name:");
      if (schemaName == null)
        return;

      String query = "DROP JAVA SOURCE \"" + schemaName + "\"";
        
      performSingleQuery(query);
    }
    catch (java.lang.Exception ex) {
      javax.swing.JOptionPane.showMessageDialog(this, "" + ex, rsc.getString("DB_ERROR"),
                                                javax.swing.JOptionPane.WARNING_MESSAGE);
    }
  }


  

  /**
   * Labels the viewer with the user and database from the connection dialog, for example "Oracle:
   * U@DB".
   */
  public String toString() {
    return "Oracle: " + connDialog.getUserName() + "@" + connDialog.getDatabase();
  }


  public String getCurrentSchema() throws SQLException {
    return dbConn.getSchema();
  }

  
  /**
   * Switches the connection's schema and records the name in the catalog, so both refer to the
   * same schema; the catalog is not reread here.
   */
  public void setCurrentSchema(String name) throws SQLException {
    dbConn.setSchema(name);
    tables.setSchemaName(name);
  }
  

}
