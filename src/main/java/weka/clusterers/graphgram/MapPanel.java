package weka.clusterers.graphgram;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Draws the clusters and edges of a graphgram: x-axis is the cluster index, y-axis the
 * parameter value (level). Left drag zooms into the selected area, Ctrl + left drag moves the
 * view, the mouse wheel zooms at the center and a right click on a cluster shows its points.
 */
public class MapPanel extends JPanel {

	private static final long serialVersionUID = 7021340128617003301L;

	/** Parameter value of each level, used as y-axis label; null shows the level index. */
	public float[] parameterValues;
	/** Called with the points of a right-clicked cluster; null when the viewer runs alone. */
	public ClusterSelectedListener showSelectedCls;

	// Copy on write, since the graphgram may be computed outside the event thread while painting.
	public final List<Cluster> clusters = new CopyOnWriteArrayList<Cluster>();
	public final List<Edge> edges = new CopyOnWriteArrayList<Edge>();

	// space in pixels around the plot for the axis labels
	static final int LEFT = 70, RIGHT = 20, TOP = 20, BOTTOM = 45;

	// visible ranges of the x-axis (cluster index) and y-axis (level)
	private double x0, x1, y0, y1;
	private boolean viewSet = false;

	// corners of the zoom rectangle while dragging, or the last mouse position while moving
	private Point dragStart, dragEnd;
	private boolean moving = false;

	public MapPanel(){
		setBackground(Color.WHITE);
		setPreferredSize(new Dimension(800, 500));

		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if(SwingUtilities.isRightMouseButton(e)){
					showCluster(clusterAt(e.getX(), e.getY()));
				}
				else if(SwingUtilities.isLeftMouseButton(e)){
					// The Ctrl state at the press decides between zooming and moving for the whole
					// drag.
					moving = e.isControlDown();
					dragStart = e.getPoint();
					dragEnd = null;
				}
			}

			public void mouseDragged(MouseEvent e) {
				// Drags that did not start with a left press, such as right drags, are ignored.
				if(dragStart == null) return;
				if(moving){
					// The view follows the mouse, so the point under it stays under it.
					double dx = (e.getX()-dragStart.x)*(x1-x0)/plotWidth();
					double dy = (e.getY()-dragStart.y)*(y1-y0)/plotHeight();
					setView(x0-dx, x1-dx, y0+dy, y1+dy);
					// The next drag event then measures only the step since this one; without this
					// the offset would add up on every event.
					dragStart = e.getPoint();
				}
				else dragEnd = e.getPoint();
				repaint();
			}

			public void mouseReleased(MouseEvent e) {
				// A rectangle of a few pixels is taken as a click and does not zoom.
				if(!moving && dragStart != null && dragEnd != null
						&& Math.abs(dragEnd.x-dragStart.x) > 3 && Math.abs(dragEnd.y-dragStart.y) > 3){
					// Lower level bound from the larger pixel row, since rows grow downward.
					setView(worldX(Math.min(dragStart.x, dragEnd.x)), worldX(Math.max(dragStart.x, dragEnd.x)),
							worldY(Math.max(dragStart.y, dragEnd.y)), worldY(Math.min(dragStart.y, dragEnd.y)));
				}
				dragStart = null;
				dragEnd = null;
				repaint();
			}

			public void mouseWheelMoved(MouseWheelEvent e) {
				// Rotating towards the user zooms out, away from the user zooms in.
				double f = Math.pow(1.25, e.getWheelRotation());
				double cx = (x0+x1)/2, cy = (y0+y1)/2;
				setView(cx-(cx-x0)*f, cx+(x1-cx)*f, cy-(cy-y0)*f, cy+(y1-cy)*f);
				repaint();
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		addMouseWheelListener(mouse);
	}

	/** Forgets the clusters and edges drawn before; the next drawing is fitted to the view. */
	public void reset(){
		clusters.clear();
		edges.clear();
		viewSet = false;
	}

