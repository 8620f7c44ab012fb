/*
 * Tests the graphgram view directly: each test builds a Graphgram from hand-written rows of
 * cluster labels, one row per level and one entry per point, opens its window and inspects the
 * clusters and edges on its MapPanel. Graphgram's settings are static fields, so defaults restores
 * them before every test and a test that needs another value sets it before calling show. Window
 * controls are changed on the event thread through onEdt, and clusters are looked up again
 * afterwards rather than reused. Mouse tests send synthetic events and check pixel positions
 * through screenX and screenY.
 */
package weka.clusterers.graphgram;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GraphgramTest {

	// two groups that merge on level 2: A = 0..3 and B = 4..7, then C = 0..5 and D = 6, 7
	static final int[][] MERGING = {
		{0,0,0,0,1,1,1,1}, {0,0,0,0,1,1,1,1}, {0,0,0,0,0,0,1,1}, {0,0,0,0,0,0,1,1}};

	@Before
	public void defaults(){
		Graphgram.toDisplay = 1000;
		Graphgram.minPts = 1;
		Graphgram.removeSingleBorder = true;
		Graphgram.removeOneBorder = true;
		Graphgram.edgeShownThres = 0.001;
		Graphgram.equalityThres = 0.51;
		Graphgram.minFilter = 3;
		Graphgram.invertY = false;
	}

	@After
	public void closeWindows(){
		for(Frame f : Frame.getFrames()) f.dispose();
	}

	static MapWindow show(int[]... rows){
		// Rows are copied into a mutable ArrayList, the same list type readfile returns.
		Graphgram gr = new Graphgram(new ArrayList<int[]>(Arrays.asList(rows)), "test", true);
		gr.showGraphgram();
		return gr.window;
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static Cluster find(MapPanel map, int level, int... ids){
		for(Cluster cl : map.clusters)
			if(cl.level == level && Arrays.equals(cl.ptIDs.toArray(), ids)) return cl;
		return null;
	}

	static Edge edge(MapPanel map, Cluster lo, Cluster up){
		for(Edge e : map.edges)
			if(e.getLowerCluster() == lo && e.getUpperCluster() == up) return e;
		return null;
	}

	static List<Integer> levels(MapPanel map){
		List<Integer> levels = new ArrayList<Integer>();
		// Levels are listed in the order the clusters first show them, so the asserted lists also
		// depend on cluster order.
		for(Cluster cl : map.clusters) if(!levels.contains(cl.level)) levels.add(cl.level);
		return levels;
	}

	@Test
	public void standaloneViewerShowsAggregationFile() throws Exception {
		// With no arguments the viewer is expected to load aggregation.txt itself; running alone,
		// it sets no cluster listener.
		Graphgram.main(new String[0]);
		MapWindow w = null;
		for(Frame f : Frame.getFrames()) if(f instanceof MapWindow && f.isVisible()) w = (MapWindow) f;

		assertEquals("GraphGram  - aggregation.txt", w.getTitle());
		assertNull(w.map.showSelectedCls);
		assertTrue(w.map.clusters.size() > 5);
		assertFalse(w.map.edges.isEmpty());
	}

	@Test
	public void readfileSplitsOnCommasAndWhitespaceAndPadsShortRows() throws Exception {
		File f = File.createTempFile("cris", ".txt");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		// The first row mixes a comma with runs of spaces, the second has one value and the third
		// has four.
		w.write("0, 1   2\n3\n4,5,6,7\n");
		w.close();

		ArrayList<int[]> cris = Graphgram.readfile(f.getPath());
		assertEquals(3, cris.size());
		// Row width comes from the first row: the short row is padded with zeros and the long one
		// is cut to three values.
		assertArrayEquals(new int[]{0, 1, 2}, cris.get(0));
		assertArrayEquals(new int[]{3, 0, 0}, cris.get(1));
		assertArrayEquals(new int[]{4, 5, 6}, cris.get(2));
		// A missing file gives an empty list instead of an exception.
		assertTrue(Graphgram.readfile(f.getPath() + ".missing").isEmpty());
	}

	@Test
	public void borderLevelsAreTrimmedUntilTheirBoxesAreCleared() throws Exception {
		Graphgram.minFilter = 1;
		// Level 0 puts each point alone and level 3 puts all four together; with both boxes
		// selected, only levels 1 and 2 remain.
		final MapWindow w = show(new int[]{0,1,2,3}, new int[]{0,0,1,1}, new int[]{0,0,1,1}, new int[]{0,0,0,0});
		assertEquals(Arrays.asList(1, 2), levels(w.map));

		// Clearing rem1Box brings back the all-singletons level 0; clearing remAllBox then also
		// brings back the all-in-one level 3.
		onEdt(new Runnable() { public void run() { w.rem1Box.setSelected(false); }});
		assertEquals(Arrays.asList(0, 1, 2), levels(w.map));
		onEdt(new Runnable() { public void run() { w.remAllBox.setSelected(false); }});
		assertEquals(Arrays.asList(0, 1, 2, 3), levels(w.map));
	}

	@Test
	public void minParameterValuesHidesShortLivedClusters() throws Exception {
		// point 5 is alone on the two top levels only
		final MapWindow w = show(new int[]{0,0,0,1,1,1}, new int[]{0,0,0,1,1,1}, new int[]{0,0,0,1,1,1},
				new int[]{0,0,0,1,1,2}, new int[]{0,0,0,1,1,2});
		// The default minFilter of 3 hides {5}, which lasts two levels, while {0,1,2}, lasting
		// five, stays.
		assertNull(find(w.map, 4, 5));
		assertNotNull(find(w.map, 4, 0, 1, 2));

		// Lowering the minimum to 2 shows {5} on both levels it lives on, 3 and 4.
		onEdt(new Runnable() { public void run() { w.minFilter.setSelectedItem(2); }});
		assertNotNull(find(w.map, 4, 5));
		assertNotNull(find(w.map, 3, 5));
	}

	@Test
	public void equalityAndEdgeThresholdsFromTheAdvancedBoxes() throws Exception {
		Graphgram.minFilter = 1;
		final MapWindow w = show(MERGING);
		Cluster a = find(w.map, 1, 0, 1, 2, 3), b = find(w.map, 1, 4, 5, 6, 7), c = find(w.map, 2, 0, 1, 2, 3, 4, 5);
		// A shares 4 of C's 6 points, more than 51 %: same column
		assertEquals(a.getX(), c.getX());
		assertNotNull(edge(w.map, b, c));

		// At 70 %, 4 of 6 (about 67 %) is too few, so A and C get separate columns.
		onEdt(new Runnable() { public void run() { w.intThres.setSelectedItem(70); }});
		a = find(w.map, 1, 0, 1, 2, 3);
		c = find(w.map, 2, 0, 1, 2, 3, 4, 5);
		assertNotEquals(a.getX(), c.getX());

		// B shares 2 of its 4 points with C, under 60 %
		onEdt(new Runnable() { public void run() { w.intThresEdge.setSelectedItem(60f); }});
		a = find(w.map, 1, 0, 1, 2, 3);
		b = find(w.map, 1, 4, 5, 6, 7);
		c = find(w.map, 2, 0, 1, 2, 3, 4, 5);
		assertNull(edge(w.map, b, c));
		// C holds all four of A's points, 100 %, so that edge is kept.
		assertNotNull(edge(w.map, a, c));
	}

	@Test
	public void edgesCountEachSharedPointOnce() throws Exception {
		Graphgram.minFilter = 1;
		// Level 0 has {0,5}, {1,2,3} and {4}; level 1 has {0,1,2} and {3,4,5}.
		MapPanel map = show(new int[]{0,1,1,1,2,0}, new int[]{0,0,0,1,1,1}).map;
		Cluster up = find(map, 1, 0, 1, 2);
		// the first points match, and the last points match as {0,1,2} ends
		assertEquals(1, edge(map, find(map, 0, 0, 5), up).ninter);
		// {1,2,3} shares points 1 and 2 with {0,1,2}, so the count is two.
		assertEquals(2, edge(map, find(map, 0, 1, 2, 3), up).ninter);
	}

	@Test
	public void reorderingKeepsAClusterBetweenItsTwoNeighbours() throws Exception {
		Graphgram.minFilter = 1;
		// {0,4,6} shares points with {0,1,2,3,6} and {4} above it; {5} forms a column of its own
		MapPanel map = show(new int[]{1,3,3,3,1,2,1}, new int[]{0,0,0,0,1,2,0}).map;
		// Level 0 has {0,4,6}, {1,2,3} and {5}; level 1 has {0,1,2,3,6}, {4} and {5}. The column
		// of {0,4,6} must sit directly beside both upper clusters it shares points with.
		int x = find(map, 0, 0, 4, 6).getX();
		assertEquals(1, Math.abs(x - find(map, 1, 0, 1, 2, 3, 6).getX()));
		assertEquals(1, Math.abs(x - find(map, 1, 4).getX()));
	}

	@Test
	public void invertYFlipsTheLevels() throws Exception {
		Graphgram.minFilter = 1;
		final MapWindow w = show(MERGING);
		// Without inversion the merged cluster of six sits on level 3, the last row of MERGING.
		assertNotNull(find(w.map, 3, 0, 1, 2, 3, 4, 5));

		onEdt(new Runnable() { public void run() { w.invYBox.setSelected(true); }});
		// Inverted, the last row becomes level 0, so level 3 no longer holds that cluster.
		assertNotNull(find(w.map, 0, 0, 1, 2, 3, 4, 5));
		assertNull(find(w.map, 3, 0, 1, 2, 3, 4, 5));
	}

	static void mouse(final MapPanel map, final int id, final int mods, final int x, final int y) throws Exception {
		onEdt(new Runnable() { public void run() {
			// Every event is marked as button 1; the modifiers decide between zoom and move, since
			// MapPanel reads isControlDown on press.
			map.dispatchEvent(new MouseEvent(map, id, 0, mods, x, y, 1, false, MouseEvent.BUTTON1));
		}});
	}

	@Test
	public void dragZoomsIntoTheAreaAndResetViewUndoesIt() throws Exception {
		MapPanel map = show(MERGING).map;
		Cluster c = map.clusters.get(0);
		int x = map.screenX(c.getX()), y = map.screenY(c.getY());

		// a rectangle of 200 pixels around the cluster fills the plot, about 4 times as large
		mouse(map, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, x-100, y-100);
		mouse(map, MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_DOWN_MASK, x+100, y+100);
		// The release carries no modifiers; the 200 by 200 pixel rectangle is well over the
		// 3-pixel click limit, so it zooms.
		mouse(map, MouseEvent.MOUSE_RELEASED, 0, x+100, y+100);
		// The rectangle was centred on the cluster, so the cluster ends at the plot centre, with 3
		// pixels of slack for rounding.
		int cx = MapPanel.LEFT + (map.getWidth()-MapPanel.LEFT-MapPanel.RIGHT)/2;
		int cy = MapPanel.TOP + (map.getHeight()-MapPanel.TOP-MapPanel.BOTTOM)/2;
		assertEquals(cx, map.screenX(c.getX()), 3);
		assertEquals(cy, map.screenY(c.getY()), 3);

		// resetView fits all clusters again, the same view show started with, so the positions
		// match exactly.
		map.resetView();
		assertEquals(x, map.screenX(c.getX()));
		assertEquals(y, map.screenY(c.getY()));
	}

	@Test
	public void ctrlDragMovesTheView() throws Exception {
		MapPanel map = show(MERGING).map;
		Cluster c = map.clusters.get(0);
		int x = map.screenX(c.getX()), y = map.screenY(c.getY());

		int ctrl = InputEvent.BUTTON1_DOWN_MASK | InputEvent.CTRL_DOWN_MASK;
		// Ctrl on press sets moving, so the drag shifts the view by (30, -10) pixels instead of
		// drawing a rectangle.
		mouse(map, MouseEvent.MOUSE_PRESSED, ctrl, 100, 100);
		mouse(map, MouseEvent.MOUSE_DRAGGED, ctrl, 130, 90);
		mouse(map, MouseEvent.MOUSE_RELEASED, InputEvent.CTRL_DOWN_MASK, 130, 90);
		// The view follows the mouse, so the cluster moves the same 30 pixels right and 10 up.
		assertEquals(x+30, map.screenX(c.getX()), 1);
		assertEquals(y-10, map.screenY(c.getY()), 1);
	}

	@Test
	public void wheelZoomsAtTheCenter() throws Exception {
		final MapPanel map = show(MERGING).map;
		Cluster c = map.clusters.get(0);
		int cx = MapPanel.LEFT + (map.getWidth()-MapPanel.LEFT-MapPanel.RIGHT)/2;
		int dx = map.screenX(c.getX()) - cx;

		onEdt(new Runnable() { public void run() {
			// The last argument is a wheel rotation of -1, so f = 1.25^-1 = 0.8: the ranges shrink
			// to 80 % around the centre, and a cluster dx pixels from the centre ends about
			// 1.25·dx away.
			map.dispatchEvent(new MouseWheelEvent(map, MouseEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false,
					MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
		}});
		assertEquals(dx*1.25, map.screenX(c.getX()) - cx, 2);
	}

	@Test
	public void toFileSavesTheDrawingAsJpeg() throws Exception {
		final MapPanel map = show(MERGING).map;
		final File f = File.createTempFile("Graphgram", ".jpg");
		f.deleteOnExit();
		// toFile paints the panel, so it runs on the event thread like any other painting.
		onEdt(new Runnable() { public void run() { map.toFile(f.getPath()); }});

		BufferedImage img = ImageIO.read(f);
		assertEquals(map.getWidth(), img.getWidth());
		assertEquals(map.getHeight(), img.getHeight());
		Cluster c = map.clusters.get(0);
		// The first cluster's centre pixel is expected to be clearly blue, showing that the image
		// holds the drawn dot and not the white background; the margin of 40 allows for JPEG
		// colour loss.
		Color drawn = new Color(img.getRGB(map.screenX(c.getX()), map.screenY(c.getY())));
		assertTrue(drawn.toString(), drawn.getBlue() > drawn.getRed() + 40);
	}
}
