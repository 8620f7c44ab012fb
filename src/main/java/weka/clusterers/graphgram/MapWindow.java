/*
 * Builds the Graphgram viewer frame: a MapPanel in the centre, a toolbar of filter controls on
 * top, a help image on the right and a menu bar. Each toolbar control writes its value into a
 * static setting on Graphgram and then calls gr.showGraphgram(), so every change triggers a full
 * redraw. The advanced controls live in advPanel, which starts hidden and is shown or hidden from
 * the menu. The menu reads a new input file through Graphgram.readfile and setCris, and saves the
 * drawing through map.toFile. The public reset, addEdge and addCluster methods pass straight
 * through to the map panel.
 */
package weka.clusterers.graphgram;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/** Window and GUI that holds a Map panel.
 *
*/
public class MapWindow extends JFrame {

	/**
	 * Toggled by the menu item listener instead of being read from the item, so its start value
	 * must match the state given to showAdvancedItem.
	 */
	private boolean showAdvanced = false;
	/**
	 * Also flipped rather than read from the menu item, so it starts true to match the help panel,
	 * which is visible once it is added.
	 */
	private boolean showHelpPanel = true;

	/**
	 * Created in the constructor before any listener can use it; the reset button and the save
	 * item draw on it directly.
	 */
	public final MapPanel map;
	JMenuBar mbar;
	JMenu menu;
	JMenuItem helpItem, aboutItem,openItem,feedbackItem;
	/**
	 * Target of every showGraphgram() redraw and of setCris when a new file is opened.
	 */
	Graphgram gr;

	// checkbox
	JCheckBox remAllBox,rem1Box,invYBox;
	JCheckBoxMenuItem showAdvancedItem, showHelpItem;
	JComboBox<Integer> minFilter;
	JPanel advOptions;

	JPanel advPanel;
	JComboBox<Integer> intThres;
	JComboBox<Float> intThresEdge;
	JComboBox<Integer> minPts;
	JComboBox<Integer> toDispl;

	JLabel helpPanel;

	public static final String licText= "This version(1.0.0) is Freeware. (Date (YYYY/MM/DD): 201405141)";
	public static final String basicHelpLabel = "Visualize multiple clustering results of an algorithm"
			+ " for varying parameters and show relations among clusters. "
			+ " Edges between two clusters indicate that the clusters share common points though created using different parameter values. The drawn size of a cluster shows how many points it contains.";

	public static final String basicPubLabel  ="See Fast parameterless density-based clustering via random projections, A. Rivera et al., Proc. of Conference on Information and Knowledge Management(CIKM), 2013, http://dl.acm.org/citation.cfm?id=2505590";

	final String minClLabel    = "Clusters drawn if exist min. Parameter Values";
	final String minClHelp     = "Display only clusters which occur for at least the number of parameter values stated. For example,"
			+ "for a cluster with index 9 shown with 3 dots, a value of 4 will hide the cluster, a value of 3 does not.";

	final String minIntLabel ="Min. % Intersection for Equality of Clusters";
	final String minIntHelp= "Percentage of cluster points two clusters must have in common to be considered equal. Equal clusters for different parameters have the same cluster index.";

	final String minEdgeLabel ="Min. % Intersection for showing Edge";
	final String minEdgeHelp ="Percentage of cluster points two clusters must have in common such that an line is drawn between them.";

	final String maxClLabel    = "Max. Cluster to display";
	final String maxClHelpShort    = "Maximum number of clusters that are displayed. Useful, if there are a lot of clusters, " +
			"since it also speeds up computation. Clusters can also be suppressed with other settings. See Help.";

	final String maxClHelp    = "Maximum number of clusters that are displayed. Useful, if there are a lot of clusters, " +
			"since it also speeds up computation. Clusters can also be suppressed with other settings, which is the recommended way for small files. "
			+ "If the actual number of clusters exceeds the threshold. Generally, the biggest clusters are shown for a certain parameter. "
			+ "However, due to interdepencies among clusters for different parameters this is not guaranteed.";

