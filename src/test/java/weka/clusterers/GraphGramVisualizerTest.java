/*
 * Tests the Weka clusterer that builds a graphgram from data and shows it. Each test builds it on
 * thirty seeded 2-D points in three groups, then inspects the window and map panel it exposes
 * through its fields. The tests check that options round-trip and that clusterings are read from a
 * file. They also drive the map with synthetic right clicks sent on the event thread, then compare
 * the listener's point assignment and the visible frames.
 */
package weka.clusterers;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import weka.clusterers.graphgram.Cluster;
import weka.clusterers.graphgram.MapPanel;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;
import weka.core.Option;

public class GraphGramVisualizerTest {

	/** Three groups of ten 2-D points. */
	static Instances groups(){
		ArrayList<Attribute> atts = new ArrayList<Attribute>();
		atts.add(new Attribute("x"));
		atts.add(new Attribute("y"));
		Instances data = new Instances("groups", atts, 30);
		// A fixed seed makes the points, and so the clusters asserted on below, the same on every
		// run.
		Random r = new Random(1);
		double[][] centres = {{0, 0}, {10, 0}, {0, 10}};
		for(double[] c : centres)
			for(int i = 0; i < 10; i++)
				data.add(new DenseInstance(1, new double[]{c[0]+r.nextGaussian(), c[1]+r.nextGaussian()}));
		return data;
	}

	@After
	public void closeWindows(){
		// Disposing every frame keeps visibleFrames in later tests from seeing windows or dialogs
		// left over from this one.
		for(Frame f : Frame.getFrames()) f.dispose();
	}

	@Test
	public void buildClustersOncePerParameterValueAndDrawsThem() throws Exception {
		GraphGramVisualizer gv = new GraphGramVisualizer();
		gv.buildClusterer(groups());

		assertEquals(10, gv.cris.size());
		MapPanel map = gv.gr.window.map;
		assertTrue(gv.gr.window.isVisible());
		// Level i is expected to carry parameter value 10-i, the mapping the title check in the
		// right-click test relies on.
		assertArrayEquals(new float[]{10, 9, 8, 7, 6, 5, 4, 3, 2, 1}, map.parameterValues, 0f);
		assertFalse(map.clusters.isEmpty());
		assertFalse(map.edges.isEmpty());
		assertSame(gv, map.showSelectedCls);
		// k = 3 finds the three groups
		for(Cluster cl : map.clusters)
			if(cl.getY() == 7) assertEquals(10, cl.ptIDs.size());
	}

	@Test
	public void listedOptionsRoundTripAndTheListedFileFlagReadsTheFile() throws Exception {
		Enumeration<Option> opts = new GraphGramVisualizer().listOptions();
		while(opts.hasMoreElements()){
			// The flag is the first word of each option's synopsis; each flag is set with the same
			// placeholder argument and must come back from getOptions followed by it.
			String flag = opts.nextElement().synopsis().split(" ")[0];
			GraphGramVisualizer gv = new GraphGramVisualizer();
			gv.setOptions(new String[]{flag, "value"});
			List<String> back = Arrays.asList(gv.getOptions());
			assertEquals(flag, "value", back.get(back.indexOf(flag)+1));
		}

		File f = File.createTempFile("clusters", ".txt");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		// Four rows of six labels; the first three split the entries into {0,1,2} and {3,4,5},
		// which is where the six clusters come from.
		w.write("0,0,0,1,1,1\n0,0,0,1,1,1\n0,0,0,1,1,1\n0,0,0,0,0,0\n");
		w.close();
		GraphGramVisualizer gv = new GraphGramVisualizer();
		gv.setOptions(new String[]{"-readClustersFile", f.getPath()});
		assertEquals(f.getPath(), gv.getReadClustersFile());
		gv.buildClusterer(groups());

		// Levels read from a file have no parameter values, so the map labels them by level index.
		assertNull(gv.gr.window.map.parameterValues);
		assertTrue(gv.gr.window.getTitle().contains(f.getPath()));
		// the all-points level is trimmed, two clusters on three levels are drawn
		assertEquals(6, gv.gr.window.map.clusters.size());
	}

	@Test
	public void rightClickOnClusterShowsItsPointsInWeka() throws Exception {
		GraphGramVisualizer gv = new GraphGramVisualizer();
		gv.buildClusterer(groups());
		MapPanel map = gv.gr.window.map;
		Cluster cl = map.clusters.get(0);

		// The click lands on the cluster's own centre pixel, which MapPanel.clusterAt matches
		// within the dot's radius.
		rightClick(map, map.screenX(cl.getX()), map.screenY(cl.getY()));

		// One entry per point of groups(): points of the clicked cluster are 1 and all others 0,
		// as MapPanel.showCluster builds the array for its listener.
		int[] expected = new int[30];
		for(int i = 0; i < cl.ptIDs.size(); i++) expected[cl.ptIDs.get(i)] = 1;
		assertArrayEquals(expected, gv.clusterAssignments);
		List<String> titles = new ArrayList<String>();
		for(Frame f : visibleFrames()) titles.add(f.getTitle());
		// The dialog title names the level by its parameter value, 10 minus the level.
		assertTrue(titles.toString(), titles.contains("Cluster " + cl.getX() + " for parameter value " + (10-cl.getY())));
	}

	@Test
	public void rightClickAwayFromClustersDoesNothing() throws Exception {
		GraphGramVisualizer gv = new GraphGramVisualizer();
		gv.buildClusterer(groups());
		int[] before = gv.clusterAssignments;
		MapPanel map = gv.gr.window.map;

		// A point at -0.9 on both axes, which the test expects to hit no cluster dot.
		rightClick(map, map.screenX(-0.9), map.screenY(-0.9));

		// The same array reference shows the listener was never called, and the frame check shows
		// no dialog was opened either.
		assertSame(before, gv.clusterAssignments);
		assertEquals(Collections.singletonList(gv.gr.window), visibleFrames());
	}

	static List<Frame> visibleFrames(){
		List<Frame> frames = new ArrayList<Frame>();
		for(Frame f : Frame.getFrames()) if(f.isVisible()) frames.add(f);
		return frames;
	}

	/** Pressed on the event thread, as AWT does, since MouseEvent may not be set up on another. */
	static void rightClick(final MapPanel map, final int x, final int y) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Only MOUSE_PRESSED is sent, since MapPanel handles the right button in
				// mousePressed; BUTTON3_DOWN_MASK makes SwingUtilities.isRightMouseButton true.
				map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
						InputEvent.BUTTON3_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON3));
			}
		});
	}
}
