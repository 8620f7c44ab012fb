/*
 * Runs a Weka clusterer over the same data once for each value in a comma-separated parameter
 * list. Each value is applied through a setter found by reflection, one assignment array is
 * collected per run, and the arrays are handed to a Graphgram for display. When a cluster file is
 * set, buildClusterer loads the arrays from that file instead of clustering. The object registers
 * itself as the Graphgram's selection listener, and showClusterAssignment stores the chosen
 * assignments and opens a plot whose evaluation calls back into clusterInstance, which reads that
 * stored array. Options are kept as strings and round-trip through getOptions and setOptions.
 */
package weka.clusterers;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JFrame;

import weka.clusterers.graphgram.ClusterSelectedListener;
import weka.clusterers.graphgram.Graphgram;
import weka.core.Capabilities;
import weka.core.CapabilitiesHandler;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;
import weka.gui.explorer.ClustererAssignmentsPlotInstances;
import weka.gui.explorer.ExplorerDefaults;
import weka.gui.visualize.VisualizePanel;

/**
 * Visualize multiple clustering results of an algorithm for varying parameters
 * and show relations among clusters. <p>
 * Edges between two clusters indicate that the clusters share common points
 * though created using different parameter values. The drawn size of a cluster
 * shows how many points it contains.<p>
 * <p>
 * See Fast parameterless density-based clustering via random projections,
 * Proc. of Conference on Information and Knowledge
 * Management(CIKM), 2013, 
 * <a href="http://dl.acm.org/citation.cfm?id=2505590"> http://dl.acm.org/citation.cfm?id=2505590</a>
 *
 */
public class GraphGramVisualizer implements Clusterer,Serializable,OptionHandler,CapabilitiesHandler,ClusterSelectedListener{

	private static final long serialVersionUID = -3089805083392344005L;

	public String globalInfo(){
		return "Visualize multiple clustering results of an algorithm for varying parameters and show relations among clusters.  "
				+ "Edges between two clusters indicate that the clusters share common points though created using "
				+ "different parameter values. The drawn size of a cluster shows how many points it contains."+
				"See Fast parameterless density-based clustering via random projections, K. Lindqvist et al., Proc. of Conference "
				+ "on Information and Knowledge Management(CIKM), 2013, http://dl.acm.org/citation.cfm?id=2505590";
	}	

	/**
	 * One int array per parameter value, in list order; entry i of each array is the cluster id
	 * given to instance i of data.
	 */
	ArrayList<int[]> cris;
	/**
	 * Not serialized; each buildClusterer call creates it again.
	 */
	transient Graphgram gr;
	public Instances data;
	/**
	 * Assignments currently plotted, indexed by an instance's position in data and read by
	 * clusterInstance.
	 */
	public int[] clusterAssignments;
	public String optionString;