	final String remAllLabel      = "Remove All-Points Clusters";
	final String remAllHelp       = "Do not show parameter values on y-axis for which there is just one cluster containing all points.";

	final String rem1Label = "Remove 1-Point Clusters";
	final String rem1Help  = "Do not show parameter values on y-axis for which every point is a cluster.";


	final String invYLabel = "Invert Y-Axis";
	final String invYHelp  = "Show the parameter valus on the y-axis in the opposite order, ie. switch from increasing to decreasing "
			+ "or the other way around. This also triggers a different layouting.";

	final String minPtsLabel ="Min. Cluster Points";
	final String minPtsHelp = "Minimum number of points a cluster must contain in order for it to be shown.";


	final String resViewLabel     = "Reset View";
	final String resViewHelp       = " Reset the ranges of the x-axis and y-axis as well as the origin.";

	private JMenuItem saveItem;

	/**
	 * Builds advPanel with four editable combo boxes, each bound to one static Graphgram setting
	 * and redrawing on change. It has to run before the constructor adds advPanel to the layout,
	 * because the field is only assigned here.
	 */
	void initAdvancedPanel(){
		// ADVANCED OPTIONS
		advPanel = new JPanel();
		advPanel.setVisible(showAdvanced);
		JLabel lab;
		lab= new JLabel(minIntLabel);
		lab.setToolTipText(minIntHelp);
		advPanel.add(lab);

		// percentage of intersection needed such that clusters are considered equal
		intThres = new JComboBox<Integer>();
		int i;
		// Yields 51, 55, 60, … 100: the first step, 50, is raised to 51 by Math.max, so a
		// threshold below 51 percent is never offered.
		for(i=50; i <= 100; i+=5){
			intThres.addItem(Math.max(51,i));
		}

		intThres.setEditable(true);
		// The setting is kept as a fraction, so it is scaled to a whole percent to match the
		// Integer items, e.g. 0.6 selects 60.
		intThres.setSelectedItem((int)(100.0*Graphgram.equalityThres));

		intThres.addActionListener (new ActionListener () {
			public void actionPerformed(ActionEvent arg0) {
				String newVal = intThres.getSelectedItem().toString();
				// The typed text is read as a whole percent and turned into a fraction; 75 gives
				// 0.75 and is applied, while 40 gives 0.4, fails the 0.51 test and leaves the
				// setting and the drawing unchanged.
				float percent = Integer.parseInt(newVal)*1f/100;

				if(percent >= 0.51f){
					Graphgram.equalityThres = percent;
					gr.showGraphgram();
				}
			}
		});

		intThres.setToolTipText(minIntHelp);
		advPanel.add(intThres);

		/*************** min intersection edge  **********/
		// percentage of intersection needed such that an edge is shown

		lab= new JLabel(minEdgeLabel);
		lab.setToolTipText(minEdgeHelp);
		advPanel.add(lab);

		// Items are percents that run from a very small fraction of a percent up to 100.
		intThresEdge = new JComboBox<Float>();
		intThresEdge.setToolTipText(minEdgeHelp);
		intThresEdge.addItem(0.00001f);
		intThresEdge.addItem(0.0001f);
		intThresEdge.addItem(0.001f);
		intThresEdge.addItem(0.01f);
		intThresEdge.addItem(0.1f);
		intThresEdge.addItem(1f);
		intThresEdge.addItem(5f);
		intThresEdge.addItem(10f);
		intThresEdge.addItem(20f);
		intThresEdge.addItem(40f);
		intThresEdge.addItem(80f);
		intThresEdge.addItem(95f);
		intThresEdge.addItem(100f);

		intThresEdge.setEditable(true);
		// The stored fraction is scaled by 100 so that it shows as a percent in the box.
		intThresEdge.setSelectedItem(100.0*Graphgram.edgeShownThres);

		intThresEdge.addActionListener (new ActionListener () {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				String newVal = intThresEdge.getSelectedItem().toString();
				// Read as a float percent and divided by 100 before storing, e.g. 5 becomes 0.05;
				// zero or negative entries are ignored and cause no redraw.
				float percent = Float.parseFloat(newVal);

				if(percent > 0){
					Graphgram.edgeShownThres = percent/100f;
					gr.showGraphgram();
				}
			}
		});
		advPanel.add(intThresEdge);

