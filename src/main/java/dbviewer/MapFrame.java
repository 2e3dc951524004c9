package dbviewer;

import dbutil.AttributePresentation;
import dbutil.SpatialColumnDescription;
import dbutil.TableContent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.sql.ResultSet;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import spatialsql.ShapeConversion;

/**
 * Frame showing the geometries of the spatial columns of the rows in the grid on a map, one
 * colour per column, scaled so that the envelopes of all columns fit.
 */
public class MapFrame extends JFrame {

	private static final long serialVersionUID = -2170467311253466190L;

	/** Colours of the columns in turn; red is kept for the highlighted shape. */
	private static final Color[] COLORS = { Color.BLUE, new Color(0, 150, 0),
			Color.MAGENTA, new Color(230, 130, 0), new Color(0, 160, 160),
			Color.DARK_GRAY };

	/**
	 * Creates the map of the given columns of the rows of content; each column's map is set to
	 * the new panel. The frame is not shown.
	 */
	public MapFrame(TableContent content, String title,
			SpatialColumnDescription[] spCols, ResourceBundle rsc,
			AbstractViewerApplication appl) {
		super(title);
		MapPanel mapPanel = new MapPanel(this);
		JPanel legend = new JPanel(new FlowLayout(FlowLayout.LEFT));
		AttributePresentation attrPres = content.getTable().getAttrPres();
		ShapeConversion conv = appl.db.getConnection().getShapeConversion();
		Rectangle2D env = null;
		for (int i = 0; i < spCols.length; i++) {
			Color color = COLORS[i % COLORS.length];
			Vector<Shape> shapes = new Vector<Shape>();
			for (int k = 0; k < content.getRowCount(); k++) {
				try {
					ResultSet row = content.getRow(k);
					Object value = row.getObject(spCols[i].getPosition());
					if (value == null)
						continue;
					Object shape = attrPres.toShape(value, conv);
					if (shape instanceof Shape)
						shapes.add((Shape) shape);
				} catch (Exception ex) {
					// a geometry that cannot be converted is left out of the map
					System.err.println("MapFrame: " + ex);
				}
			}
			mapPanel.addLayer(shapes, color);
			// without a computed envelope the column's shapes give the extent
			Rectangle2D colEnv = spCols[i].getEnvelope();
			if (colEnv == null)
				for (Shape s : shapes)
					colEnv = union(colEnv, s.getBounds2D());
			env = union(env, colEnv);
			spCols[i].setMap(mapPanel);
			JLabel label = new JLabel(spCols[i].getName());
			label.setForeground(color);
			legend.add(label);
		}
		mapPanel.setEnvelope(env);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mapPanel, BorderLayout.CENTER);
		getContentPane().add(legend, BorderLayout.PAGE_END);
		setSize(500, 500);
		setLocationRelativeTo(appl);
	}

	private static Rectangle2D union(Rectangle2D a, Rectangle2D b) {
		if (a == null)
			return b == null ? null : (Rectangle2D) b.clone();
		if (b != null)
			a.add(b);
		return a;
	}
}
