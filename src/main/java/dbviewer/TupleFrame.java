/*
 * Swing window that shows one database row as labelled text fields, one per column, placed in rows
 * 20 pixels apart. The constructor adds a label or map button, a text field and sometimes a "..."
 * button per column; each button's name is a type letter followed by the column index.
 * actionPerformed decodes that name to open a referenced row, a structure, array, text or raster
 * window, or to highlight a shape on a map. showTuple fills the tuple array those handlers read,
 * so until it has run a click only prints an error; it also hides and drops child windows left
 * from the previous row.
 */
package dbviewer;

import dbutil.ColumnDescription;
import dbutil.SpatialColumnDescription;
import dbutil.TableContent;
import dbutil.TableDescription;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Array;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLXML;
import java.sql.Struct;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import spatialsql.SpatialConnection;

/**
 * Frame class for presenting one tuple together with column names in a
 * relational table. Optionally, it shows children with actual elements of
 * nested tables and arrays on demand.
 * 
 */

public class TupleFrame extends JFrame implements ActionListener {

	private static final long serialVersionUID = -944609487440481631L;
	private JPanel contentPane;
	private TableDescription table; // the related table
	private JTextField field[]; // text fields showing attribute values
	private Object tuple[]; // current tuple
	/**
	 * Child windows opened from this frame; showTuple hides and clears them, and setVisible shows
	 * or hides them along with this frame.
	 */
	private Vector<JFrame> frames = new Vector<JFrame>(5); // vector of
															// subordinate
															// frames
	private SpatialConnection dbConn;

	/**
	 * creates a frame for the given table
	 */

	public TupleFrame(TableDescription table, Component parent) {
		// Without a connection, the handlers that call dbConn for WKT or shape conversion end in
		// an exception, which they print.
		this(table, parent, null);
	}

	/**
	 * creates a frame for the given table
	 */

	public TupleFrame(TableDescription table, Component parent,
			SpatialConnection conn) {
		super(table.getName());
		this.table = table;
		dbConn = conn;
		// Height grows 20 pixels per column plus 100 for margins, matching the row offset y = 20 +
		// 20 * i used below.
		setSize(460, 20 * table.getNumOfColumns() + 100);
		setLocationRelativeTo(parent);
		contentPane = new JPanel();
		// With no layout manager, every component must get explicit bounds through setBounds.
		contentPane.setLayout(null);
		int n = table.getNumOfColumns();
		field = new JTextField[n];
		for (int i = 0; i < n; i++) {
			JLabel label = new JLabel();
			label.setText(table.getColumn(i).getName());
			label.setBounds(10, 20 + 20 * i, 140, 19);
			ColumnDescription col = table.getColumn(i);
			if (col.isForeignKey()) {
				label.setForeground(Color.BLUE);
				TableDescription refTab = col.getRefTable();
				if (refTab != null) {
					JButton goButton = new JButton();
					// actionPerformed reads the first character as the action and parses the rest
					// as the column index, so "F3" jumps from column 3.
					goButton.setName("F" + i);
					goButton.setText("...");
					goButton.setBounds(400, 20 + 20 * i, 40, 19);
					goButton.addActionListener(this);
					contentPane.add(goButton);
				}
			}

			// This runs after the foreign-key check, so a column that is both keys gets a red
			// label.
			if (col.isPrimaryKey()) {
				label.setForeground(Color.RED);
			}
			// Since && binds tighter than ||, the width test limits only text columns: text of
			// width 60 gets a button, text of width 20 does not.
			if (col.isArray() || col.isStruct() || col.isRef()
					|| col.isText() && (col.getPresentationWidth() >= 50)
					|| col.isXML() || col.isSpatial()) {
				JButton goButton = new JButton();
				// The checks run in order, so an array column gets "A" even if another test would
				// also match, and "T" is left for wide text.
				goButton.setName((col.isArray() ? "A" : col.isSpatial() ? "W"
						: col.isStruct() ? "S" : col.isRef() ? "R" : col.isXML()?"X":"T")
						+ i);
				goButton.setText("...");
				goButton.setBounds(400, 20 + 20 * i, 40, 19);
				goButton.addActionListener(this);
				contentPane.add(goButton);
			}
			// For spatial and raster columns the name button takes the label's place, so the label
			// is never added.
			if (col instanceof SpatialColumnDescription) {
				SpatialColumnDescription spCol = (SpatialColumnDescription) col;
				JButton mapButton = new JButton();
				mapButton.setName("M" + i);
				mapButton.setText(spCol.getName());
				mapButton.setHorizontalAlignment(SwingConstants.LEFT);
				mapButton.setBounds(10, 20 + 20 * i, 140, 20);

				// make the text smaller
				Font font = mapButton.getFont();
				// Integer arithmetic scales the font to three quarters, so size 12 becomes 9.
				Font newFont = new Font(font.getName(), font.getStyle(),
						font.getSize() * 75 / 100);
				mapButton.setFont(newFont);

				mapButton.addActionListener(this);
				contentPane.add(mapButton);
			} else if (col.isRaster()) {
				JButton mapButton = new JButton();
				mapButton.setName("G" + i);
				mapButton.setText(col.getName());
				mapButton.setHorizontalAlignment(SwingConstants.LEFT);
				mapButton.setBounds(10, 20 + 20 * i, 140, 20);

				// make the text smaller
				Font font = mapButton.getFont();
				Font newFont = new Font(font.getName(), font.getStyle(),
						font.getSize() * 75 / 100);
				mapButton.setFont(newFont);

				mapButton.addActionListener(this);
				contentPane.add(mapButton);
			} else {
				contentPane.add(label);
			}
			field[i] = new JTextField();
			// Width 10 gives 115 pixels; width 30 would give 315 and is capped at 235, so the
			// field ends at x = 390, before the buttons at x = 400.
			int presWidth = table.getColumn(i).getPresentationWidth() * 10 + 15;
			field[i].setBounds(155, 20 + 20 * i, presWidth < 235 ? presWidth
					: 235, 19);
			contentPane.add(field[i]);
		}
		setContentPane(contentPane);
	}