	public void addCluster(Cluster cl){
		clusters.add(cl);
	}

	public void addEdge(Edge edg){
		edges.add(edg);
	}

	/** Sets the ranges of both axes so that all clusters are shown. */
	public void resetView(){
		int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
		for(Cluster cl : clusters){
			minX = Math.min(minX, cl.getX());
			maxX = Math.max(maxX, cl.getX());
			minY = Math.min(minY, cl.getY());
			maxY = Math.max(maxY, cl.getY());
		}
		// With no clusters the loop leaves inverted extremes, so both ranges become -1 to 1
		// instead.
		if(clusters.isEmpty()) minX = maxX = minY = maxY = 0;
		// The margin of 1 keeps x1 > x0 and y1 > y0 even for a single cluster, so the divisions in
		// screenX and screenY are never by zero.
		setView(minX-1, maxX+1, minY-1, maxY+1);
	}

	/**
	 * Ranges are taken as given; screenX, screenY, worldX and worldY divide by x1-x0 and y1-y0.
	 */
	private void setView(double nx0, double nx1, double ny0, double ny1){
		x0 = nx0; x1 = nx1;
		y0 = ny0; y1 = ny1;
		viewSet = true;
	}

	private int plotWidth(){
		// At least 1, so a panel narrower than its margins, or not yet laid out, still gives a
		// nonzero divisor.
		return Math.max(1, getWidth()-LEFT-RIGHT);
	}

	private int plotHeight(){
		return Math.max(1, getHeight()-TOP-BOTTOM);
	}

	/** Pixel column of a cluster index. */
	public int screenX(double x){
		if(!viewSet) resetView();
		// Maps the visible x range onto the plot width. For example, x0 = -1, x1 = 5 and a 600
		// pixel plot put index 2 at 3/6 of the width, at LEFT + 300.
		return LEFT + (int) Math.round((x-x0)/(x1-x0)*plotWidth());
	}

	/** Pixel row of a level; higher levels are drawn higher up. */
	public int screenY(double y){
		if(!viewSet) resetView();
		// Measured down from y1, since pixel rows grow downward; y1 lands on TOP and y0 on TOP +
		// plotHeight().
		return TOP + (int) Math.round((y1-y)/(y1-y0)*plotHeight());
	}

	private double worldX(int px){
		return x0 + (px-LEFT)*(x1-x0)/plotWidth();
	}

	private double worldY(int py){
		return y1 - (py-TOP)*(y1-y0)/plotHeight();
	}

	/** Radius in pixels; the area of the dot grows with the share of points in the cluster. */
	int radius(Cluster cl){
		// getR 0 gives 4 pixels, 0.25 gives 12 and 1 gives 20.
		return 4 + (int) Math.round(16*Math.sqrt(cl.getR()));
	}

	/** The cluster drawn under a pixel, the one with the closest center if several are, else null. */
	Cluster clusterAt(int px, int py){
		Cluster best = null;
		double bestDist = Double.MAX_VALUE;
		for(Cluster cl : clusters){
			double d = Point.distance(px, py, screenX(cl.getX()), screenY(cl.getY()));
			// Two pixels of slack around the dot; among overlapping dots the nearest center wins.
			if(d <= radius(cl)+2 && d < bestDist){
				best = cl;
				bestDist = d;
			}
		}
		return best;
	}

	String yLabel(int level){
		// Levels beyond the parameter values fall back to the level index.
		if(parameterValues == null || level >= parameterValues.length)
			return Integer.toString(level);
		float v = parameterValues[level];
		// Whole values are shown without a fraction: 10.0 as "10", but 2.5 as "2.5".
		return v == Math.round(v) ? Integer.toString(Math.round(v)) : Float.toString(v);
	}