		/********************** min pts cluster *******************/
		// cluster must have at least x points. useful to remove tiny clusters
		lab= new JLabel(minPtsLabel);
		lab.setToolTipText(minPtsHelp);
		advPanel.add(lab);

		minPts = new JComboBox<Integer>();
		minPts.setToolTipText(minPtsHelp);
		// Offers the powers of two from 1 to 512.
		for(i=1 ; i < 1000; i *=2){
			minPts.addItem(i);
		}

		minPts.setEditable(true);
		minPts.setSelectedItem(Graphgram.minPts);

		minPts.addActionListener (new ActionListener () {
			public void actionPerformed(ActionEvent arg0) {
				String newVal = minPts.getSelectedItem().toString();
				// The value is stored as a plain point count, not a percent, and a redraw follows
				// at once.
				Graphgram.minPts = Integer.parseInt(newVal);
				gr.showGraphgram();
			}
		});

		// Sizes the box wide enough to show the value Graphgram.N.
		minPts.setPrototypeDisplayValue(Graphgram.N);
		advPanel.add(minPts);

		/********************** max. clusters to display *******************/
		// at most x clusters are displayed
		lab= new JLabel(maxClLabel);
		lab.setToolTipText(maxClHelpShort);
		advPanel.add(lab);
		
		toDispl = new JComboBox<Integer>();
		toDispl.setToolTipText(maxClHelpShort);
		// Same power-of-two choices, 1 to 512, as the minimum points box.
		for(i=1 ; i < 1000; i *=2){
			toDispl.addItem(i);
		}

		toDispl.setEditable(true);
		toDispl.setSelectedItem(Graphgram.toDisplay);

		toDispl.addActionListener (new ActionListener () {
			public void actionPerformed(ActionEvent arg0) {
				String newVal = toDispl.getSelectedItem().toString();
				Graphgram.toDisplay = Integer.parseInt(newVal);
				gr.showGraphgram();
			}
		});

