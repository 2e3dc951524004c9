package dbviewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Panel drawing the geometries of one or more spatial columns to scale, y upwards. Each column is
 * a layer with its own colour; one shape may be highlighted on top of all layers.
 */
public class MapPanel extends JPanel {

	private static final long serialVersionUID = 5098212786016937125L;

	/** Margin in pixels around the envelope. */
	private static final int MARGIN = 10;

	/** Half the side of the square marking a shape too small to be seen. */
	private static final int MARK = 3;

	private MapFrame frame;

	private Rectangle2D envelope; // world area shown

	private Vector<Vector<Shape>> layers = new Vector<Vector<Shape>>();

	private Vector<Color> colors = new Vector<Color>();

	private Shape highlighted; // shape marked on top of the map

	public MapPanel(MapFrame frame) {
		this.frame = frame;
		setBackground(Color.WHITE);
	}

	/** Adds a layer of shapes drawn in the given colour. */
	public void addLayer(Vector<Shape> shapes, Color color) {
		layers.add(shapes);
		colors.add(color);
	}

	public MapFrame getFrame() {
		return frame;
	}

	/** Sets the world area that is scaled to fit the panel. */
	public void setEnvelope(Rectangle2D envelope) {
		this.envelope = envelope;
	}

	/**
	 * Marks the shape on top of the map; anything else than a Shape (e.g. null) removes the mark.
	 */
	public void highlightShape(Object shape) {
		highlighted = shape instanceof Shape ? (Shape) shape : null;
		repaint();
	}

	/**
	 * The transformation from world to panel coordinates: the envelope is scaled uniformly to fit
	 * inside the margins, centred, with y pointing upwards.
	 */
	protected AffineTransform getWorldToPanel() {
		double w = getWidth() - 2 * MARGIN, h = getHeight() - 2 * MARGIN;
		double ew = envelope.getWidth(), eh = envelope.getHeight();
		// a single point or a line along one axis still gets a finite scale
		if (ew <= 0 && eh <= 0)
			ew = eh = 1;
		double scale = Math.min(ew > 0 ? w / ew : Double.MAX_VALUE, eh > 0 ? h / eh
				: Double.MAX_VALUE);
		AffineTransform t = new AffineTransform();
		t.translate(getWidth() / 2.0, getHeight() / 2.0);
		t.scale(scale, -scale);
		t.translate(-envelope.getCenterX(), -envelope.getCenterY());
		return t;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (envelope == null)
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		AffineTransform t = getWorldToPanel();
		g2.setStroke(new BasicStroke(1));
		for (int i = 0; i < layers.size(); i++) {
			Color c = colors.get(i);
			for (Shape s : layers.get(i))
				drawShape(g2, t.createTransformedShape(s), c, false);
		}
		if (highlighted != null) {
			g2.setStroke(new BasicStroke(3));
			drawShape(g2, t.createTransformedShape(highlighted), Color.RED, true);
		}
		g2.dispose();
	}

	/**
	 * Draws a shape given in panel coordinates: areas filled translucently and outlined, lines
	 * outlined, and points (lines of no length) and shapes smaller than a few pixels as a small
	 * square.
	 */
	private void drawShape(Graphics2D g2, Shape s, Color c, boolean mark) {
		int m = mark ? MARK + 2 : MARK;
		g2.setColor(c);
		Rectangle2D b = s.getBounds2D();
		if (b.getWidth() < 2 && b.getHeight() < 2) {
			fillMark(g2, b.getCenterX(), b.getCenterY(), m);
			return;
		}
		double[] p = new double[6];
		double x = Double.NaN, y = Double.NaN;
		for (PathIterator it = s.getPathIterator(null); !it.isDone(); it.next()) {
			if (it.currentSegment(p) == PathIterator.SEG_LINETO && p[0] == x && p[1] == y)
				fillMark(g2, x, y, m);
			x = p[0];
			y = p[1];
		}
		if (isClosed(s)) {
			g2.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), mark ? 128
					: 64));
			g2.fill(s);
		}
		g2.setColor(c);
		g2.draw(s);
	}

	private static void fillMark(Graphics2D g2, double cx, double cy, int m) {
		int x = (int) Math.round(cx), y = (int) Math.round(cy);
		g2.fillRect(x - m, y - m, 2 * m + 1, 2 * m + 1);
	}

	/** A shape with a closed ring is an area. */
	private static boolean isClosed(Shape s) {
		double[] coords = new double[6];
		for (PathIterator it = s.getPathIterator(null); !it.isDone(); it.next())
			if (it.currentSegment(coords) == PathIterator.SEG_CLOSE)
				return true;
		return false;
	}
}
