/*
 * Builds the Swing window of a spatial database viewer that runs as an applet: a tree of the table
 * catalog on the left, a grid of table records on the right, and an SQL input area with perform,
 * paste and clear buttons below. Each widget is created lazily by its getJ… getter and cached in a
 * field, so a getter returns the same instance on every call. init() loads the resource bundle,
 * builds the menus and panels, then registers one shared EventHandler that routes each event to a
 * method of this class. Database work goes through the db field and the tables catalog, which this
 * class never assigns; connect() is abstract and left to subclasses. Shown rows live in tabContent
 * and can also be drawn as a map or listed as WKT text, while calls such as show and showStatus go
 * through appl, which is this object by default.
 */
package dbviewer;

import dbutil.AbstractColumnDescription;
import dbutil.ChangePasswordDialog;
import dbutil.ColumnDescription;
import dbutil.ConnectionDialog;
import dbutil.ContentMenuCellRenderer;
import dbutil.SpatialColumnDescription;
import dbutil.SpatialMetadata;
import dbutil.StandardFileFilter;
import dbutil.TableCatalog;
import dbutil.TableContent;
import dbutil.TableDescription;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreePath;

import spatialsql.SpatialResultSet;

public abstract class AbstractViewerApplication extends JApplet implements
		ViewerApplication {
	/**
	 * Target of the status, content-table and show calls; the constructor sets it to this object,
	 * so a subclass override of those methods takes effect wherever appl is used.
	 */
	protected ViewerApplication appl;

	/**
	 * Database wrapper used for queries, metadata and property dialogs; disconnect(db) returns at
	 * once while it is null.
	 */
	protected SpatialDb db;

	/**
	 * Catalog of tables; the overview tree takes whatever value this holds as its model when the
	 * tree is first built. Refresh and schema change call reset on it, and disconnect clears it.
	 */
	protected TableCatalog tables;

	/**
	 * Rows currently shown in the content table; showRecords replaces it with newly loaded
	 * content, and disconnect replaces it with an empty TableContent.
	 */
	protected TableContent tabContent;

	/**
	 * Locale used to load the message bundle; init replaces it when the "loc" parameter is
	 * present.
	 */
	protected Locale loc = Locale.getDefault();

	/**
	 * Message bundle for all widget texts. Every getter that labels a widget reads it, so it must
	 * be loaded before the first widget is built; init does this unless a subclass has already set
	 * it.
	 */
	protected ResourceBundle rsc;

	/**
	 * One listener shared by the menu items, buttons, tree, content-table selection model and
	 * clipboard.
	 */
	protected EventHandler eventHandler;

	/**
	 * Only its user name is read here, by changePassword; this class never creates it.
	 */
	protected ConnectionDialog connDialog;

	protected ChangePasswordDialog changePasswordDialog;

	/**
	 * Text collected by appendToLog; the clear-log item resets it to empty and showLog displays
	 * it.
	 */
	protected String log = "";

	/**
	 * System clipboard; it stays null when init cannot obtain it, and paste and the flavor
	 * listener read it.
	 */
	protected Clipboard clipboard;

	/**
	 * Created in init with a filter for .sql files, then reused by every loadScript call.
	 */
	protected JFileChooser readScriptFileChooser;

	/**
	 * This field and the widget fields below start as null; each is built on the first call of its
	 * getJ… getter and stored here.
	 */
	protected JPanel appletContentPane = null;

	protected JTree tableOverviewTree = null;

	protected JScrollPane tableOverviewScrollPane = null;

	protected JPopupMenu dbPopupMenu = null;

	protected JMenuItem refreshMenuItem = null;

	protected JMenuItem changeSchemaMenuItem = null;

	protected JPopupMenu tablePopupMenu = null;

	protected JMenuItem countRecordsMenuItem = null;

	protected JMenuItem showRecordsMenuItem = null;

	protected JMenuItem showViewMenuItem = null;

	protected JMenuItem showBaseTypeMenuItem = null;

	protected JPopupMenu spatialColumnPopupMenu = null;

	protected JMenuItem spatialColumnPropertiesMenuItem = null;

	protected JMenuItem spatialIndexMenuItem = null;

	protected JLabel tableNameLabel = null;

	protected JTable contentTable = null;

	protected JScrollPane tableContentScrollPane = null;

	protected JLabel inputLabel = null;

	protected JTextArea inputTextArea = null;

	protected JButton performButton = null;

	protected JButton pasteButton = null;

	protected JButton clearButton = null;

	protected JLabel errorLabel = null;

	protected JLabel statusLabel = null;

	protected JMenuBar menuBar = null;

	protected JMenu systemMenu = null;

	protected JMenuItem connectMenuItem = null;

	protected JMenuItem disconnectMenuItem = null;

	protected JMenuItem changePasswordMenuItem = null;

	protected JCheckBoxMenuItem autoCommitMenuItem = null;

	protected JMenuItem showLogMenuItem = null;

	protected JMenuItem clearLogMenuItem = null;

	protected JCheckBoxMenuItem autoMapMenuItem = null;

	protected JCheckBoxMenuItem wktMenuItem = null;

	protected JMenu programMenu = null;

	protected JMenuItem loadScriptMenuItem = null;

	protected JMenuItem sourceMenuItem = null;

	protected JMenu viewMenu = null;

	protected JMenuItem largerFontMenuItem = null;

	protected JMenuItem smallerFontMenuItem = null;

	protected JMenu helpMenu = null;

	protected JMenuItem infoMenuItem = null;

	protected TextFrame errorFrame = null;

	protected TextFrame errorSourceFrame = null;

	/**
	 * Dispatches every event of the window. Action events are matched by identity against the
	 * cached widgets, so the getters must return the instances the handler was registered on.
	 * Mouse presses and releases open context menus, item changes toggle auto-commit, row
	 * selection opens a record, and clipboard changes enable or disable the paste button.
	 */
	protected class EventHandler implements ActionListener, ItemListener,
			MouseListener, ListSelectionListener, FlavorListener {

		// /////////////////// ActionListener //////////////////////////////////////
		@Override
		public void actionPerformed(ActionEvent e) {
			// Each branch compares the source with one cached widget and calls the matching
			// method; a source that matches no branch is ignored.
			if (e.getSource() == getJCountRecordsMenuItem())
				countRecords();
			else if (e.getSource() == getJShowViewMenuItem())
				showViewDefinition();
			else if (e.getSource() == getJShowRecordsMenuItem())
				showRecordsOfSelectedTable();
			else if (e.getSource() == getJSpatialColumnPropertiesMenuItem())
				showColumnProperties();
			else if (e.getSource() == getJSpatialIndexMenuItem())
				showSpatialIndex();
			else if (e.getSource() == getJShowBaseTypeMenuItem())
				showBaseType();
			else if (e.getSource() == getJInfoMenuItem()) {
				// The info dialog shows the text of getAppletInfo, titled with the bundle's INFO
				// string.
				JOptionPane
						.showMessageDialog(AbstractViewerApplication.this,
								getAppletInfo(), rsc.getString("INFO"),
								JOptionPane.INFORMATION_MESSAGE);
			} else if (e.getSource() == getJPerformButton()) {
				performQuery();
			} else if (e.getSource() == getJPasteButton()) {
				paste();
			} else if (e.getSource() == getJClearButton()) {
				// Clear empties both the SQL input and the status line.
				getJInputTextArea().setText("");
				appl.showStatus("");
			} else if (e.getSource() == getJConnectMenuItem())
				connect();
			else if (e.getSource() == getJChangePasswordMenuItem())
				changePassword();
			else if (e.getSource() == getJLoadScriptMenuItem())
				loadScript();
			else if (e.getSource() == getJShowLogMenuItem())
				showLog();
			else if (e.getSource() == getJClearLogMenuItem())
				log = "";
			else if (e.getSource() == getJDisconnectMenuItem())
				disconnectDb();
			else if (e.getSource() == getJRefreshMenuItem()) {
				// Re-reads the catalog from the database; a failure is only written to standard
				// error, with no dialog. The gc call asks the JVM to collect objects the old
				// catalog no longer holds.
				try {
					tables.reset();
					System.gc();
				} catch (SQLException ex) {
					System.err.println(ex);
				}
			} else if (e.getSource() == getJChangeSchemaMenuItem())
				changeSchema();
			else if (e.getSource() == getJSourceMenuItem())
				showSourceCode();
			else if (e.getSource() == getJLargerFontMenuItem()) {
				// A step of 2 changes the input area by 2 points; changeFontSize moves the other
				// components by half of it.
				changeFontSize(2);
			} else if (e.getSource() == getJSmallerFontMenuItem()) {
				changeFontSize(-2);
			}
		}

		// ////////////////////// MouseListener //////////////////////////////////////

		@Override
		public void mouseClicked(MouseEvent e) {
		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
		}

		@Override
		public void mousePressed(MouseEvent e) {
			// Both press and release are checked because platforms differ on which of the two
			// events is the popup trigger.
			if (e.isPopupTrigger())
				handlePopupTrigger(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger())
				handlePopupTrigger(e);
		}

		// ////////////////////// ItemListener //////////////////////////

		@Override
		public void itemStateChanged(ItemEvent e) {
			// Turning auto-commit on first commits pending work, then sets the connection mode to
			// match the checkbox; turning it off only changes the mode. The two steps have
			// separate try blocks, so a failed commit still lets the mode change.
			if (e.getSource() == getJAutoCommitMenuItem()) {
				try {
					if (getJAutoCommitMenuItem().isSelected())
						db.getConnection().commit();

				} catch (SQLException ex) {
					System.err.println(ex);
				}
				try {
					db.getConnection().setAutoCommit(
							getJAutoCommitMenuItem().isSelected());
				} catch (SQLException ex) {
					System.err.println(ex);
				}
			}
		}

		// ////////////////////// ListSelectionListener //////////////////////////

		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Waits until the selection has settled, so a drag opens one record instead of many;
			// an index of -1 means the selection was cleared and nothing is shown.
			if (!e.getValueIsAdjusting()) {

				ListSelectionModel model = (ListSelectionModel) e.getSource();
				int index = model.getMinSelectionIndex();
				if (index >= 0)
					showRecord(index);
			}
		}

		@Override
		public void flavorsChanged(FlavorEvent e) {
			// Paste stays enabled only while the clipboard holds plain text.
			getJPasteButton().setEnabled(
					clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor));
		}
	}

	public AbstractViewerApplication() {
		appl = this;
	}

	@Override
	public void appendToLog(String text) {
		// Plain string concatenation, so the log grows without limit until the clear-log item
		// resets it.
		log += text;
	}

	/**
	 * The input area changes by the full step and the other components by half of it. Shrinking
	 * stops only when the input area font is already 8 points or less: 10 goes to 8, then the next
	 * shrink is refused, while 9 goes to 7. Growing has no upper limit.
	 */
	public void changeFontSize(int diff) {
		JTextArea ta = getJInputTextArea();
		Font f = ta.getFont();
		float fontSize = f.getSize2D();
		if (fontSize <= 8 && diff < 0)
			return;
		ta.setFont(f.deriveFont(fontSize + diff));

		f = getJTableOverviewTree().getFont();
		// Integer division makes the other components move by half the step: diff 2 gives +1 and
		// diff -2 gives -1, for both font size and row height. A tree row height of 0 or less
		// means "as high as the renderer": it is left so, and the rows follow the new font.
		getJTableOverviewTree().setFont(f.deriveFont(f.getSize2D() + diff / 2));
		int rowHeight = getJTableOverviewTree().getRowHeight();
		if (rowHeight > 0)
			getJTableOverviewTree().setRowHeight(rowHeight + diff / 2);

		f = getJContentTable().getFont();
		getJContentTable().setFont(f.deriveFont(f.getSize2D() + diff / 2));
		rowHeight = getJContentTable().getRowHeight();
		// The content table's row height always moves with the font, unlike the tree's, which is
		// left at 0 or less when it follows the renderer. For example, a row height of 16 with a
		// step of -2 becomes 15.
		getJContentTable().setRowHeight(rowHeight + diff / 2);

		f = getJStatusLabel().getFont();
		getJStatusLabel().setFont(f.deriveFont(f.getSize2D() + diff / 2));
	}

	/**
	 * The password is read after setVisible returns, and null is taken to mean that no new
	 * password was given, so nothing is changed. The user name comes from the connection dialog,
	 * not from the database.
	 */
	public void changePassword() {
		try {
			changePasswordDialog.setLocationRelativeTo(this);
			changePasswordDialog.setVisible(true);
			if (changePasswordDialog.getPassword() != null)
				db.changePassword(connDialog.getUserName(),
						changePasswordDialog.getPassword());
		} catch (SQLException ex) {
			JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(),
					rsc.getString("DB_ERROR"), JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Lists schema names from the JDBC metadata (column 1 of getSchemas is the schema name) and
	 * offers them in a choice dialog with the current schema preselected. A null answer means the
	 * user cancelled. After a new schema is set, the catalog is reset so the tree shows that
	 * schema's tables.
	 */
	public void changeSchema() {
		try {
			Connection conn = db.getConnection();
			String currSchema = db.getCurrentSchema();

			DatabaseMetaData met = conn.getMetaData();
			ResultSet schemas = met.getSchemas();
			Vector<String> schemaNames = new Vector<>();
			while (schemas.next()) {
				schemaNames.add(schemas.getString(1));
			}
			// The result set is closed before the dialog opens, so it is not held open while the
			// user chooses.
			schemas.close();

			Object[] schemaArray = schemaNames.toArray();
			String newSchema = (String) JOptionPane.showInputDialog(this, "",
					rsc.getString("SELECT"), JOptionPane.INFORMATION_MESSAGE, null,
					schemaArray, currSchema);
			if (newSchema != null) {
				db.setCurrentSchema(newSchema);
				tables.reset();
			}
		} catch (SQLException ex) {
			JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(),
					rsc.getString("DB_ERROR"), JOptionPane.WARNING_MESSAGE);
		}
	}

	public abstract boolean connect();

	/**
	 * Uses only the first selected item, which must be a table description. The table name is put
	 * into the SQL as it stands, and the result is shown as "|name| = n". Any SQL error appears in
	 * a warning dialog.
	 */
	public void countRecords() {
		Object[] selected = getSelectedItems();
		if (selected == null || !(selected[0] instanceof TableDescription))
			return;
		TableDescription tabDesc = (TableDescription) selected[0];
		try {
			Statement stmt = db.getConnection().createStatement();
			ResultSet result = stmt.executeQuery("SELECT count(*) FROM "
					+ tabDesc.getName());
			// count(*) always returns exactly one row, so next() is called without checking its
			// result.
			result.next();
			JOptionPane.showMessageDialog(this, "|" + tabDesc.getName()
					+ "| = " + result.getString(1), rsc.getString("COUNT_RECS"),
					JOptionPane.INFORMATION_MESSAGE);
			stmt.close();
		} catch (SQLException ex) {
			JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(),
					rsc.getString("DB_ERROR"), JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Disconnects the current database; a failure is only printed as a stack trace.
	 */
	public void disconnectDb() {
		try {
			disconnect(db);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Closes the connection first. If that throws, the exception propagates before any UI step, so
	 * the catalog, table and menus stay as they were. Otherwise it clears the catalog, empties the
	 * table, clears the title, disables the database menu items, swaps the enabled state of
	 * connect and disconnect, and reports the change in the status line.
	 */
	public void disconnect(SpatialDb db) throws SQLException {
		if (db == null)
			return;
		db.disconnect();

		if (tables != null)
			tables.clear();
		// An empty model is used rather than null because JTable.setModel rejects null.
		tabContent = new TableContent();
		appl.getContentTable().setModel(tabContent);
		getJTableNameLabel().setText("");
		setDbMenuItemsEnabled(false);
		getJConnectMenuItem().setEnabled(true);
		getJDisconnectMenuItem().setEnabled(false);
		appl.showStatus(rsc.getString("DB_DISCONNECTED"));
	}

	@Override
	public Component getAsComponent() {
		return this;
	}

	/**
	 * Appends the file name to the code base, so "icons/start_32.png" resolves next to the applet.
	 * When there is no code base, the name is looked up on the class path through the system class
	 * loader.
	 */
	public URL getCompleteURL(String filename) {
		try {
			return new URL(getCodeBase().toString() + filename);
		} catch (NullPointerException e) {
			// case 1: we are running an application (not an applet) so
			// codeBase is not available
			return ClassLoader.getSystemResource(filename);
		} catch (MalformedURLException e) {
			// A malformed URL gives null. The button getters that call this catch the failure of
			// building an icon from null and fall back to a text button.
			System.err.println("case 2");
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public JTable getContentTable() {
		return getJContentTable();
	}

	/**
	 * Nests two split panes: the top one holds the catalog tree on the left and the table name
	 * with records on the right; the bottom area holds the SQL input, the button column on the
	 * right, the input label above and the status line below.
	 */
	protected JPanel getJAppletContentPane() {
		if (appletContentPane == null) {
			// ////// DataPanel ///////

			JPanel dataPanel = new JPanel(new BorderLayout());
			dataPanel.setMinimumSize(new Dimension(300, 200));
			dataPanel.add(getJTableNameLabel(), BorderLayout.PAGE_START);
			dataPanel.add(getJTableContentScrollPane(), BorderLayout.CENTER);
			// ////// horizontalSplitPane ///////

			JSplitPane horSplitPane = new JSplitPane(
					JSplitPane.HORIZONTAL_SPLIT, getJTableOverviewScrollPane(),
					dataPanel);
			// With the divider at 250 px and a resize weight of 0.2, a window that grows by 100 px
			// gives 20 px to the tree and 80 px to the record table.
			horSplitPane.setMinimumSize(new Dimension(300, 200));
			horSplitPane.setDividerLocation(250);
			horSplitPane.setResizeWeight(0.2);

			// ////// MessageInputPanel ///////

			JPanel buttonPanel = new JPanel(null);
			buttonPanel.setPreferredSize(new Dimension(80, 190));
			buttonPanel.add(getJPerformButton());
			buttonPanel.add(getJPasteButton());
			buttonPanel.add(getJClearButton());
			buttonPanel.add(getJErrorLabel());

			JPanel bottomPanel = new JPanel(new BorderLayout());
			bottomPanel.setMinimumSize(new Dimension(300, 220));
			JScrollPane textScrollPane = new JScrollPane(getJInputTextArea(),
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			bottomPanel.add(textScrollPane, BorderLayout.CENTER);
			bottomPanel.add(buttonPanel, BorderLayout.EAST);
			bottomPanel.add(getJInputLabel(), BorderLayout.NORTH);
			bottomPanel.add(getJStatusLabel(), BorderLayout.SOUTH);

			// ////// VerticalSplitPane ///////

			JSplitPane vertSplitPane = new JSplitPane(
					JSplitPane.VERTICAL_SPLIT, horSplitPane, bottomPanel);
			vertSplitPane.setDividerLocation(400);
			vertSplitPane.setContinuousLayout(true);
			// A resize weight of 1.0 gives all extra height to the upper split pane, so the input
			// area keeps its height when the window grows.
			vertSplitPane.setResizeWeight(1.0);

			// ///// return panel /////

			appletContentPane = new JPanel(new BorderLayout());
			appletContentPane.add(vertSplitPane, BorderLayout.CENTER);
		}

		return appletContentPane;
	}

	/**
	 * Starts unchecked and disabled; setDbMenuItemsEnabled switches it on with the other database
	 * items, and opening the database popup syncs it with the connection's actual auto-commit
	 * mode.
	 */
	protected JMenuItem getJAutoCommitMenuItem() {
		if (autoCommitMenuItem == null) {
			autoCommitMenuItem = new JCheckBoxMenuItem();
			autoCommitMenuItem.setName("JAutoCommitMenuItem");
			autoCommitMenuItem.setSelected(false);
			autoCommitMenuItem.setText(rsc.getString("AUTO_COMMIT"));
			autoCommitMenuItem.setEnabled(false);
		}
		return autoCommitMenuItem;
	}

	protected JMenuItem getJAutoMapMenuItem() {
		if (autoMapMenuItem == null) {
			autoMapMenuItem = new JCheckBoxMenuItem();
			autoMapMenuItem.setName("JAutoMapMenuItem");
			// Checked by default, so show() opens a map window after every table whose records are
			// shown.
			autoMapMenuItem.setSelected(true);
			autoMapMenuItem.setText(rsc.getString("AUTO_MAP"));
		}
		return autoMapMenuItem;
	}

	/**
	 * Shown when the catalog root is the first selected tree item; the refresh item is its only
	 * entry.
	 */
	protected JPopupMenu getJDbPopupMenu() {
		if (dbPopupMenu == null) {
			dbPopupMenu = new JPopupMenu();
			dbPopupMenu.setName("JDbPopupMenu");
			dbPopupMenu.add(getJRefreshMenuItem());
		}
		return dbPopupMenu;
	}

	protected JMenuItem getJDisconnectMenuItem() {
		if (disconnectMenuItem == null) {
			disconnectMenuItem = new JMenuItem();
			disconnectMenuItem.setName("JDisconnectMenuItem");
			disconnectMenuItem.setText(rsc.getString("DISCONNECT_MI"));
		}
		return disconnectMenuItem;
	}

	/**
	 * The three icon buttons are built the same way: an icon from getCompleteURL, or a text button
	 * if loading the icon throws. The name and bounds are set after either branch.
	 */
	protected JButton getJClearButton() {
		if (clearButton == null) {
			try {
				URL url = getCompleteURL("icons/delete_32.png");
				clearButton = new JButton(new ImageIcon(url));
				clearButton.setToolTipText(rsc.getString("CLEAR"));
			} catch (Exception ex) {
				clearButton = new JButton(rsc.getString("CLEAR"));
			}
			clearButton.setName("JClearButton");

			clearButton.setBounds(10, 120, 60, 50);
		}
		return clearButton;
	}

	protected JMenuItem getJClearLogMenuItem() {
		if (clearLogMenuItem == null) {
			clearLogMenuItem = new JMenuItem();
			clearLogMenuItem.setName("JClearLogMenuItem");
			clearLogMenuItem.setText(rsc.getString("CLEAR_LOG"));
		}
		return clearLogMenuItem;
	}

	protected JMenuItem getJConnectMenuItem() {
		if (connectMenuItem == null) {
			connectMenuItem = new JMenuItem();
			connectMenuItem.setName("JConnectMenuItem");
			connectMenuItem.setText(rsc.getString("CONNECT_MI"));
		}
		return connectMenuItem;
	}

	protected JTable getJContentTable() {
		if (contentTable == null) {
			contentTable = new JTable();
			contentTable.setName("JContentTable");
			// contentTable is stored before this call. The scroll-pane getter calls back into this
			// getter, which then returns the stored table instead of recursing.
			getJTableContentScrollPane().setColumnHeaderView(
					contentTable.getTableHeader());
			getJTableContentScrollPane().getViewport().setScrollMode(
					JViewport.BACKINGSTORE_SCROLL_MODE);
			contentTable.setMinimumSize(new Dimension(200, 200));
			contentTable.setMaximumSize(new Dimension(1600, 1000));
		}
		return contentTable;
	}

	protected JMenuItem getJCountRecordsMenuItem() {
		if (countRecordsMenuItem == null) {
			countRecordsMenuItem = new JMenuItem();
			countRecordsMenuItem.setName("JCountRecordsMenuItem");
			countRecordsMenuItem.setText(rsc.getString("COUNT_RECS"));
		}
		return countRecordsMenuItem;
	}

	protected JMenuItem getJChangePasswordMenuItem() {
		if (changePasswordMenuItem == null) {
			changePasswordMenuItem = new JMenuItem();
			changePasswordMenuItem.setName("JChangePasswordMenuItem");
			changePasswordMenuItem.setText(rsc.getString("CHANGE_PASSWORD"));
		}
		return changePasswordMenuItem;
	}

	protected JMenuItem getJChangeSchemaMenuItem() {
		if (changeSchemaMenuItem == null) {
			changeSchemaMenuItem = new JMenuItem();
			changeSchemaMenuItem.setName("JChangeSchemaMenuItem");
			changeSchemaMenuItem.setText(rsc.getString("CHANGE_SCHEMA"));
		}
		return changeSchemaMenuItem;
	}

	protected JLabel getJErrorLabel() {
		if (errorLabel == null) {
			errorLabel = new JLabel();
			errorLabel.setBounds(5, 200, 75, 30);
		}
		return errorLabel;
	}

	protected JMenu getJHelpMenu() {
		if (helpMenu == null) {
			// The help menu's title is a literal "?" rather than a bundle string.
			helpMenu = new JMenu("?");
			helpMenu.setName("JHelpMenu");
			helpMenu.add(getJInfoMenuItem());
		}
		return helpMenu;
	}

	protected JMenuItem getJInfoMenuItem() {
		if (infoMenuItem == null) {
			infoMenuItem = new JMenuItem();
			infoMenuItem.setName("JInfoMenuItem");
			infoMenuItem.setText(rsc.getString("INFO"));
		}
		return infoMenuItem;
	}

	protected JLabel getJInputLabel() {
		if (inputLabel == null) {
			inputLabel = new JLabel(rsc.getString("SQL_INPUT") + ":");
			inputLabel.setPreferredSize(new Dimension(220, 20));
		}
		return inputLabel;
	}

	protected JMenuItem getJLargerFontMenuItem() {
		if (largerFontMenuItem == null) {
			largerFontMenuItem = new JMenuItem();
			largerFontMenuItem.setName("JLargerFontMenuItem");
			largerFontMenuItem.setText(rsc.getString("FONT_LARGER"));
		}
		return largerFontMenuItem;
	}

	protected JMenuItem getJLoadScriptMenuItem() {
		if (loadScriptMenuItem == null) {
			loadScriptMenuItem = new JMenuItem();
			loadScriptMenuItem.setName("JLoadScriptMenuItem");
			loadScriptMenuItem.setText(rsc.getString("LOADSCRIPT_MI"));
		}
		return loadScriptMenuItem;
	}

	/**
	 * Menus appear in this order: system, programming, view, help.
	 */
	protected JMenuBar getJMyMenuBar() {
		if (menuBar == null) {
			menuBar = new JMenuBar();
			menuBar.setName("JMenuBar");
			menuBar.add(getJSystemMenu());
			menuBar.add(getJProgramMenu());
			menuBar.add(getJViewMenu());
			menuBar.add(getJHelpMenu());
		}
		return menuBar;
	}

	protected JButton getJPasteButton() {
		if (pasteButton == null) {
			try {
				URL url = getCompleteURL("icons/paste_32.png");
				pasteButton = new JButton(new ImageIcon(url));
				pasteButton.setToolTipText(rsc.getString("PASTE"));
			} catch (Exception ex) {
				pasteButton = new JButton(rsc.getString("PASTE"));
			}
			pasteButton.setName("JPasteButton");

			pasteButton.setBounds(10, 60, 60, 50);
			// Starts disabled; init enables it once the clipboard is obtained, and the flavor
			// listener keeps it in step after that.
			pasteButton.setEnabled(false);
		}
		return pasteButton;
	}

	protected JButton getJPerformButton() {
		if (performButton == null) {
			try {
				URL url = getCompleteURL("icons/start_32.png");
				performButton = new JButton(new ImageIcon(url));
				performButton.setToolTipText(rsc.getString("PERFORM"));
			} catch (Exception ex) {
				performButton = new JButton(rsc.getString("PERFORM"));
			}
			performButton.setName("JPerformButton");

			performButton.setBounds(10, 0, 60, 50);
		}
		return performButton;
	}

	protected JMenuItem getJRefreshMenuItem() {
		if (refreshMenuItem == null) {
			refreshMenuItem = new JMenuItem();
			refreshMenuItem.setName("JRefreshMenuItem");
			refreshMenuItem.setText(rsc.getString("REFRESH"));
			// Stays disabled until a connection enables the database menu items.
			refreshMenuItem.setEnabled(false);
		}
		return refreshMenuItem;
	}

	protected JMenuItem getJShowBaseTypeMenuItem() {
		if (showBaseTypeMenuItem == null) {
			showBaseTypeMenuItem = new JMenuItem();
			showBaseTypeMenuItem.setName("JShowBaseType");
			showBaseTypeMenuItem.setText(rsc.getString("SHOW_BASETYPE"));
		}
		return showBaseTypeMenuItem;
	}

	protected JMenuItem getJShowLogMenuItem() {
		if (showLogMenuItem == null) {
			showLogMenuItem = new JMenuItem();
			showLogMenuItem.setName("JShowLogMenuItem");
			showLogMenuItem.setText(rsc.getString("SHOW_LOG"));
		}
		return showLogMenuItem;
	}

	protected JMenuItem getJShowRecordsMenuItem() {
		if (showRecordsMenuItem == null) {
			showRecordsMenuItem = new JMenuItem();
			showRecordsMenuItem.setName("JShowRecordsMenuItem");
			showRecordsMenuItem.setText(rsc.getString("SHOW_RECS"));
		}
		return showRecordsMenuItem;
	}

	protected JMenuItem getJShowViewMenuItem() {
		if (showViewMenuItem == null) {
			showViewMenuItem = new JMenuItem();
			showViewMenuItem.setName("JShowViewMenuItem");
			showViewMenuItem.setText(rsc.getString("SHOW_VIEW"));
		}
		return showViewMenuItem;
	}

	protected JMenuItem getJSmallerFontMenuItem() {
		if (smallerFontMenuItem == null) {
			smallerFontMenuItem = new JMenuItem();
			smallerFontMenuItem.setName("JSmallerFontMenuItem");
			smallerFontMenuItem.setText(rsc.getString("FONT_SMALLER"));
		}
		return smallerFontMenuItem;
	}

	protected JMenuItem getJSourceMenuItem() {
		if (sourceMenuItem == null) {
			sourceMenuItem = new JMenuItem();
			sourceMenuItem.setName("JSourceMenuItem");
			sourceMenuItem.setText(rsc.getString("SHOW_SOURCE"));
		}
		return sourceMenuItem;
	}

	protected JPopupMenu getJSpatialColumnPopupMenu() {
		if (spatialColumnPopupMenu == null) {
			spatialColumnPopupMenu = new JPopupMenu();
			spatialColumnPopupMenu.setName("JSpatialColumnPopupMenu");
			spatialColumnPopupMenu.add(getJSpatialColumnPropertiesMenuItem());
			spatialColumnPopupMenu.add(getJSpatialIndexMenuItem());
		}
		return spatialColumnPopupMenu;
	}

	protected JMenuItem getJSpatialColumnPropertiesMenuItem() {
		if (spatialColumnPropertiesMenuItem == null) {
			spatialColumnPropertiesMenuItem = new JMenuItem();
			spatialColumnPropertiesMenuItem
					.setName("JColumnSpatialPropertiesMenuItem");
			spatialColumnPropertiesMenuItem.setText(rsc.getString("SHOW_PROPS"));
		}
		return spatialColumnPropertiesMenuItem;
	}

	protected JMenuItem getJSpatialIndexMenuItem() {
		if (spatialIndexMenuItem == null) {
			spatialIndexMenuItem = new JMenuItem();
			spatialIndexMenuItem.setName("JSpatialIndexMenuItem");
			spatialIndexMenuItem.setText(rsc.getString("SHOW_SPATIALINDEX"));
		}
		return spatialIndexMenuItem;
	}

	protected JLabel getJStatusLabel() {
		if (statusLabel == null) {
			statusLabel = new JLabel();
			statusLabel.setPreferredSize(new Dimension(650, 30));
		}
		return statusLabel;
	}

	protected JMenu getJSystemMenu() {
		if (systemMenu == null) {
			// The system menu's title is fixed text, unlike the other menus, whose titles come
			// from the bundle.
			systemMenu = new JMenu("System");
			systemMenu.setName("JSystemMenu");

			systemMenu.add(getJConnectMenuItem());
			systemMenu.add(getJDisconnectMenuItem());
			systemMenu.add(new JSeparator());

			systemMenu.add(getJAutoCommitMenuItem());
			systemMenu.add(new JSeparator());
			systemMenu.add(getJChangePasswordMenuItem());
			systemMenu.add(new JSeparator());
			systemMenu.add(getJShowLogMenuItem());
			systemMenu.add(getJClearLogMenuItem());

			systemMenu.add(new JSeparator());
			systemMenu.add(getJAutoMapMenuItem());
			systemMenu.add(getJWKTMenuItem());

		}
		return systemMenu;
	}

	protected JMenu getJProgramMenu() {
		if (programMenu == null) {
			programMenu = new JMenu(rsc.getString("PROGRAMMING"));
			programMenu.setName("JProgramMenu");

			programMenu.add(getJLoadScriptMenuItem());
			programMenu.add(new JSeparator());
			programMenu.add(getJSourceMenuItem());
		}
		return programMenu;
	}

	protected JScrollPane getJTableContentScrollPane() {
		if (tableContentScrollPane == null) {
			tableContentScrollPane = new JScrollPane();
			tableContentScrollPane.setName("JTableContentScrollPane");
			tableContentScrollPane
					.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			tableContentScrollPane
					.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			// The field is assigned before this call. getJContentTable calls back into this getter
			// and gets the same pane, so no second pane is built.
			tableContentScrollPane.setViewportView(getJContentTable());
			tableContentScrollPane.setMinimumSize(new Dimension(200, 200));
			tableContentScrollPane.setMaximumSize(new Dimension(1600, 1000));
		}
		return tableContentScrollPane;
	}

	protected JLabel getJTableNameLabel() {
		if (tableNameLabel == null) {
			tableNameLabel = new JLabel();
			tableNameLabel.setPreferredSize(new Dimension(500, 20));
		}
		return tableNameLabel;
	}

	protected JScrollPane getJTableOverviewScrollPane() {
		if (tableOverviewScrollPane == null) {
			tableOverviewScrollPane = new JScrollPane();
			tableOverviewScrollPane.setName("JTableOverviewScrollPane");
			tableOverviewScrollPane.setViewportView(getJTableOverviewTree());
		}
		return tableOverviewScrollPane;
	}

	protected JTree getJTableOverviewTree() {
		if (tableOverviewTree == null) {
			tableOverviewTree = new JTree();
			tableOverviewTree.setName("JTableOverviewTree");

			tableOverviewTree.setCellRenderer(new ContentMenuCellRenderer(
					"icons/"));
			// The model is whatever tables holds at first build; later changes to the field do not
			// reach the tree.
			tableOverviewTree.setModel(tables);
			tableOverviewTree.setMinimumSize(new Dimension(100, 200));
			tableOverviewTree.setMaximumSize(new Dimension(300, 1000));
		}
		return tableOverviewTree;
	}

	protected JPopupMenu getJTablePopupMenu() {
		if (tablePopupMenu == null) {
			tablePopupMenu = new JPopupMenu();
			tablePopupMenu.setName("JTablePopupMenu");

			tablePopupMenu.add(getJCountRecordsMenuItem());
			tablePopupMenu.add(getJShowRecordsMenuItem());
			tablePopupMenu.add(new JSeparator());
			tablePopupMenu.add(getJShowViewMenuItem());
			tablePopupMenu.add(getJShowBaseTypeMenuItem());
		}
		return tablePopupMenu;
	}

	protected JMenu getJViewMenu() {
		if (viewMenu == null) {
			viewMenu = new JMenu(rsc.getString("VIEW"));
			viewMenu.setName("JViewMenu");

			viewMenu.add(getJLargerFontMenuItem());
			viewMenu.add(getJSmallerFontMenuItem());
		}
		return viewMenu;
	}

	protected JTextArea getJInputTextArea() {
		if (inputTextArea == null) {
			inputTextArea = new JTextArea();
			inputTextArea.setName("JInputTextArea");
			inputTextArea.setMinimumSize(new Dimension(220, 210));
			// Later font steps derive from this bold 15-point font, so the first larger step gives
			// 17 points.
			inputTextArea.setFont(new Font("Lucida Sans Typewriter", Font.BOLD,
					15));
		}
		return inputTextArea;
	}

	protected JMenuItem getJWKTMenuItem() {
		if (wktMenuItem == null) {
			wktMenuItem = new JCheckBoxMenuItem();
			wktMenuItem.setName("JWKTMenuItem");
			// Off by default; when checked, show() also opens a window listing every geometry as
			// WKT text.
			wktMenuItem.setSelected(false);
			wktMenuItem.setText(rsc.getString("WKT_MI"));
		}
		return wktMenuItem;
	}

	/**
	 * When the program runs as an application there is no applet stub and the superclass call
	 * throws. Returning null lets init treat the "loc" parameter as absent.
	 */
	@Override
	public String getParameter(String arg) {
		try {
			return super.getParameter(arg);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Returns the last node of each selected path, in the tree's selection order. It returns null
	 * rather than an empty array, so callers check only for null before reading element 0.
	 */
	public Object[] getSelectedItems() {
		TreePath[] path = getJTableOverviewTree().getSelectionPaths();
		if (path == null || path.length == 0)
			return null;

		Object[] result = new Object[path.length];
		for (int i = 0; i < path.length; i++)
			result[i] = path[i].getLastPathComponent();
		return result;
	}

	public TableCatalog getTableCatalog() {
		return tables;
	}

	@Override
	public TableContent getTableContent() {
		return tabContent;
	}

	/**
	 * The menu is chosen by the type of the first selected item, not by the node under the mouse.
	 * The catalog gets the database menu, with auto-commit synced and errors ignored (for example
	 * when not connected). A table gets the table menu, and a spatial column gets the column menu.
	 * Events from other sources are only printed.
	 */
	public void handlePopupTrigger(MouseEvent e) {
		if (e.isPopupTrigger()) {
			if (e.getSource() == getJTableOverviewTree()) {
				Object[] selected = getSelectedItems();
				if (selected == null)
					return;
				if (selected[0] instanceof TableCatalog) {
					try {
						getJAutoCommitMenuItem().setSelected(
								db.getConnection().getAutoCommit());
					} catch (Exception ex) {
					}
					getJDbPopupMenu().show(e.getComponent(), e.getX(), e.getY());

				} else if (selected[0] instanceof TableDescription) {
					TableDescription tabDesc = (TableDescription) selected[0];
					// The view item is enabled only when the table type ends with VIEW_TYPE, the
					// same test showViewDefinition applies.
					getJShowViewMenuItem().setEnabled(
							tabDesc.getType().endsWith(
									TableDescription.VIEW_TYPE));
					getJShowBaseTypeMenuItem().setEnabled(
							(tabDesc.getTypeName() != null));
					getJTablePopupMenu().show(e.getComponent(), e.getX(),
							e.getY());
				} else if (selected[0] instanceof AbstractColumnDescription) {
					ColumnDescription col = (ColumnDescription) selected[0];
					if (col.isSpatial())
						getJSpatialColumnPopupMenu().show(e.getComponent(),
								e.getX(), e.getY());
				}

			} else
				System.err.println("handlePopupTrigger source: "
						+ e.getSource());
		}
	}

	/**
	 * Registers the shared handler on every active widget. The auto-map and WKT checkboxes get no
	 * listener because show() reads their state directly. Calling this twice would register the
	 * handler twice and run each action twice.
	 */
	protected void initMenuEventHandling() {
		getJCountRecordsMenuItem().addActionListener(eventHandler);
		getJTableOverviewTree().addMouseListener(eventHandler);
		getJShowRecordsMenuItem().addActionListener(eventHandler);
		getJShowBaseTypeMenuItem().addActionListener(eventHandler);
		getJShowViewMenuItem().addActionListener(eventHandler);
		getJSpatialColumnPropertiesMenuItem().addActionListener(eventHandler);
		getJSpatialIndexMenuItem().addActionListener(eventHandler);

		getJConnectMenuItem().addActionListener(eventHandler);
		getJDisconnectMenuItem().addActionListener(eventHandler);
		getJChangePasswordMenuItem().addActionListener(eventHandler);
		getJLoadScriptMenuItem().addActionListener(eventHandler);
		getJShowLogMenuItem().addActionListener(eventHandler);
		getJClearLogMenuItem().addActionListener(eventHandler);
		getJAutoCommitMenuItem().addItemListener(eventHandler);
		getJRefreshMenuItem().addActionListener(eventHandler);
		getJChangeSchemaMenuItem().addActionListener(eventHandler);

		getJInfoMenuItem().addActionListener(eventHandler);

		getJPerformButton().addActionListener(eventHandler);
		getJPasteButton().addActionListener(eventHandler);
		getJClearButton().addActionListener(eventHandler);

		getJLargerFontMenuItem().addActionListener(eventHandler);
		getJSmallerFontMenuItem().addActionListener(eventHandler);

		getJSourceMenuItem().addActionListener(eventHandler);
	}

	// ////////////////// Applet Methods ////////////////////////////////////
	@Override
	public void init() {
		super.init();
		try {
			// Uses the platform look and feel; if setting it fails, the default stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}
		setName("SpatialDbViewer");
		setSize(715, 685);

		// A value such as "de" gives new Locale("de") for loading the bundle.
		if (getParameter("loc") != null)
			loc = new Locale(getParameter("loc"));
		// Each null check lets a subclass set the field before calling super.init(). rsc must come
		// before any getter, and eventHandler before initMenuEventHandling.
		if (rsc == null)
			rsc = ResourceBundle.getBundle("spatialdbviewer_messages", loc);

		if (eventHandler == null)
			eventHandler = new EventHandler();

		if (menuBar == null)
			setJMenuBar(getJMyMenuBar());
		if (appletContentPane == null)
			setContentPane(getJAppletContentPane());
		// Database actions stay disabled until a connection is made.
		setDbMenuItemsEnabled(false);

		if (changePasswordDialog == null)
			changePasswordDialog = new ChangePasswordDialog(null, rsc);

		readScriptFileChooser = new JFileChooser();
		readScriptFileChooser.setDialogTitle(rsc.getString("LOADSCRIPT_MI"));
		readScriptFileChooser.setFileFilter(new StandardFileFilter(
				new String[] { "sql" }, rsc.getString("SQL_FILES")));

		initMenuEventHandling();

		// only one row of the content table can be selected at a time
		if (getJContentTable() != null) {
			// With single selection, the minimum index read in valueChanged is exactly the
			// selected row.
			getJContentTable().getSelectionModel().setSelectionMode(
					ListSelectionModel.SINGLE_SELECTION);
			getJContentTable().getSelectionModel().addListSelectionListener(
					eventHandler);
		}

		try {
			// test whether clipboard is available
			if (getJPasteButton() != null) {
				// Obtaining the system clipboard can throw, for example in a headless or
				// restricted environment. The clipboard then stays null and the paste button keeps
				// the disabled state set in its getter.
				clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				getJPasteButton().setEnabled(true);
				clipboard.addFlavorListener(eventHandler);
			}
		} catch (Exception ex) {
			System.out.println("AbstractViewerApplication.init: " + ex);
		}
	}

	/**
	 * Any result other than CANCEL_OPTION goes on to read the chosen file. The lines are joined
	 * with '\n', so a file "a\nb" without a final newline becomes "a\nb\n". The text replaces the
	 * whole input, and any read error appears in a dialog.
	 */
	public void loadScript() {
		int res = readScriptFileChooser.showOpenDialog(this);
		if (res == JFileChooser.CANCEL_OPTION)
			return;
		try {
			File f = readScriptFileChooser.getSelectedFile();

			BufferedReader r = new BufferedReader(new FileReader(f));
			String input = r.readLine();
			String sql = "";
			while (input != null) {
				sql += input + '\n';
				input = r.readLine();
			}
			r.close();
			getJInputTextArea().setText(sql);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "" + e, rsc.getString("ERROR"),
					JOptionPane.WARNING_MESSAGE);
		}
	}

	public void paste() {
		try {
			// The whole input is replaced rather than inserting at the caret, and the status line
			// is cleared. Errors are only printed.
			if (!clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor))
				return;
			Transferable transf = clipboard.getContents(this);
			Object data = transf.getTransferData(DataFlavor.stringFlavor);
			if (data != null)
			{
				getJInputTextArea().setText(
						clipboard.getData(DataFlavor.stringFlavor).toString());
			}
			appl.showStatus("");
		} catch (Exception ex) {
			System.out.println("AbstractViewerApplication.paste: " + ex);
		}
	}

	public void performQuery() {
		// The whole input text is passed to the database wrapper in one call; the gc call then
		// asks the JVM to collect objects left over from the previous result.
		db.performQuery(getJInputTextArea().getText());
		System.gc();
	}

	/**
	 * Toggles the six items that need a connection; connect and disconnect are switched separately
	 * in disconnect.
	 */
	public void setDbMenuItemsEnabled(boolean on) {
		getJChangePasswordMenuItem().setEnabled(on);
		getJRefreshMenuItem().setEnabled(on);
		getJChangeSchemaMenuItem().setEnabled(on);
		getJLoadScriptMenuItem().setEnabled(on);
		getJAutoCommitMenuItem().setEnabled(on);
		getJSourceMenuItem().setEnabled(on);
	}

	public void showBaseType() {
		Object[] selected = getSelectedItems();
		if (selected == null || !(selected[0] instanceof TableDescription))
			return;

		TableDescription tabDesc = (TableDescription) selected[0];
		String typeName = tabDesc.getTypeName();
		// Uses the same condition that enables the base-type menu item: a table description that
		// has a type name.
		if (typeName == null)
			return;

		db.showBaseType(typeName);
	}

	/**
	 * Opens the selected row in a TupleFrame. There is one frame per table description, cached on
	 * it through setEditor and reused for later rows of that table.
	 */
	public void showRecord(int index) {
		TableContent content = appl.getTableContent();
		if (content == null)
			return;
		TableDescription tab = content.getTable();
		TupleFrame editor = tab.getEditor();
		if (editor == null)
		{
			editor = new TupleFrame(tab, appl.getAsComponent(),
					db.getConnection());
			tab.setEditor(editor);
		}
		editor.showTuple(content, index);
	}

	public void showColumnProperties() {
		Object[] selected = getSelectedItems();
		if (selected == null || selected.length == 0
				|| !(selected[0] instanceof ColumnDescription))
			return;
		ColumnDescription colDesc = (ColumnDescription) selected[0];
		// The checks run in this order, so a column that reports both spatial and topo gets the
		// spatial dialog; a column that is none of the three shows nothing.
		if (colDesc.isSpatial())
			showSpatialProperties((SpatialColumnDescription) colDesc);
		else if (colDesc.isTopo()) {
			db.showTopoProperties(colDesc);
		} else if (colDesc.isRaster()) {
			db.showRasterProperties(colDesc);
		}
	}

	public void showLog() {
		// Shows the log as it stands now, in a new 600×400 window on each call.
		TextFrame textFrame = new TextFrame(rsc.getString("SHOW_LOG"), log);
		textFrame.setSize(600, 400);
		textFrame.setLocationRelativeTo(this);
		textFrame.setVisible(true);
	}

	/**
	 * For each spatial column, computes the extent of the loaded values at that column's position
	 * and stores it on the column description, where showSpatialProperties later reads it. The
	 * window title is the name showRecords has just put in the table-name label. An SQLException
	 * from computing an extent propagates; a failure building the map appears in a dialog.
	 */
	protected void showMap(TableDescription tabDesc) throws SQLException {
		if (tabDesc.getNumOfSpatialColumns() == 0)
			return;
		SpatialColumnDescription[] spCols = new SpatialColumnDescription[tabDesc
				.getNumOfSpatialColumns()];
		TableContent content = appl.getTableContent();
		for (int i = 0; i < tabDesc.getNumOfSpatialColumns(); i++) {
			spCols[i] = tabDesc.getSpatialColumn(i);
			Rectangle2D env = content.computeExtent(spCols[i].getPosition());
			spCols[i].setEnvelope(env);
		}
		try {
			new MapFrame(content, getJTableNameLabel().getText(), spCols,
					rsc, this).setVisible(true);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "" + e, rsc.getString("ERROR"),
					JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Computes the same envelopes as showMap, then lists each row's spatial columns, one WKT
	 * string per line and skipping null values. An error in one cell is printed and the loop goes
	 * on, while an error outside the cells ends the listing and shows the text collected so far.
	 */
	protected void showWKT(TableDescription tabDesc) throws SQLException {
		if (tabDesc.getNumOfSpatialColumns() == 0)
			return;
		SpatialColumnDescription[] spCols = new SpatialColumnDescription[tabDesc
				.getNumOfSpatialColumns()];
		TableContent content = appl.getTableContent();
		for (int i = 0; i < tabDesc.getNumOfSpatialColumns(); i++) {
			spCols[i] = tabDesc.getSpatialColumn(i);
			Rectangle2D env = content.computeExtent(spCols[i].getPosition());
			spCols[i].setEnvelope(env);
		}
		StringBuilder sb = new StringBuilder();
		try {

			for (int k = 0; k < content.getRowCount(); k++) {
				SpatialResultSet row = (SpatialResultSet) content.getRow(k);
				for (int i = 0; i < spCols.length; i++) {
					try {
						String text = row.getWKT(spCols[i].getPosition());
						if (text != null)
							sb.append(text + "\n");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
		}
		TextFrame textFrame = new TextFrame(rsc.getString("WKT_MI"), sb
				.toString());
		textFrame.setSize(600, 400);
		textFrame.setLocationRelativeTo(this);
		textFrame.setVisible(true);
	}

	/**
	 * Loads a new TableContent, sets the title and makes it the table's model. Each column's width
	 * is its presentation width times 20, so a width of 5 gives 100 px; model column i and
	 * description column i use the same index.
	 */
	protected void showRecords(TableDescription tabDesc) throws SQLException {
		tabContent = new TableContent(db.getConnection(), tabDesc, db
				.getAttrPresentation());
		getJTableNameLabel().setText(tabDesc.getName());
		appl.getContentTable().setModel(tabContent);

		TableColumnModel colModel = appl.getContentTable().getColumnModel();
		for (int i = 0; i < colModel.getColumnCount(); i++)
			colModel.getColumn(i).setPreferredWidth(
					tabDesc.getColumn(i).getPresentationWidth() * 20);

	}

	@Override
	public void show(TableDescription tabDesc) throws SQLException {
		// Records are loaded first, because showMap and showWKT read the new content through
		// appl.getTableContent.
		showRecords(tabDesc);
		if (getJAutoMapMenuItem().isSelected())
			showMap(tabDesc);
		if (getJWKTMenuItem().isSelected())
			showWKT(tabDesc);
	}

	public void showRecordsOfSelectedTable() {
		try {
			Object[] selected = getSelectedItems();
			if (selected == null || !(selected[0] instanceof TableDescription))
				return;

			TableDescription tabDesc = (TableDescription) selected[0];
			// Goes through appl.show, so a subclass override of show also applies here.
			appl.show(tabDesc);
		} catch (SQLException ex) {
			JOptionPane.showMessageDialog(this, "" + ex, rsc.getString("DB_ERROR"),
					JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Builds a table description from the query result, shows it, and returns the number of rows
	 * loaded; it returns 0 when the content is null or when an SQL error occurs, which is also
	 * shown in a dialog.
	 */
	public int showRecordsOfQuery(SpatialResultSet result, String queryText) {
		try {
			TableDescription tabDesc = db.createTableDescription(result,
					queryText);
			appl.show(tabDesc);
			TableContent content = appl.getTableContent();
			return content != null ? content.getRowCount() : 0;
		} catch (SQLException ex) {
			JOptionPane.showMessageDialog(this, "" + ex, rsc.getString("DB_ERROR"),
					JOptionPane.WARNING_MESSAGE);
			return 0;
		}
	}

	public abstract void showSourceCode();

	public void showSpatialIndex() {
		Object[] selected = getSelectedItems();
		if (selected == null || selected.length == 0
				|| !(selected[0] instanceof SpatialColumnDescription))
			return;
		// The first selected item must be a spatial column description; the index dialog itself
		// comes from the database wrapper.
		db
				.showSpatialIndexProperties((SpatialColumnDescription) selected[0]);
	}

	/**
	 * The extent appears only once showMap or showWKT has stored an envelope. Numbers are
	 * formatted for the default locale with at most 7 fraction digits, so 12.3456789123 becomes
	 * "12.3456789" in an English locale. Metadata bounds appear only when the minimum x differs
	 * from Double.MIN_VALUE; the SRID is always listed.
	 */
	public void showSpatialProperties(SpatialColumnDescription col) {
		Rectangle2D env = col.getEnvelope();
		String text = col.getName() + ":\n";
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(7);

		if (env != null) {
			text += rsc.getString("EXTENSION") + ":\n";
			text += " x = " + nf.format(env.getMinX()) + " ... "
					+ nf.format(env.getMaxX()) + "\n" + " y = "
					+ nf.format(env.getMinY()) + " ... "
					+ nf.format(env.getMaxY()) + "\n";
		}
		SpatialMetadata metadata = col.getMetadata();
		if (metadata == null)
			text += rsc.getString("NO_METADATA");
		else {
			text += rsc.getString("METADATA") + ":\n";
			text += " type = " + col.getDatatype()
					+ "(" + col.getGeometryType() + ")\n";
			text += " #dim = " + metadata.getDimNum() + "\n";
			if (metadata.getMin(0) != Double.MIN_VALUE)
				text += " x = " + nf.format(metadata.getMin(0)) + " ... "
						+ nf.format(metadata.getMax(0)) + "\n" + " y = "
						+ nf.format(metadata.getMin(1)) + " ... "
						+ nf.format(metadata.getMax(1)) + "\n";
			text += " srid = " + metadata.getSRId() + "\n";
		}
		JOptionPane.showMessageDialog(this, text, rsc.getString("INFO"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	public void showStatus(String text) {
		try {
			// The label may still be null before the panels are built; that exception is ignored,
			// and the text still goes to standard output.
			statusLabel.setText(text);
		} catch (Exception e) {
		}
		System.out.println(text);
	}

	/**
	 * Shows the definition only for views. A line break is put after the space before the first
	 * FROM, the first WHERE and the first ON, matched in upper case: "SELECT a FROM t WHERE x=1"
	 * becomes "SELECT a \nFROM t \nWHERE x=1". A null definition shows nothing.
	 */
	public void showViewDefinition() {
		Object[] selected = getSelectedItems();
		if (selected == null || !(selected[0] instanceof TableDescription))
			return;

		TableDescription tabDesc = (TableDescription) selected[0];
		if (!tabDesc.getType().endsWith(TableDescription.VIEW_TYPE))
			return;
		try {
			String viewText = db.determineViewDefinition(tabDesc.getName());

			if (viewText != null) { // insert line-breaks
				int i = viewText.toUpperCase().indexOf(" FROM ");
				if (i >= 0)
					viewText = viewText.substring(0, i + 1) + "\n"
							+ viewText.substring(i + 1);
				i = viewText.toUpperCase().indexOf(" WHERE ");
				if (i >= 0)
					viewText = viewText.substring(0, i + 1) + "\n"
							+ viewText.substring(i + 1);
				i = viewText.toUpperCase().indexOf(" ON ");
				if (i >= 0)
					viewText = viewText.substring(0, i + 1) + "\n"
							+ viewText.substring(i + 1);

				JOptionPane.showMessageDialog(this, viewText, tabDesc.getName(),
						JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (SQLException ex) {
			JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(),
					rsc.getString("DB_ERROR"), JOptionPane.WARNING_MESSAGE);
		}
	}

	@Override
	public void start() {
		super.start();
	}

	@Override
	public void stop() {
		super.stop();
		try {
			// Stopping the applet closes the database connection and resets the UI to its
			// disconnected state.
			disconnect(db);
		} catch (SQLException ex) {
			System.err.println("stop: " + ex);
		}
	}

}