	/**
	 * reacts on activation of a button
	 */

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof JButton) {
			JButton but = (JButton) e.getSource();
			char type = but.getName().charAt(0);
			int index = Integer.parseInt(but.getName().substring(1));
			try {
				// A null value makes every button do nothing.
				if (tuple[index] != null) {
					if (type == 'F') {
						// jump to the referenced object
						TableDescription refTab = table.getColumn(index)
								.getRefTable();
						String refKeyName = refTab
								.getFirstPrimaryKeyColumn().getName();
						// One editor per referenced table is created on first use, stored on that
						// table and reused.
						TupleFrame refEditor = refTab.getEditor();
						if (refEditor == null) {
							refEditor = new TupleFrame(refTab, this, dbConn);
							refTab.setEditor(refEditor);
						}
						// Only the first primary-key column is matched; if no row is found, the
						// editor is left as it was.
						PreparedStatement stmt = refTab.getCatalog().getDbConnection()
								.prepareStatement("SELECT * FROM "
										+ refTab.getName() + " WHERE "
										+ refKeyName + " = ?");
						// The key value is bound as read, so its type matches the key column.
						stmt.setObject(1, tuple[index]);
						ResultSet record = stmt.executeQuery();
						if (record.next()) {
							refEditor.showTuple(record);
						}
						stmt.close();
						return;
					}
					// A spatial or structured value that is not a Struct skips this branch and
					// falls through to the text branch below.
					if ((type == 'S' || type == 'W')
							&& tuple[index] instanceof Struct) {
						// open a structure window
						ColumnDescription col = table.getColumn(index);
						StructFrame frame = new StructFrame(col.getName(),
								col.getDatatype(), table, this);
						frames.add(frame);
						frame.showData((Struct) tuple[index]);
						return;
					} else if (type == 'R') {
						ColumnDescription col = table.getColumn(index);
						StructFrame frame = new StructFrame(col.getName(),
								col.getDatatype(), table, this);
						frames.add(frame);
						// The Ref is dereferenced and its object is read as a Struct.
						frame.showData((Struct)((Ref)tuple[index]).getObject());
						return;
					} else if (type == 'A') {
						ColumnDescription col = table.getColumn(index);
						ArrayFrame frame = new ArrayFrame(col.getName(),
								col.getDatatype(), table, this);
						frames.add(frame);
						frame.showData((Array) tuple[index]);
						return;
					} else if (type == 'T' || type == 'S'  || type == 'X' || type == 'W') {
						// show a text
						ColumnDescription col = table.getColumn(index);
						String text = "";
						if (tuple[index] != null) {
							if (tuple[index] instanceof Clob) {
								// JDBC positions start at 1, and at most 100000 characters are
								// read.
								text = ((Clob) tuple[index]).getSubString(1, 100000);
							} else if (tuple[index] instanceof SQLXML) {
								try {
									SQLXML xml = (SQLXML) tuple[index];
									text = xml.getString();
								} catch (Exception ex) {
									// If the XML cannot be read, the text already shown in the
									// field is used instead.
									text = field[index].getText();
								}
							} else if (type == 'W') {
								// A spatial value that is not a Struct is shown as well-known text
								// produced by the connection's conversion.
								text = dbConn.getWKTConversion()
										.toWKT(tuple[index]);
							} else {
								text = tuple[index].toString();
							}
						}
						TextFrame frame = new TextFrame(col.getName(),
								text, this);
						frame.setSize(400, 200);
						frames.add(frame);
						frame.setVisible(true);
						return;
					} else if (type == 'M') {
						// show highlighted position on the map
						SpatialColumnDescription col = (SpatialColumnDescription) table
								.getColumn(index);
						MapPanel map = (MapPanel) col.getMap();
						// The shape is highlighted only if the column has a map that has a frame,
						// and the button brings that frame to the front.
						if (tuple[index] != null && map != null
								&& map.getFrame() != null) {
							Object shape = table.getAttrPres().toShape(
									tuple[index], dbConn.getShapeConversion());
							map.highlightShape(shape);
							map.getFrame().setVisible(true);
						}
						return;
					} else if (type == 'G' && tuple[index] != null) {
						// Only a non-null raster window is remembered as a child.
						JFrame rasterFrame = table.getRasterFrame(tuple[index], this);
						if (rasterFrame != null) {
							frames.add(rasterFrame);
							rasterFrame.setVisible(true);
						}
						return;
					}

				}
			} catch (Exception ex) {
				// Every failure, including a click before any tuple is loaded, is only printed to
				// standard error.
				System.err.println("TupleFrame.actionPerformed: " + ex);
			}
		}
	}

	/**
	 * shows the given tuple in the window with column names
	 */

	public void showTuple(ResultSet record) {
		try {
			// Windows opened for the previous row are hidden and forgotten before the new row is
			// loaded.
			for (JFrame f : frames) {
				f.setVisible(false);
			}
			frames.clear();
			// remove all references to frames and objects

			tuple = new Object[table.getNumOfColumns()];
			for (int i = 0; i < table.getNumOfColumns(); i++) {
				ColumnDescription col = table.getColumn(i);
				// ResultSet columns are numbered from 1, hence i + 1.
				tuple[i] = record.getObject(i + 1);
				field[i].setText(table.getAttrPres().toString(tuple[i],
						col.getDatatype()));
				// Non-topological spatial columns with an envelope are highlighted at once, but
				// unlike the 'M' button this does not show the map frame.
				if (col.isSpatial() && !col.isTopo()) {
					if (((SpatialColumnDescription) col).getEnvelope() != null) {
						MapPanel map = (MapPanel) ((SpatialColumnDescription) col)
								.getMap();
						// show highlighted position on the map
						if (tuple[i] != null && map != null
								&& map.getFrame() != null) {
							Object shape = table.getAttrPres().toShape(
									tuple[i], dbConn.getShapeConversion());
							map.highlightShape(shape);
						}
					}
				}
			}
			// This calls the override below; the child list was just cleared, so only this frame
			// becomes visible.
			setVisible(true);
		} catch (Exception ex) {
			System.err.println("TupleFrame.showTuple: " + ex);
		}
	}

	/**
	 * shows the i-th tuple of the given table content in the window with column
	 * names
	 */

	public void showTuple(TableContent content, int i) {
		// The row is passed on to the ResultSet overload, which does the loading and display.
		showTuple(content.getRow(i));
	}

	/**
	 * shows/hides itself and all its children
	 */

	public void setVisible(boolean b) {
		// The frame itself changes first, then each child window follows.
		super.setVisible(b);
		for (JFrame f: frames) {
			f.setVisible(b);
		}
	}
}
