package dbviewer;

import dbutil.AbstractColumnDescription;
import dbutil.ColumnDescription;
import dbutil.SpatialColumnDescription;
import dbutil.TableDescription;
import dbutil.postgresql.AttributePresentation;
import dbutil.postgresql.ConnectionDialog4PostgreSql;
import dbutil.postgresql.TableCatalog;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import spatialsql.SpatialDriverManager;
import spatialsql.SpatialResultSet;
import spatialsql.SpatialStatement;

/**
 * This class implements a simple viewer for spatial databases. It is realized
 * as a Swing JApplet, that can be run inside of a web page. PostgreSQL version.
 *
 */
public class SpatialDbViewer4PostgreSql
    extends AbstractSpatialDbViewer
{
    protected JPopupMenu			rasterColumnPopupMenu = null;
    protected JMenuItem			rasterColumnPropertiesMenuItem = null;

    /**
     * Nullary constructor as required for running as an applet
     */
    public SpatialDbViewer4PostgreSql() {
        super();
    }

    /**
     * Create a configured instance of this applet sharing the application
     * environment
     * @param appl the application providing the environment for this applet
     * @param rsc the resource bundle containing the translations
     */
    public SpatialDbViewer4PostgreSql(ViewerApplication appl,
				      ResourceBundle rsc) {
	super();
	this.appl = appl;
	this.rsc = rsc;
        try {
            URL url =
                getCompleteURL("spatialdbviewer4postgresql.properties");
            props.load(url.openStream());
        }
        catch(Exception e) {}
	tables = new TableCatalog();
	connDialog = new ConnectionDialog4PostgreSql(null, rsc);
	connDialog.initTextFields(props.getProperty("DB_HOST"),
				  props.getProperty("DB_SERVICE"),
				  props.getProperty("DB_USER"),
                                  props.getProperty("DB_PORT"));
	attrValue = new AttributePresentation();
    }

    /**
     * Stand alone usage
     * @param args command line parameters (optional locale as first one)
     */
    public static void main(String args[]) {
	final AbstractSpatialDbViewer applet =
	    new SpatialDbViewer4PostgreSql();
	applet.init();
	if (args != null && args.length >= 1) {
	    applet.loc = new Locale(args[0]);
	}
	JFrame frame = new JFrame("Spatial Database Viewer for PostgreSQL");
	frame.getContentPane().add("Center", applet);
	frame.setLocation(100, 100);
	// The extra 20 and 60 pixels leave room for the frame border and title bar around the applet.
	frame.setSize(applet.getWidth() + 20, applet.getHeight() + 60);
	frame.addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    // The applet is stopped before the JVM exits.
		    applet.stop();
		    System.exit(0);
		}
	    });
	frame.setVisible(true);
	applet.start();
    }

    protected JPopupMenu getJDbPopupMenu() {
	if(dbPopupMenu == null) {
	    dbPopupMenu = new JPopupMenu();
	    dbPopupMenu.setName("JDbPopupMenu");
	    dbPopupMenu.add(getJRefreshMenuItem());
	    dbPopupMenu.add(new JSeparator());
	    dbPopupMenu.add(getJChangeSchemaMenuItem());
	}
	return dbPopupMenu;
    }

    /**
     * Returns the popup menu for a raster column.
     */
    protected JPopupMenu getJRasterColumnPopupMenu() {
	if(rasterColumnPopupMenu == null) {
	    rasterColumnPopupMenu = new JPopupMenu();
	    rasterColumnPopupMenu.setName("JRasterColumnPopupMenu");
	    rasterColumnPopupMenu.add(getJRasterColumnPropertiesMenuItem());
	}
	return rasterColumnPopupMenu;
    }

    /**
     * Returns the menu item showing the raster column properties.
     */
    protected JMenuItem getJRasterColumnPropertiesMenuItem() {
	if(rasterColumnPropertiesMenuItem == null) {
	    rasterColumnPropertiesMenuItem = new JMenuItem();
	    rasterColumnPropertiesMenuItem.
                setName("JColumnRasterPropertiesMenuItem");
	    rasterColumnPropertiesMenuItem.setText(rsc.getString("SHOW_PROPS"));
	}
	return rasterColumnPropertiesMenuItem;
    }

    /**
     * Registers this object as the listener for the components.
     */
    protected void initMenuEventHandling() {
	super.initMenuEventHandling();
	getJRasterColumnPropertiesMenuItem().addActionListener(eventHandler);
    }

    /**
     * Determines whether a popup menu is triggered and which one
     * has to be displayed.
     */
    public void handlePopupTrigger(MouseEvent e) {
	if (e.isPopupTrigger()) {
	    if (e.getSource() == getJTableOverviewTree()) {
		Object selectedItems[] = getSelectedItems();
		if (selectedItems == null) {
		    return;
		}
		// Only the first selected item decides the menu. Columns that are neither spatial nor
		// raster get no menu.
		if (selectedItems[0] instanceof AbstractColumnDescription) {
		    ColumnDescription col =
			(ColumnDescription)selectedItems[0];
		    if (col.isSpatial()) {
			getJSpatialColumnPopupMenu().show(e.getComponent(),
							  e.getX(), e.getY());
		    }
                    else if (col.isRaster()) {
			getJRasterColumnPopupMenu().show(e.getComponent(),
                                                         e.getX(), e.getY());
		    }
		}
                else {
                    super.handlePopupTrigger(e);
                }
	    }
	    else {
                // Popup triggers from other components are only logged.
                System.err.println("handlePopupTrigger source: "
                                   + e.getSource());
	    }
	}
    }

    /**
     * This class is responsible for handling the different kinds of mouse
     * and action events occuring in the GUI.
     */
    protected class EventHandler extends AbstractSpatialDbViewer.EventHandler
    {
	protected EventHandler() {
	    super();
	}

	/**
	 * Invoked when an action occurs.
	 */
	public void actionPerformed(ActionEvent e) {
	    // The raster properties item is handled here. Every other source goes to the base handler.
	    if (e.getSource() == getJRasterColumnPropertiesMenuItem()) {
                showColumnProperties();
            }
            else {
                super.actionPerformed(e);
            }
	}
    }

    /**
     * Connects to the database. This method opens a dialog to acquire the
     * connection parameters.
     *
     * @return the result of the connection attempt
     */
    public boolean connect() {
	try {
            connDialog.setLocationRelativeTo(this);
	    connDialog.setVisible(true);
	    // A null connect string means the dialog was cancelled, and no connection is attempted.
	    if (connDialog.getConnectString() != null) {
                dbConn = SpatialDriverManager.getConnection(
					connDialog.getConnectString(),
					connDialog.getUserName(),
					connDialog.getPassword());
		dbConn.setAutoCommit(false);
		getJAutoCommitMenuItem().setSelected(true);
		// the box may be selected from an earlier connection already, so it fires no change
		dbConn.setAutoCommit(true);
		getJConnectMenuItem().setEnabled(false);
		getJDisconnectMenuItem().setEnabled(true);
		appl.showStatus(rsc.getString("DB_CONNECTED"));
		// The schema name is set before read() so the catalog is filled for the schema the
		// connection actually uses.
		tables.setSchemaName(getCurrentSchema());
		tables.read(dbConn,
			    connDialog.getDatabase(),
			    connDialog.getUserName(),
			    "");
		appl.showStatus(rsc.getString("READY"));
		setDbMenuItemsEnabled(true);
		return true;
	    }
	    else {
		getJDisconnectMenuItem().setEnabled(false);
	    }
	}
	catch (SQLException ex) {
	    JOptionPane.showMessageDialog(this,
                                          ex.getLocalizedMessage(),
					  rsc.getString("DB_ERROR"),
					  JOptionPane.WARNING_MESSAGE);
	}
        catch (ClassFormatError ex) {
	    JOptionPane.showMessageDialog(this,
                                          ex.getLocalizedMessage(),
					  rsc.getString("CLASSFORMAT_ERROR"),
					  JOptionPane.WARNING_MESSAGE);
            // A ClassFormatError ends the whole program, not just this connection attempt.
            System.exit(-1);
        }
	catch (Exception ex) {
	    ex.printStackTrace();
	}
	return false;
    }

    /**
     * Creates a table desriptor for a given result set from a
     * SELECT query.
     */
    public TableDescription createTableDescription(ResultSet query,
						   String name)
	throws SQLException {
	return new dbutil.postgresql.TableDescription(query, name);
    }

    /**
     * Creates a table desriptor by querying the meta table catalog.
     */
    public TableDescription createTableDescription(String tablename)
	throws SQLException {
	return new dbutil.postgresql.TableDescription(dbConn, tablename);
    }

    /**
     * Creates a table desriptor by issuing a simple "SELECT * FROM table".
     * If a window argument is specified (not null), a bounding box overlap
     * condition ("attr && window") is appended.
     */
    public TableDescription createTableDescription(String tablename,
						   String attrName,
						   Rectangle2D window,
						   int srId)
	throws SQLException {
	SpatialStatement stmt = dbConn.createSpatialStatement();
	String queryText = "SELECT * FROM " + tablename;
	if (window != null) {
            double minx = window.getMinX();
            double miny = window.getMinY();
            double maxx = minx + window.getWidth();
            double maxy = miny + window.getHeight();
            // The window becomes a closed ring of five points whose last point repeats the first.
            // For x=0, y=0, width 10 and height 5 this gives POLYGON((0 0,0 5,10 5,10 0,0 0)). The
            // && operator tests only for bounding box overlap.
            queryText += ' ' + "WHERE " + attrName + " && " +
                "GeomFromText('POLYGON((" +
                minx + ' ' + miny + ',' + minx + ' ' + maxy + ',' +
                maxx + ' ' + maxy + ',' + maxx + ' ' + miny + ',' +
                minx + ' ' + miny + "))'," + srId + ");";
	}
	SpatialResultSet res = stmt.executeSpatialQuery(queryText);
	return new dbutil.postgresql.TableDescription(res, tablename);
    }

    /**
     * Returns the definition of the given view.
     */
    public String determineViewDefinition(String viewName)
	throws SQLException {
	Statement stmt = dbConn.createStatement();
	ResultSet result = stmt.executeQuery
	    ("SELECT view_definition FROM information_schema.views " +
	     "WHERE table_name = '" + viewName.replace("'", "''") + "'");
	if (result.next()) {
	    String definition = result.getString(1);
	    stmt.close();
	    return definition;
	}
	stmt.close();
	return null;
    }

    /**
     * Returns the string which is shown by the appletviewer in the
     * status line.
     */
    public String getAppletInfo() {
        return rsc.getString("INFO_POSTGRESQL");
    }

    /**
     * This method is called during the initialization of the applet. It
     * can be used to transfer initial data from the HTML page to the applet.
     */
    public void init() {
        try {
            URL url =
                getCompleteURL("spatialdbviewer4postgresql.properties");
            props.load(url.openStream());
        }
        catch(Exception e) {}
	// These are created before super.init() only if still unset, so instances made earlier are
	// kept. The subclass handler is what routes the raster properties menu item.
	if (tables == null) {
	    tables = new TableCatalog();
	}
	if (eventHandler == null) {
	    eventHandler =
                new SpatialDbViewer4PostgreSql.EventHandler();
	}
	super.init();
	connDialog = new ConnectionDialog4PostgreSql(null, rsc);
	connDialog.initTextFields(props.getProperty("DB_HOST"),
				  props.getProperty("DB_SERVICE"),
				  props.getProperty("DB_USER"),
                                  props.getProperty("DB_PORT"));
	attrValue = new AttributePresentation();
    }

    /**
     * Executes an SQL command or SQL query.
     */
    public void performQuery(String query) {
	appl.showStatus("");
	if (query == null || query.length() < 1) {
	    appl.showStatus(rsc.getString("NO_QUERY"));
	}
        else {
	    try {
 		query = query.trim();
                // Line breaks are replaced by the separator LF ('\247') so that a semicolon at the
                // end of a line can be told apart from one inside a line. Each line is trimmed
                // before joining. For example, "SELECT 1;\nSELECT 2" becomes "SELECT 1;\247SELECT 2".
                int index = query.indexOf('\n');
                while (index >= 0) {
                    query = trim(query.substring(0, index)) +
                        LF + query.substring(index+1);
                    index = query.indexOf('\n');
                }
                // A closing marker makes a semicolon on the last line look like every other line
                // end, so the ";\247" split below also catches it.
                if (!query.endsWith(LF + "")) {
                  query += LF;
                }
                Vector<String> queries = new Vector<String>();
		query = removeLeadingComments(query);

                // PL/pgSQL bodies contain inner semicolons at line ends, so whole blocks up to
                // "plpgsql;" (any case) are cut off first. Only then is the rest split per line.
                index = query.toLowerCase().indexOf("plpgsql;");
                while (index >= 0) {
                    // Statements ended before the body's opening $$ are no part of the block.
                    int semi = query.indexOf(";" + LF);
                    if (semi >= 0 && semi < query.indexOf("$$")) {
                        queries.add(query.substring(0, semi).replace(LF, '\n').trim());
                        query = removeLeadingComments(query.substring(semi+2));
                        index = query.toLowerCase().indexOf("plpgsql;");
                        continue;
                    }
                    // end points at the terminating ';'
                    int end = index + "plpgsql".length();
                    String singleQuery = query.substring(0,end)
                        .replace(LF, '\n')
                        .trim();
                    // A dollar-quoted body is turned into an ordinary quoted literal. Existing
                    // quotes are doubled first, and only then is each $$ replaced by a quote; the
                    // reverse order would double the new quotes too.
                    if (singleQuery.indexOf("$$") >= 0) {
                        singleQuery = singleQuery.replace("'","''");
                        singleQuery = singleQuery.replace("$$","'");
                    }
                    // The cut ended just before the ';', so it is added back here, and end+1 below
                    // skips it in the remaining text.
                    queries.add(singleQuery + ";");
		    query = query.substring(end+1);
		    query = removeLeadingComments(query);
                    index = query.toLowerCase().indexOf("plpgsql;");
		}

		// Only a semicolon directly followed by a line end splits statements. "SELECT 1; SELECT 2"
		// on one line stays a single statement.
		index = query.indexOf(";" + LF);
                while (index >= 0) {
                    String singleQuery =
                        query.substring(0,index).replace(LF, '\n').trim();
                    queries.add(singleQuery);
		    // Skips both the ';' and the line marker.
		    query = query.substring(index+2);
		    query = removeLeadingComments(query);
                    index = query.indexOf(";" + LF);
                }
		// Text after the last line-ending semicolon is run as a final statement.
		if (query.length() > 0) {
                    queries.add(query.replace(LF, '\n').trim());
		}
                for(String q: queries) {
		    // Execution stops at the first failing statement. performSingleQuery has already
		    // rolled back by then.
		    if (!performSingleQuery(q)) break;
		}
	    }
            catch (SQLException ex) {
		System.err.println(ex.getClass().getName()+": "+ex);
		JOptionPane.showMessageDialog(this,
                                              ex.getLocalizedMessage(),
					      rsc.getString("DB_ERROR"),
					      JOptionPane.WARNING_MESSAGE);
	    }
            catch (IOException ex) {
		JOptionPane.showMessageDialog(this,
                                              ex.getLocalizedMessage(),
					      rsc.getString("DB_ERROR"),
					      JOptionPane.WARNING_MESSAGE);
	    }
	}
    }

    /**
     * Executes an SQL command or SQL query.
     */
    protected boolean performSingleQuery(String query)
	throws SQLException, IOException {
	if (query != null && query.length() >= 1) {
	    Statement stmt = null;
	    try {
		// check type of statement
		StreamTokenizer tokenizer =
		    new StreamTokenizer(new StringReader(query));
		tokenizer.wordChars('_', '_'); // table names like road_net
		tokenizer.nextToken();
		String command = tokenizer.sval;
		if (command != null) {
		    command = command.toUpperCase();
		}

		dbConn.clearWarnings();

		if (command.equals("SELECT")) {
		    boolean tableModified = false;
		    // handle addGeometryColumn & dropGeometryColumn
		    String doQuery = query;
		    tokenizer.nextToken();
		    String command2 = tokenizer.sval;
		    if (command2 != null &&
			(command2.toLowerCase().equals("addgeometrycolumn") ||
			 command2.toLowerCase().equals("dropgeometrycolumn")
			 )
			) {
			// A trailing "--" comment is cut off so it cannot comment out the closing parenthesis
			// added next. A comment at position 0 is not removed.
			if (doQuery.indexOf("--") > 0) {
			    doQuery = doQuery.substring(0, doQuery.indexOf("--"));
			}
			// Wrapping the call in a sub-select lets the geometry column functions run through the
			// spatial query path like any SELECT. The alias is needed for a sub-select in FROM.
			doQuery = "SELECT * FROM (" + doQuery + ") pgmq";
			tableModified = true;
		    }
		    // The result set is scrollable and read-only when passed to showRecordsOfQuery.
		    SpatialStatement sstmt =
			dbConn.createSpatialStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
						      ResultSet.CONCUR_READ_ONLY);
		    SpatialResultSet result = sstmt.executeSpatialQuery(doQuery);
		    int n = showRecordsOfQuery(result, query);

		    // inform the user
		    appl.showStatus(n + " " + rsc.getString("ROWS_SELECTED"));
		    appl.appendToLog(query + "\n\n");
		    // Adding or dropping a geometry column changes table structure, so the cached catalog
		    // is discarded.
		    if (tableModified) {
			tables.reset();
		    }
		    return true;
		}
                else {
		    stmt = dbConn.createStatement();
		    if (command.equals("INSERT")) {
			int n = stmt.executeUpdate(query);
			appl.showStatus(n + " " + rsc.getString("ROWS_INSERTED"));
			if (n > 0) {
			    // determine table name
			    tokenizer.nextToken(); // INTO
			    tokenizer.nextToken(); // table name
			    String tableName = tokenizer.sval;
			    updateCurrentRecordsAndMap(tableName);
			}
		    }
		    else if (command.equals("UPDATE")) {
			int n = stmt.executeUpdate(query);
			appl.showStatus(n + " " + rsc.getString("ROWS_UPDATED"));
			if (n > 0) {
			    // determine table name
			    tokenizer.nextToken(); // table name
			    String tableName = tokenizer.sval;
			    updateCurrentRecordsAndMap(tableName);
			}
		    }
		    else if (command.equals("DELETE")) {
			int n = stmt.executeUpdate(query);
			appl.showStatus(n + " " + rsc.getString("ROWS_DELETED"));
			if (n > 0) {
			    // determine table name
			    tokenizer.nextToken(); // FROM
			    tokenizer.nextToken(); // table name
			    String tableName = tokenizer.sval;
			    updateCurrentRecordsAndMap(tableName);
			}
		    }
		    else if (command.equals("COMMIT")) {
			dbConn.commit();
			appl.showStatus(rsc.getString("COMMITED"));
			// restore autocommit option:
			dbConn.setAutoCommit(getJAutoCommitMenuItem().isSelected());
                    }
                    else if (command.equals("ROLLBACK")) {
			dbConn.rollback();
			updateCurrentRecordsAndMap();
			appl.showStatus(rsc.getString("ROLLEDBACK"));
			// restore autocommit option:
			dbConn.setAutoCommit(getJAutoCommitMenuItem().isSelected());
                    }
                    else if (command.equals("BEGIN")) {
			// Autocommit stays off until a later COMMIT or ROLLBACK, so the following statements
			// share one transaction.
			dbConn.setAutoCommit(false);
			appl.showStatus(rsc.getString("BEGIN_TA"));
		    }
		    // all other statements
		    else {
			// Only the leading keyword, in any case, is swapped for SELECT, so literals and
			// quoted names stay as typed.
			if (command.equals("EXECUTE")) {
			    query = query.replaceFirst("(?i)EXECUTE", "SELECT");
			}
			if (command.equals("CALL")) {
			    query = query.replaceFirst("(?i)CALL", "SELECT");
			}
			tokenizer.nextToken();
			String command2 = tokenizer.sval;
			boolean tableModified = false;
			if (command2 != null) {
			    command2 = command2.toUpperCase();
			    // update table catalog when dealing with new tables or views
			    tableModified = command2.equals("TABLE") ||
				command2.equals("VIEW");
			}
                        stmt.execute(query);
			appl.showStatus(rsc.getString("OP_DONE"));
			if (tableModified) {
			    tables.reset();
			}
		    }
		}
	    }
	    catch (Exception ex) {
		System.err.println(rsc.getString("DB_ERROR") + ": " + ex);
		String text = ex.getLocalizedMessage();
		appl.appendToLog(query + "\n" + text + "\n");
		JOptionPane.showMessageDialog(this, text,
					      rsc.getString("DB_ERROR"),
					      JOptionPane.WARNING_MESSAGE);
		// On any failure the statement is closed and the transaction is rolled back. A failing
		// rollback is ignored. Returning false stops the rest of the batch.
		if (stmt != null) {
		    stmt.close();
		}
		try {
		    dbConn.rollback();
		    appl.showStatus(rsc.getString("ROLLEDBACK"));
		}
		catch (Exception ex2) {}
		return false;
	    }
	    appl.appendToLog(query + "\n\n");
	    stmt.close();
	}
	return true;
    }



    /**
     * Displays a base type instance information in a panel.
     */
    public void showBaseType(String typeName) {
	JOptionPane.showMessageDialog(this,
				      typeName,
				      rsc.getString("SHOW_BASETYPE"),
				      JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Returns the name of the database.
     */
    public String toString() {
	return "PostgreSQL: " + connDialog.getUserName() + "@" +
	    connDialog.getDatabase();
    }

    /**
     * Helper class for storing PL/SQL function data. It is required as
     * an argument for the dialog to choose a procedure.
     */
    private class PLSQLFunction
    {
	protected String name;
	protected String specificName;
	protected String type;
	protected String lang;
	protected String datatype;
	protected String source;

	protected PLSQLFunction(ResultSet res)
	    throws SQLException {
	    this.name = res.getString(1);
	    this.specificName = res.getString(2);
	    this.type = res.getString(3);
	    this.lang = res.getString(4);
	    this.datatype = res.getString(5);
	    this.source = res.getString(6);
	}

	public String toString() {
	    return name + " (" + type + "," + lang + ")";
	}
    }

    /**
     * Shows the bodies of PL/SQL functions and procedures.
     * 1. Determine all PL/SQL functions and procedures.
     * 2. Select one of them to be displayed.
     */
    public void showSourceCode() {
	try {
            Statement stmt = dbConn.createStatement();
	    ResultSet res =
                stmt.
                executeQuery("SELECT routine_name,specific_name," +
				 "routine_type,external_language,data_type," +
				 "routine_definition FROM " +
				 "information_schema.routines " +
				 "WHERE routine_schema = current_schema() " +
				 "ORDER BY routine_name,routine_type," +
				 "external_language");
            Vector<PLSQLFunction> procs = new Vector<PLSQLFunction>();
            while (res.next()) {
                procs.add(new PLSQLFunction(res));
            }
            res.close();
            // The empty case must return here, because the selection dialog below uses
            // procArray[0] as its default.
            if (procs.isEmpty()) {
                JOptionPane.
                    showMessageDialog(this,
                                      rsc.getString("NO_SOURCECODE"),
                                      rsc.getString("INFO"),
                                      JOptionPane.INFORMATION_MESSAGE);
	        stmt.close();
                return;
            }

            Object procArray[] = procs.toArray();
	    PLSQLFunction sel = (PLSQLFunction)
		JOptionPane.showInputDialog(this,
                                            "",
                                            rsc.getString("SELECT"),
                                            JOptionPane.INFORMATION_MESSAGE, null,
                                            procArray, procArray[0]);
	    // A null selection means the dialog was cancelled.
	    if (sel == null) {
		stmt.close();
		return;
	    }
	    String params = "";
	    // PostgreSQL allows different parameter list for the same name:
	    res =
                stmt.executeQuery("SELECT parameter_mode, parameter_name, data_type "+
				  "FROM information_schema.parameters "+
				  "WHERE specific_schema = current_schema() AND "+
				  "specific_name = '"+
				  (sel.specificName == null ? null : sel.specificName.replace("'", "''"))+"' "+
				  "ORDER BY ordinal_position");
	    while (res.next()) {
		// The header is written only if at least one parameter exists.
		if (params.length() == 0) {
		    params = "PARAMETER:\n";
		}
		params += "  " + res.getString(1) + " " +
		    res.getString(2) + " " +
		    res.getString(3) + "\n";
	    }
	    res.close();
	    stmt.close();
	    TextFrame textFrame =
		new TextFrame(sel.toString(),
			      params+
                              "RETURNS: " + sel.datatype + "\n" +
			      sel.source);
	    textFrame.setSize(600,400);
	    textFrame.setLocationRelativeTo(this);
	    textFrame.setVisible(true);
	}
        catch (SQLException ex) {
	    ex.printStackTrace();
	    JOptionPane.showMessageDialog(this,
                                          "" + ex,
					  rsc.getString("DB_ERROR"),
					  JOptionPane.WARNING_MESSAGE);
	}
    }

    /**
     * Changes the password of the given user. This is an optional feature
     * that need not implemented by every database vendor.
     */
    public void changePassword(String userName, String newPassword)
	throws SQLException {
	try {
	    Statement stmt = dbConn.createStatement();
	    stmt.execute("ALTER USER " + userName + " WITH PASSWORD '" +
			 (newPassword == null ? null : newPassword.replace("'", "''")) + "'");
	    stmt.close();
	}
        catch (SQLException ex) {
	    JOptionPane.showMessageDialog(this,
                                          "" + ex,
					  rsc.getString("DB_ERROR"),
					  JOptionPane.WARNING_MESSAGE);
	}
    }

    /**
     * Shows properties of a given raster column.
     */
    public void showRasterProperties(ColumnDescription col) {
	try {
            performSingleQuery("SELECT * FROM raster_columns WHERE " +
                               "r_table_name='" + col.getTable().getName().replace("'", "''") +
                               "' AND r_raster_column = '" + col.getName().replace("'", "''") + "'");
	}
        catch (Exception ex) {
	    JOptionPane.showMessageDialog(this,
                                          "" + ex,
					  rsc.getString("DB_ERROR"),
					  JOptionPane.WARNING_MESSAGE);
	}
    }

    /**
     * Shows the spatial indexes of a given column.
     */
    public void showSpatialIndexProperties(SpatialColumnDescription col) {
	try {
	    String text = "Index:\n";
	    Statement stmt = dbConn.createStatement();
	    ResultSet res =
                stmt.
                executeQuery("SELECT indexname,indexdef FROM pg_indexes WHERE " +
			     "schemaname = current_schema() AND " +
			     "tablename ='" +
			     col.getTable().getName().toLowerCase().replace("'", "''") +
			     "' AND indexdef LIKE '% gist (" +
			     col.getName().toLowerCase().replace("'", "''") + ")'");
	    while (res.next()) {
		text += res.getString("indexname") + ": " +
		    res.getString("indexdef") + "\n";
	    }
	    res.close();
	    stmt.close();
	    JOptionPane.showMessageDialog(this,
                                          text,
					  "Index",
					  JOptionPane.INFORMATION_MESSAGE);
	}
	catch (SQLException ex) {
	    ex.printStackTrace();
	    JOptionPane.showMessageDialog(this,
                                          "" + ex,
					  rsc.getString("DB_ERROR"),
					  JOptionPane.WARNING_MESSAGE);
	}
    }

    /**
     * Shows properties of a given topology column.
     */
    public void showTopoProperties(ColumnDescription col) {

    }

    /**
     * Returns the name of the current schema.
     */
    public String getCurrentSchema() throws SQLException {
        Statement stmt = dbConn.createStatement();
        ResultSet res = stmt.executeQuery("SELECT current_schema()");
        String name = null;
        // Null is returned if the query yields no row.
        if (res.next()) {
            name = res.getString(1);
        }
        res.close();
        stmt.close();
        return name;
    }

    /**
     * Sets the current schema.
     */
    public void setCurrentSchema(String name) throws SQLException {
        Statement stmt = dbConn.createStatement();
        // The catalog follows the new schema only after SET SCHEMA succeeded; a failure throws
        // before it.
        stmt.execute("SET SCHEMA '" + (name == null ? null : name.replace("'", "''")) + "'");
        stmt.close();
        tables.setSchemaName(name);
    }
}