		toDispl.setPrototypeDisplayValue(Graphgram.N); 
		advPanel.add(toDispl);
	}

	/**
	 * Sets up the toolbars, help image, close handling and menu, then packs and centres the frame.
	 */
	public MapWindow(Graphgram gr, String title){
		super("Map");
		// Replaces the "Map" title passed to the superclass.
		this.setTitle("GraphGram  - " + title);
		 
		this.gr = gr;
		map = new MapPanel();
		this.setLayout(new BorderLayout());

		// put checkboxes on the top
		JPanel allcmds = new JPanel();
		allcmds.setLayout(new BorderLayout());
		JPanel cmds = new JPanel();

		// Must run before advPanel is added at the bottom of allcmds.
		initAdvancedPanel();

		// label for the min. parameter values combo box
		JLabel lab = new JLabel(minClLabel);
		lab.setToolTipText(minClHelp);
		cmds.add(lab);


		
		// combo selection for cluster appearance
		minFilter = new JComboBox<Integer>();
		minFilter.setToolTipText(minClHelp);
		// Offers 1 through 19.
		for(int i=1 ; i < 20; i++){
			minFilter.addItem(i);
		}
		
	
		minFilter.setEditable(true);
		// Sizes the box wide enough to show the number of parameter values.
		minFilter.setPrototypeDisplayValue(gr.nParaValues);
		// Selects by index, so a minFilter of 1 picks item 1; the stored value has to lie between
		// 1 and 19 to match an index in the list.
		minFilter.setSelectedIndex(Graphgram.minFilter-1); 
		minFilter.addActionListener (new ActionListener () {
			public void actionPerformed(ActionEvent arg0) {
				String newVal = minFilter.getSelectedItem().toString();
				Graphgram.minFilter = Integer.parseInt(newVal);
				MapWindow.this.gr.showGraphgram();
			}
		});
		cmds.add(minFilter);

		// remove all-points clusters
		remAllBox = new JCheckBox(remAllLabel);
		remAllBox.setToolTipText(remAllHelp);
		remAllBox.setSelected(Graphgram.removeOneBorder);
		remAllBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				// Reads the box state instead of toggling the flag, so the setting always matches
				// what the box shows.
				Graphgram.removeOneBorder = remAllBox.isSelected();
				MapWindow.this.gr.showGraphgram();
			}
		});
		cmds.add(remAllBox);

		// remove one point border cluster
		rem1Box = new JCheckBox(rem1Label);
		rem1Box.setToolTipText(rem1Help);
		rem1Box.setSelected(Graphgram.removeSingleBorder);
		rem1Box.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				Graphgram.removeSingleBorder = rem1Box.isSelected();
				MapWindow.this.gr.showGraphgram();
			}
		});
		cmds.add(rem1Box);

		//Invert Y 
		invYBox = new JCheckBox(invYLabel);
		invYBox.setToolTipText(invYHelp);
		invYBox.setSelected(Graphgram.invertY);
		invYBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				// The flag is set first, then gr.invertY() runs, and the redraw comes last so that
				// it uses the new axis order.
				Graphgram.invertY = invYBox.isSelected();
				MapWindow.this.gr.invertY();
				MapWindow.this.gr.showGraphgram();
			}
		});
		cmds.add(invYBox);

		//Reset view
		ActionListener resetAction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Changes only the map's view ranges and origin and repaints; the graph is not
				// recomputed.
				map.resetView();
				map.repaint();
			}
		};

		final JButton reset = new JButton (resViewLabel);
		reset.setToolTipText(resViewHelp);
		reset.addActionListener(resetAction);
		cmds.add(reset);

		allcmds.add(cmds, BorderLayout.NORTH);
		allcmds.add(advPanel, BorderLayout.SOUTH);
		this.add(allcmds, BorderLayout.NORTH);
		this.add(map, BorderLayout.CENTER);

		// The image is loaded as a class-path resource in this class's package, so description.png
		// has to be packaged next to this class.
		helpPanel = new JLabel(new ImageIcon(getClass().getResource("description.png")));
		
		this.add(helpPanel, BorderLayout.EAST);

		// Closing the window disposes only this frame, so other windows and the JVM keep running.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		this.addWindowListener( new WindowAdapter() {
			public void windowClosing(WindowEvent e){
				e.getWindow().dispose();
			}
		});

		/************************* Menu     ****************/
		showAdvancedItem = new JCheckBoxMenuItem("Show Advanced Toolbar");
		showAdvancedItem.setState(showAdvanced);
		showAdvancedItem.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				// Flips the private flag, applies it to the panel and repacks, so the frame grows
				// or shrinks to fit the toolbar.
				showAdvanced = !showAdvanced;
				advPanel.setVisible(showAdvanced);
				pack();
			}
		});
		
		/************************* Menu     ****************/
		showHelpItem = new JCheckBoxMenuItem("Show Help Panel");
		showHelpItem.setState(showHelpPanel);
		showHelpItem.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				showHelpPanel = !showHelpPanel;
				helpPanel.setVisible(showHelpPanel);
				pack();
			}
		});

		mbar = new JMenuBar();
		menu= new JMenu("Open & Feedback & more");
		feedbackItem = new JMenuItem("Feedback/Suggestions");
		helpItem = new JMenuItem("Help");
		aboutItem = new JMenuItem("About");
		openItem = new JMenuItem("Open File...");
		saveItem = new JMenuItem("Save Graphgram as...");

		menu.add(openItem);
		menu.add(saveItem);
		menu.add(showAdvancedItem);
		menu.add(showHelpItem);
		menu.add(helpItem);
		menu.add(aboutItem);
		menu.add(feedbackItem);

		feedbackItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// The dialog is modal, so show() blocks until the user closes it.
				OkDialog dia = new OkDialog(MapWindow.this,"Feedback", true,"Please E-Mail\n contact@graphgram.example\n\n Thanks!");
				dia.show();
			}
		});

		helpItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// The help text is built from the same label and help constants used for the
				// tooltips, so editing those strings updates both places.
				OkDialog dia = new OkDialog(MapWindow.this,"Help", true," Graphgrams:\n----------------\n" + basicHelpLabel +
						"Clusters are equal, if they have a certain percentage (>51%) of points in common. They get the same cluster index and are drawn in the same (vertical) line ." +
						"\n \n\nBackground Information:\n----------------\n" + basicPubLabel +  "\n\nLicence: " + licText  +
						
						"\n\nFileformat: \n---------\nFile Structure: Each row contains output of a clusterer for a parameter. " +
						" Within a row a cluster ID is given for each point, points are separated by commas.\n" +
						"Big Example file: aggregationclusters.txt\nSmall example: Result of a clusterer run for 3 parameter values and 5 points:\n0,0,0,2,2\n0,1,1,2,2\n0,1,1,1,1\n" +
								
						"\nControls:\n----------\nRight click on cluster to see IDs (or visualize in WEKA)" +
						"Zoom by selecting area\nHold Ctrl key and left mouse button down to move center " +
						"\nTo zoom at center, rotate mouse wheel\n\n" +
						"Parameters:\n----------\n" +
						minClLabel + ": \n" + minClHelp + "\n\n" +
						minIntLabel + ": \n" + minIntHelp + "\n\n" +
						minEdgeLabel + ": \n" + minEdgeHelp + "\n\n" +
						maxClLabel + ": \n" + maxClHelp + "\n\n" +
						remAllLabel + ": \n" + remAllHelp + "\n\n" +
						rem1Label + ": \n" + rem1Help + "\n\n" +
						invYLabel + ": \n" + invYHelp + "\n\n" +
						minPtsLabel + ": \n" + minPtsHelp + "\n\n" +
						resViewLabel + ": \n" + resViewHelp);
				dia.show();
			}
		});

		aboutItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				OkDialog dia = new OkDialog(MapWindow.this,"About", true,"Graphgrams by Alex Rivera, 2014\n\n" +
						"Background Information: Fast parameterless density-based clustering via random projections, A. Rivera et al.,\n" +
						"   published in 2013 at CIKM(Conference on Information and Knowledge Management)\n" +
						"see Link: http://dl.acm.org/citation.cfm?id=2505590\n\n" +
						"Licence:"+licText +"\n\n"+  
						"Version: 2014051414140003  (Format YearMonthDay, ie. YYYYMMDD)\n\nContact: contact@graphgram.example");
				dia.show();
			}
		});

		openItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Nothing happens if the user cancels; on approval the file is parsed, handed to
				// gr through setCris and redrawn.
				JFileChooser fc = new JFileChooser();
				int returnVal = fc.showOpenDialog(MapWindow.this);

				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = fc.getSelectedFile();
					MapWindow.this.gr.setCris(Graphgram.readfile(file.getAbsolutePath()));
					MapWindow.this.gr.showGraphgram();
				}
			}});

		saveItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				
				JFileChooser fc = new JFileChooser();
				// The chooser's current directory is used to suggest a default file name,
				// Graphgram.jpg, in that folder.
				final File file = fc.getCurrentDirectory();
				
				fc.setSelectedFile(new File(file + "/Graphgram.jpg"));
				int returnVal = fc.showSaveDialog(MapWindow.this);

				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File output = fc.getSelectedFile();
					// Writes whatever the map shows to the chosen absolute path.
					map.toFile(output.getAbsolutePath());
				}
			}});
		
		mbar.add(menu);
		// Attached before the final pack so that the menu bar height is part of the packed size.
		this.setJMenuBar(mbar);

		// Packs last, after the menu bar and all panels are in place, then centres the packed size.
		this.pack();
		setLocationRelativeTo(null);
	}



	/**
	 * Passes straight to the map panel.
	 */
	public void reset(){
		map.reset();
	}

	/**
	 * Hands the edge to the map panel, which stores it for drawing.
	 */
	public void addEdge(Edge edg) {
		map.addEdge(edg);
	}

	/**
	 * Hands the cluster to the map panel, which stores it for drawing.
	 */
	public void addCluster(Cluster poi) {
		map.addCluster(poi);
	}
}