	/** Hands the cluster's points to the listener, or lists their IDs when there is none. */
	void showCluster(Cluster cl){
		if(cl == null) return;
		String title = "Cluster " + cl.getX() + " for parameter value " + yLabel(cl.getY());
		if(showSelectedCls != null){
			// One entry per point, 1 for the points of this cluster and 0 for all others; every
			// point ID must be below Graphgram.N.
			int[] assignments = new int[Graphgram.N];
			for(int i = 0; i < cl.ptIDs.size(); i++)
				assignments[cl.ptIDs.get(i)] = 1;
			showSelectedCls.showClusterAssignment(assignments, title);
		}
		else{
			OkDialog dia = new OkDialog((Frame) SwingUtilities.getWindowAncestor(this), title, false,
					"Point IDs (" + cl.ptIDs.size() + "):\n" + cl.ptIDs);
			dia.setVisible(true);
		}
	}

	/** Writes what the panel shows as a JPEG image. */
	public void toFile(String path){
		// No alpha channel, since JPEG stores none. The image takes the panel size, so the panel
		// must already have a positive width and height.
		BufferedImage img = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		paint(g);
		g.dispose();
		try {
			ImageIO.write(img, "jpg", new File(path));
		} catch (IOException e) {
			// Write errors are only printed, and the caller gets no exception.
			System.err.println(e);
		}
	}

	@Override
	protected void paintComponent(Graphics g0){
		super.paintComponent(g0);
		if(!viewSet) resetView();
		// A copy, so the hints, clip and stroke set here do not reach the caller's Graphics; it is
		// disposed at the end.
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = plotWidth(), h = plotHeight();

		// axes with a label at every step-th cluster index and level
		g.setColor(Color.BLACK);
		g.drawRect(LEFT, TOP, w, h);
		g.drawString("Cluster index", LEFT + w/2 - 35, TOP + h + 38);
		g.drawString("Parameter", 5, TOP - 5);
		// About 20 ticks at most: a range of 46 indices gives a step of 3. Ticks start at the
		// first multiple of step within the view, never below 0.
		int step = (int) Math.max(1, Math.ceil((x1-x0)/20));
		for(int x = Math.max(0, (int) Math.ceil(x0/step)*step); x <= x1; x += step){
			int px = screenX(x);
			g.drawLine(px, TOP + h, px, TOP + h + 4);
			g.drawString(Integer.toString(x), px - 4, TOP + h + 18);
		}
		step = (int) Math.max(1, Math.ceil((y1-y0)/20));
		for(int y = Math.max(0, (int) Math.ceil(y0/step)*step); y <= y1; y += step){
			// No ticks above the last level that has a parameter value.
			if(parameterValues != null && y >= parameterValues.length) break;
			int py = screenY(y);
			g.drawLine(LEFT - 4, py, LEFT, py);
			g.drawString(yLabel(y), 8, py + 5);
		}

		// Clipped only after the axes, so labels still show in the margins while zoomed edges and
		// dots stay inside the plot.
		g.clipRect(LEFT, TOP, w, h);
		// Edges first, so the dots cover their ends.
		for(Edge edg : edges){
			g.setColor(edg.getColor());
			g.setStroke(new BasicStroke(edg.getWidth()));
			g.drawLine(screenX(edg.getLowerCluster().getX()), screenY(edg.getLowerCluster().getY()),
					screenX(edg.getUpperCluster().getX()), screenY(edg.getUpperCluster().getY()));
		}
		for(Cluster cl : clusters){
			int r = radius(cl);
			g.setColor(cl.getColor());
			g.fillOval(screenX(cl.getX()) - r, screenY(cl.getY()) - r, 2*r, 2*r);
		}

		// zoom rectangle being dragged
		if(!moving && dragStart != null && dragEnd != null){
			g.setColor(Color.GRAY);
			g.setStroke(new BasicStroke(1));
			g.drawRect(Math.min(dragStart.x, dragEnd.x), Math.min(dragStart.y, dragEnd.y),
					Math.abs(dragEnd.x-dragStart.x), Math.abs(dragEnd.y-dragStart.y));
		}
		g.dispose();
	}
}