	/**
	 * Clusters the data once for each parameter value and stores the
	 * resulting cluster assignments.
	 * @param clr The clusterer which is used to cluster the data for each parameter value
	 * @param data Data to cluster
	 * @param dparas given parameter value list 
	 */
	public void computeGraphgram(final Clusterer clr,final Instances data, float[] dparas){

		this.data=data;

		cris=new ArrayList<int[]>();
		// The int setter is used only when every value has no fractional part; for example
		// 10,9,...,1 picks an int setter, while 0.5,1 picks a float one.
		boolean areInts=true;

		for(float o:dparas){
			areInts = areInts && o==Math.round(o);
		}
		Method method = null;


		// Lookup order is the int or float setter first, then a double setter; if neither exists,
		// the first lookup's exception is wrapped in an IllegalArgumentException. Method.invoke
		// widens the boxed int or float when the double setter was picked.
		try {
			System.out.println(" Creating method to invoke"+strParaFct);
			if(areInts)
				method = clr.getClass().getMethod(strParaFct, Integer.TYPE);
			else
				method = clr.getClass().getMethod(strParaFct, Float.TYPE);									
		} catch (NoSuchMethodException | SecurityException e) {
			
			try{
				method = clr.getClass().getMethod(strParaFct, Double.TYPE);	
			}catch (NoSuchMethodException | SecurityException ex) {
				throw new IllegalArgumentException("No int, float or double setter "+strParaFct+" in "+clr.getClass().getName(), e);
			}
		}
		
		// Each pass sets the parameter and then rebuilds the same clusterer object on the full
		// data, so the build sees the new value.
		for(float para:dparas){
				System.out.println(" Calling cluster method for "+para);
				try {
					if(areInts){
						method.invoke(clr,(int)para);
					}
					else{
						method.invoke(clr,para);
					}
				} catch (IllegalAccessException | IllegalArgumentException
						| InvocationTargetException e) {					
					// A failed setter call is only printed, and the pass still clusters with
					// whatever value the clusterer already held.
					e.printStackTrace();
				}

				// The array starts as all zeros, so if building or assigning throws partway, the
				// remaining instances stay at 0 and the array is still added.
				int[] currCls=new int[data.size()];
				int index=0;
				try {
					clr.buildClusterer(data);

					for(Instance inst:data){
						currCls[index]=clr.clusterInstance(inst);
						index++;
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
				cris.add(currCls);
		}

		// All zeros, one slot per instance, until a selection replaces it through
		// showClusterAssignment.
		clusterAssignments=new int[data.size()];

	}

	/**
	 * Clusters the data for each given parameter value (or reads the cluster
	 * assignments from file) and opens the visualization.
	 */
	public void buildClusterer(Instances data) throws Exception{
        
		// A file name of length 0 or 1, or the default marker text, means the data is clustered;
		// any other value is read as a cluster file.
		if(clusterFile.length()<=1 || clusterFile.equals(clusterDefault)){
			System.out.println(" Creating Clusterer Instance for "+clusterClassName);
			// Needs a public no-argument constructor on the class named by the clusterClassName
			// option.
			Clusterer algo=(Clusterer) Class.forName(clusterClassName).getConstructor().
					newInstance();

			// For example "10,9,8" becomes {10f, 9f, 8f}; a non-numeric entry throws
			// NumberFormatException out of this method.
			String paras[]=strParaList.split(",");
			float dparas[]=new float[paras.length];
			int paraIndex=0;
			for(String para:paras){
				dparas[paraIndex]=(float) Double.parseDouble(para);
				paraIndex++;
			}


			computeGraphgram(algo,data,dparas); 
			gr=new Graphgram(cris,clusterClassName,false);
			// The parameter values reach the map only on the clustering path, not when reading a
			// file.
			gr.window.map.parameterValues=dparas;

		}		
		else{
			System.out.println(" Reading file containing cluster values"+clusterFile);
			cris=Graphgram.readfile(clusterFile);
			gr=new Graphgram(cris,clusterFile,false);	
		}

		// Must be set before showing, so that selections in the map reach showClusterAssignment on
		// this object.
		gr.window.map.showSelectedCls=this;

		System.out.println(" Opening Visualization");

		gr.showGraphgram();

	}


	/**
	 * Finds the instance's position in data by reference identity (==) rather than by value, then
	 * returns the stored assignment at that position. An equal but distinct Instance object is not
	 * matched.
	 */
	@Override
	public int clusterInstance(Instance instance) throws Exception {

		int i=0;
		for(Instance inst:data){
			if(inst==instance)
				break;
			i++;
		}


		return clusterAssignments[i];
	}

	@Override
	public double[] distributionForInstance(Instance instance)
			throws Exception {

		return null;
	}

	@Override
	public int numberOfClusters() throws Exception {

		return 2;
	}	

	@Override
	public Capabilities getCapabilities() {
		// Accepts only numeric attributes with no class attribute.
		Capabilities result = new Capabilities(this);

		result.disableAll();
		// attributes
		result.enable(Capabilities.Capability.NO_CLASS);
		result.enable(Capabilities.Capability.NUMERIC_ATTRIBUTES);
		return result;
	}

	private String clusterClassName="weka.clusterers.SimpleKMeans";
	private String strParaList="10,9,8,7,6,5,4,3,2,1";
	private String strParaFct= "setNumClusters";

	/** Marker value meaning that no cluster file is set. **/
	final String clusterDefault="Not Set => Use Clusterer instead";
	/**
	 * Starts with the same text as clusterDefault, so buildClusterer clusters by default.
	 */
	private String clusterFile="Not Set => Use Clusterer instead";

	public Enumeration<Option> listOptions() {
		Vector<Option> result = new Vector<Option>();
		result.addElement(new Option("\tclusterClassName.\n\t(default SimplekMeans).",
				"clusterClassName", 1, "-clusterClassName <String>"));		
		result.addElement(new Option("\tParameterSetFunction.\n\t(default setNumClusters).",
				"ParameterSetFunction", 1, "-paraSetter <String>"));
		result.addElement(new Option("\tParameterValues.\n\t(default 1,2,3,4,5,6,7,8,9,10).",
				"ParameterValues", 1, "-vals <String>"));
		result.addElement(new Option("\tReadClusterFile.\n\t(default No FilePath set).",
				"ReadClusterFile", 1, "-readClustersFile <String>"));
		return result.elements();
	}

	public String getParameterSetFunction() {
		return strParaFct;
	}

	public void setParameterSetFunction(String name) {
		strParaFct= name;
	}
	
	public String getParameterValues() {
		return strParaList;
	}

	public void setParameterValues(String name) {
		strParaList= name;
	}

	public String getClusterClass() {
		return clusterClassName;
	}

	public void setClusterClass(String name) {
		clusterClassName= name;
	}
	
	public String getReadClustersFile() {
		return clusterFile;
	}

	public void setReadClustersFile(String temp) {
		clusterFile=temp;
	}

	/**
	 * Emits four flag/value pairs in the form setOptions reads; the file flag is included even
	 * when it holds the default marker.
	 */
	public String[] getOptions() {
		Vector<String> result = new Vector<String>();

		result.add("-clusterClassName");
		result.add(""+getClusterClass());
		result.add("-paraSetter");
		result.add(""+getParameterSetFunction());
		result.add("-vals");
		result.add(""+getParameterValues());
		result.add("-readClustersFile");
		result.add(""+getReadClustersFile());

		return result.toArray(new String[result.size()]);
	}

	/**
	 * Utils.getOption returns an empty string for an absent flag, so each missing option keeps its
	 * current value.
	 */
	public void setOptions(String[] options) throws Exception {

		// General
		String temp = Utils.getOption("clusterClassName", options);
		if (temp.length() > 0) {
			this.setClusterClass(temp);
		}		
		// parameter set function
		temp = Utils.getOption("paraSetter", options);
		if (temp.length() > 0) {
			this.setParameterSetFunction(temp);
		}

		// parameter values
		temp = Utils.getOption("vals", options);
		if (temp.length() > 0) {
			this.setParameterValues(temp);
		}
		
		/// Read clusters file
		temp = Utils.getOption("readClustersFile", options);
		if (temp.length() > 0) {
			this.setReadClustersFile(temp);
		}
		
	}

	@Override
	public void showClusterAssignment(int[] assignments, String title) {
		// Stored first, because the evaluation below calls clusterInstance on this object, and
		// that call reads this array.
		clusterAssignments=assignments;			
		VisualizePanel	currentVis = new VisualizePanel();
		currentVis.setName("Graphgram  ");
		try {
			ClustererAssignmentsPlotInstances plotInstances =	
					ExplorerDefaults.getClustererAssignmentsPlotInstances();			

			ClusterEvaluation eval=new ClusterEvaluation();
			eval.setClusterer(this);
			// Runs over the data kept by computeGraphgram and assigns every instance through
			// clusterInstance.
			eval.evaluateClusterer(data ,"",false);	

			plotInstances.setInstances(data);
			plotInstances.setClusterEvaluation(eval);
			plotInstances.setClusterer(this);
			plotInstances.setUp();
			currentVis.addPlot(plotInstances.getPlotData("Hello"));


		} catch (Exception e) {				
			// A failure while building the plot is only printed, and the frame is still shown with
			// whatever the panel holds.
			System.err.println(e);
		}

		final JFrame jf = 
				new JFrame(title);
		jf.setSize(500, 400);
		jf.getContentPane().setLayout(new BorderLayout());
		jf.getContentPane().add(currentVis, BorderLayout.CENTER);
		// Closing disposes only this frame and leaves the Graphgram window open.
		jf.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				jf.dispose();
			}
		});			
		jf.setVisible(true);



	}

}
