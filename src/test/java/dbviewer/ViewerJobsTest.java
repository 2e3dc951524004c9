/*
 * Checks the viewer window's own jobs against a local PostgreSQL database: its map, its
 * foreign-key, array and struct windows, font sizes, info, paste and clear, the statement log and
 * disconnecting. The tables dv_ref and dv_map are made once for the class and dropped after it.
 * Each test gets a fresh viewer that connects through LocalDialog, so no modal connection dialog
 * blocks the run. Swing work runs on the event thread through onEdt, and the windows a job opens
 * are found with window().
 */
package dbviewer;

import static dbviewer.ViewerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dbutil.TableDescription;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The window's own jobs, worked on a PostgreSQL viewer connected to the local database. */
public class ViewerJobsTest {
	/**
	 * A new viewer for each test, made and connected in connect() and stopped in close().
	 */
	private SpatialDbViewer4PostgreSql viewer;

	/**
	 * Expects a JFrame whose content pane is itself a JScrollPane holding a JTable; any other
	 * layout ends in a ClassCastException.
	 */
	static JTable list(Window w) {
		return (JTable) ((JScrollPane) ((javax.swing.JFrame) w).getContentPane()).getViewport().getView();
	}

	/**
	 * Opens a new connection for each call and runs the statements in order; the first failing
	 * statement throws, and the rest are not run.
	 */
	static void sql(String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection(PG_URL, "viewer", "viewer");
				Statement s = c.createStatement()) {
			for (String st : statements) s.execute(st);
		}
	}

	@BeforeClass
	public static void createTable() throws Exception {
		// dv_map is dropped before dv_ref because its ref column references dv_ref. The map test
		// relies on these geometries: a square from 0 to 10, a line at y 20 from x 0 to 10, and a
		// point at (20, 20). Only row 1 has an array and a reference.
		sql("DROP TABLE IF EXISTS dv_map", "DROP TABLE IF EXISTS dv_ref",
				"CREATE TABLE dv_ref (id int PRIMARY KEY, name text)",
				"INSERT INTO dv_ref VALUES (5, 'five')",
				"CREATE TABLE dv_map (id int PRIMARY KEY, geom geometry, arr int[], ref int REFERENCES dv_ref)",
				"INSERT INTO dv_map VALUES (1, 'POLYGON((0 0,10 0,10 10,0 10,0 0))', '{7,8,9}', 5),"
						+ " (2, 'LINESTRING(0 20,10 20)', NULL, NULL), (3, 'POINT(20 20)', NULL, NULL)");
	}

	@AfterClass
	public static void dropTable() throws Exception {
		sql("DROP TABLE IF EXISTS dv_map", "DROP TABLE IF EXISTS dv_ref");
	}

	@Before
	public void connect() throws Exception {
		// LocalDialog is set before connect(), so connect() reads the local database's settings
		// and does not wait on the user.
		onEdt(() -> {
			viewer = new SpatialDbViewer4PostgreSql();
			viewer.init();
			viewer.connDialog = new LocalDialog();
			assertTrue(viewer.connect());
		});
	}

	@After
	public void close() throws Exception {
		onEdt(() -> {
			viewer.stop();
			// Every window is disposed so that window() in the next test cannot find a frame left
			// over from this one.
			for (Window w : Window.getWindows()) w.dispose();
		});
	}

	private TableDescription showTable() throws Exception {
		TableDescription tab = viewer.getTableCatalog().getTableByName("dv_map");
		assertNotNull(tab);
		onEdt(() -> viewer.show(tab));
		return tab;
	}

	private static BufferedImage render(MapPanel map) throws Exception {
		// Painting into an off-screen image of the panel's size makes the pixel checks independent
		// of what is on screen.
		BufferedImage img = new BufferedImage(map.getWidth(), map.getHeight(), BufferedImage.TYPE_INT_RGB);
		onEdt(() -> map.paint(img.getGraphics()));
		return img;
	}

	private static int pixel(BufferedImage img, AffineTransform t, double x, double y) {
		Point2D p = t.transform(new Point2D.Double(x, y), null);
		// The world point goes through the panel transform and is truncated to a pixel. The mask
		// drops the alpha byte, so opaque white 0xffffffff compares as 0xffffff.
		return img.getRGB((int) p.getX(), (int) p.getY()) & 0xffffff;
	}

	private static int redPixels(BufferedImage img) {
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++) {
				int c = img.getRGB(x, y);
				// Counts strong red only: 0xff2020 counts, while 0xff8080 does not, because its
				// green of 128 is not below 80.
				if ((c >> 16 & 255) > 200 && (c >> 8 & 255) < 80 && (c & 255) < 80) n++;
			}
		return n;
	}

	@Test
	public void mapDrawsEveryGeometryToScaleAndHighlightsTheRecord() throws Exception {
		TableDescription tab = showTable();
		MapPanel map = (MapPanel) tab.getSpatialColumn(0).getMap();
		assertNotNull(map);
		assertTrue(map.getFrame().isShowing());
		BufferedImage img = render(map);
		AffineTransform t = map.getWorldToPanel();
		assertNotEquals(0xffffff, pixel(img, t, 5, 5)); // polygon
		assertNotEquals(0xffffff, pixel(img, t, 5, 20)); // line
		assertNotEquals(0xffffff, pixel(img, t, 20, 20)); // point
		assertEquals(0xffffff, pixel(img, t, 19, 19)); // a point is marked in pixels, not map units
		assertEquals(0xffffff, pixel(img, t, 15, 5)); // nothing there
		assertTrue(t.transform(new Point2D.Double(0, 0), null).getY()
				> t.transform(new Point2D.Double(0, 20), null).getY()); // y upwards
		// No record has been shown yet, so nothing is highlighted in red.
		assertEquals(0, redPixels(img));

		// Showing record 0 (the square) should draw it in the highlight red.
		onEdt(() -> viewer.showRecord(0));
		assertTrue(redPixels(render(map)) > 0);
	}

	/** Shows the first record and presses the button of the column. */
	private void press(TableDescription tab, String kind, String column) throws Exception {
		// Button names are the kind letter followed by the column's index in the table
		// description.
		String name = kind + tab.indexOfColumn(tab.getColumn(column));
		onEdt(() -> {
			// The record is shown first so that the button acts on row 1, which holds the array
			// {7,8,9} and the reference 5.
			viewer.showRecord(0);
			for (Component c : tab.getEditor().getContentPane().getComponents())
				if (name.equals(c.getName())) ((JButton) c).doClick();
		});
	}

	@Test
	public void foreignKeyButtonOpensTheReferencedRecord() throws Exception {
		TableDescription tab = showTable();
		press(tab, "F", "ref");
		// The referenced table's editor should show dv_ref row 5, whose name is "five".
		TupleFrame refEditor = tab.getColumn("ref").getRefTable().getEditor();
		assertTrue(refEditor.isShowing());
		boolean found = false;
		for (Component c : refEditor.getContentPane().getComponents())
			found |= c instanceof JTextField && "five".equals(((JTextField) c).getText());
		assertTrue(found);
	}

	@Test
	public void arrayButtonOpensTheArrayWindowWithItsElements() throws Exception {
		press(showTable(), "A", "arr");
		// One row per element, with the element's text in column 1.
		JTable list = list(window(ArrayFrame.class));
		assertEquals(3, list.getRowCount());
		assertEquals("7", list.getValueAt(0, 1));
		assertEquals("9", list.getValueAt(2, 1));
	}

	@Test
	public void structWindowListsTheAttributes() throws Exception {
		TableDescription tab = showTable();
		// Built in the test rather than read from the database. Both getAttributes calls return 42
		// and "abc".
		Struct pair = new Struct() {
			public String getSQLTypeName() { return "dv_pair"; }
			public Object[] getAttributes() { return new Object[] { 42, "abc" }; }
			public Object[] getAttributes(Map<String, Class<?>> map) { return getAttributes(); }
		};
		onEdt(() -> new StructFrame("pair", "dv_pair", tab, viewer).showData(pair));
		JTable list = list(window(StructFrame.class));
		assertEquals(2, list.getRowCount());
		// In the struct window the attribute values are in column 2.
		assertEquals("42", list.getValueAt(0, 2));
		assertEquals("abc", list.getValueAt(1, 2));
	}

	@Test
	public void fontMenuItemsChangeTheFontSizes() throws Exception {
		// Sizes are taken before the clicks. Two clicks on Larger should add 4 to the input font
		// and 2 to the grid font, and two clicks on Smaller should bring both back.
		float input = viewer.getJInputTextArea().getFont().getSize2D();
		float grid = viewer.getJContentTable().getFont().getSize2D();
		int treeRow = viewer.getJTableOverviewTree().getRowBounds(0).height;
		onEdt(() -> viewer.getJLargerFontMenuItem().doClick());
		onEdt(() -> viewer.getJLargerFontMenuItem().doClick());
		assertEquals(input + 4, viewer.getJInputTextArea().getFont().getSize2D(), 0);
		assertEquals(grid + 2, viewer.getJContentTable().getFont().getSize2D(), 0);
		assertTrue(viewer.getJTableOverviewTree().getRowBounds(0).height > treeRow);
		onEdt(() -> viewer.getJSmallerFontMenuItem().doClick());
		onEdt(() -> viewer.getJSmallerFontMenuItem().doClick());
		assertEquals(input, viewer.getJInputTextArea().getFont().getSize2D(), 0);
		assertEquals(grid, viewer.getJContentTable().getFont().getSize2D(), 0);
	}

	@Test
	public void infoShowsTheProgramInfo() throws Exception {
		// dialog() clicks the item without blocking and returns the text of the message it closed.
		assertEquals(viewer.getAppletInfo(), dialog(viewer.getJInfoMenuItem()::doClick, null));
	}

	@Test
	public void pasteAndClearFillAndEmptyTheInput() throws Exception {
		// The test uses the real system clipboard, so it needs a display.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("SELECT 1"), null);
		onEdt(() -> viewer.getJPasteButton().doClick());
		assertEquals("SELECT 1", viewer.getJInputTextArea().getText());
		onEdt(() -> viewer.getJClearButton().doClick());
		assertEquals("", viewer.getJInputTextArea().getText());
	}

	@Test
	public void logShowsPerformedStatementsUntilCleared() throws Exception {
		onEdt(() -> {
			viewer.getJInputTextArea().setText("SELECT 1 AS dv_one");
			viewer.getJPerformButton().doClick();
			viewer.getJShowLogMenuItem().doClick();
		});
		TextFrame log = window(TextFrame.class);
		assertTrue(log.getInputTextArea().getText().contains("dv_one"));
		onEdt(() -> {
			// The first log window is disposed so that window() finds the one opened after
			// clearing. A cleared log shows only a newline.
			log.dispose();
			viewer.getJClearLogMenuItem().doClick();
			viewer.getJShowLogMenuItem().doClick();
		});
		assertEquals("\n", window(TextFrame.class).getInputTextArea().getText());
	}

	@Test
	public void disconnectEmptiesTreeAndGridAndLeavesOnlyConnect() throws Exception {
		// The table is shown first so the grid has rows before disconnecting.
		showTable();
		onEdt(() -> viewer.getJDisconnectMenuItem().doClick());
		assertEquals(0, viewer.getTableCatalog().getChildCount(viewer.getTableCatalog()));
		assertEquals(0, viewer.getContentTable().getRowCount());
		assertTrue(viewer.getJConnectMenuItem().isEnabled());
		assertFalse(viewer.getJDisconnectMenuItem().isEnabled());
		assertFalse(viewer.getJLoadScriptMenuItem().isEnabled());
		assertTrue(viewer.getConnection().isClosed());
	}
}
