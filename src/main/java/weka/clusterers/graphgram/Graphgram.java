package weka.clusterers.graphgram;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntIntHashMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * An implementation of graphgram to be used a Weka clusterer 
 */


//TODO REMOVE EMPTY LAYER!!!!!
public class Graphgram implements Serializable{

	public static final long version=2014051414140003L;
	static private final long serialVersionUID = 2014051414140003L;
	final static long versiondate=201405141;

	public Graphgram(ArrayList<int[]>cris, String title,boolean isStandAlone) {
		setCris(cris);
		this.isStandAlone = isStandAlone;
		window = new MapWindow(this, title);
	}

	// max number of clusters per level that are taken into account
	public static int toDisplay = 1000;
	// eliminate tiny clusters at lower levels, helps remove noise on the sides
	public static int minPts = 1; 

	// levels where every point is a singleton (removeSingleBorder) or where all points share one cluster (removeOneBorder)
	// are removed from both ends of the plot
	public static boolean removeSingleBorder = true;
	public static boolean removeOneBorder = true;

	/** a line is computed between clusters of consecutive levels only if they intersect on more than a% of the smaller cluster*/
	public static double edgeShownThres = 0.001;

	// if they already talk more that q% they have the same parent
	public static double equalityThres=0.51;

	//Mininum number of levels present to show it.
	public static int minFilter=3;


	// has form nPlineLevels times nbPoints, and the content is the cluster ID to which the point was assigned. The clusters ID start are continuous integers starting at 0;
	public ArrayList<int[]>cris;

	/**Number of point in each level**/
	public static int N;

	/** if it is standalone */
	public boolean isStandAlone=false;
	public int nParaValues;
	//need both classes to know about each other
	public transient MapWindow window; // used to define visualisation parameters of the graph

	/**
	 * Sets the cluster assignments of all the levels
	 * @param cris
	 */
	public void setCris(ArrayList<int[]> cris) {
		this.cris  = cris;
		// A null list becomes empty, and N is then 0. N is static, so the last instance set
		// overwrites it for all instances.
		if(this.cris==null) this.cris=new ArrayList<int[]>();
		//Number of plines levels
		this.nParaValues = this.cris.size();
		//N is the number of points in the dataset
		if(this.cris.size()==0) N=0;
		else N=this.cris.get(0).length;
	}

	/**
	 * Check if every point is alone in its cluster (the cluster ID equals the point index)
	 * @param vals
	 * @return
	 */
	boolean onlySizeOneClusters(int[] vals){
		// An empty array counts as all singletons.
		int currEle =vals.length-1;
		for (; currEle>=0;currEle--)
			if(vals[currEle]!=currEle)
				break;
		if(currEle<0)
			return true;
		else return false;
	}

	/**
	 * Check if all the points are in the same cluster
	 * @param vals
	 * @return
	 */
	boolean isOneCluster(int [] vals){
		// Arrays of length 0 or 1 count as one cluster.
		int currEle=vals.length-2;
		for(; currEle>=0 ;currEle--)
			if(vals[currEle]!=vals[currEle+1])
				break;
		if(currEle<0) return true;
		else return false;
	}	

	public static ArrayList<int[]> readfile(String path) {
		final ArrayList<int[]> matrix= new ArrayList<int[]>();
		try (BufferedReader bis = new BufferedReader(new FileReader(path))) {
			File f= new File(path);
			System.out.println(" Reading "+f.getName());
			String input=bis.readLine();
			if(input==null) {
				return matrix;
			}
			// Tokens are split on runs of whitespace and commas. Each line becomes one level, and
			// the row width is fixed by the first line.
			String [] s= input.split("[\\s,]+");
			final int N=s.length;

			do{
				s= input.split("[\\s,]+");
				// A shorter later line leaves its trailing entries at 0, and a longer one is cut to
				// that width.
				final int [] row=new int[N];
				for(int i=0; i<Math.min(s.length, N); i++){
					row[i]=Integer.parseInt(s[i]);
				}
				matrix.add(row);
			}while ((input=bis.readLine())!=null);
			return matrix;
		} catch (final IOException ex) {
			System.out.println(ex);
		}
		return matrix;
	}

	// flip the Y axis
	public void invertY(){
		int len=cris.size();
		final ArrayList<int[]> newCris = new ArrayList<int[]>(len);
		for(final int [] it : cris)
			newCris.add(new int [1]);
		for(final int [] it : cris)
			newCris.set(--len, it);
		cris=newCris;
		// Parameter values are reversed too, so labels stay matched to their levels. This needs
		// window to be set.
		final float[] currVals= window.map.parameterValues;
		if(currVals!=null){
			len=currVals.length;
			final float [] newVals=new float[len];
			for(int i=0; i<len;i++)
				newVals[i]=currVals[len-i-1];
			window.map.parameterValues=newVals;
		}	
	}

	public static boolean invertY=false;

	public void showGraphgram(){

		// start at the lowest full level (beyond that everything was singleton) and end at the top full level, I discard the levels that
		// are not full (when everything is running to the right or the left)
		int ymin=0; 
		int ymax=nParaValues-1;
		
		// Border levels are trimmed from the bottom first. If every level is a border level, ymin
		// reaches nParaValues and no level is built.
		if(removeSingleBorder||removeOneBorder)
			for(;ymin<nParaValues &&((removeOneBorder  && isOneCluster(cris.get(ymin)) )||(removeSingleBorder && onlySizeOneClusters(cris.get(ymin))))  ;ymin++ );
		
		// The top is trimmed only while more than two levels remain above ymin.
		if(removeSingleBorder||removeOneBorder)
			for(; ymax>ymin+1 &&((removeOneBorder  && isOneCluster(cris.get(ymax)) )||(removeSingleBorder && onlySizeOneClusters(cris.get(ymax))))  ; ymax--);
		/** ALl the clusters for all the levels*/
		final ArrayList<ArrayList<Cluster>> allCls = new ArrayList<ArrayList<Cluster>>();
		/**Foe each level**/
		for(int s = ymin; s<=ymax ; s++){
			/**Get the Point IDSs of all the clusters**/
			final ArrayList<TIntList> clTmp = new ArrayList<TIntList>();

			//maps a cluster ID to the index of its list in clTmp
			final TIntIntHashMap clIDs = new TIntIntHashMap();
			/**Cluster index at a level, length is nb of points in the dataset**/
			final int [] currCls = cris.get(s);
			/**For every point in the dataset at level s**/
			for(int i=0; i<N; i++){
				final int currPt=currCls[i];
				/**If there was no member already in the cluster index*/
				if(!clIDs.contains(currPt)){
					/**Puts the Cluster index associated with it**/
					clIDs.put(currPt,clTmp.size());
					/**Initialize as TIntList (no boxing to Integer)**/
					final TIntList newL = new TIntArrayList();
					/**Add the point index*/
					newL.add(i);
					//Add a new list of enitity IDs to the tmp list
					clTmp.add(newL);
				}else
					/** We already know the cluster index*/
					clTmp.get(clIDs.get(currPt)).add(i);
			}
			/**Only keep the clusters with at least minPts points **/ 

			final ArrayList<TIntList> clTmpLong = new ArrayList<TIntList>();
			for(final TIntList li : clTmp)
				if(li.size()>=minPts){
					li.sort();
					clTmpLong.add(li);
				}
			// Only an empty lowest level is skipped. Empty levels higher up stay as empty lists,
			// so edges are built between consecutive non-skipped levels.
			if(clTmpLong.isEmpty() && s==ymin){
				ymin++;
				//TODO REMOVE THE ENPTY LAYER
				continue;
			}
			// Sorting by descending size makes the toDisplay caps below keep the largest clusters.
			Collections.sort(clTmpLong, new Comparator<TIntList>() {@Override
			public int compare(TIntList o1, TIntList o2) {return -Integer.compare(o1.size(), o2.size());  }});

			/** Create the Cluster Classes */
			final ArrayList<Cluster> clustersThisLevel = new ArrayList<Cluster>();
			for(final TIntList ptIDs: clTmpLong){
				// The level stored is the index in cris, which differs from the index in allCls
				// once bottom levels are trimmed.
				final Cluster cl = new Cluster(ptIDs, s  );
				clustersThisLevel.add(cl);
			}
			allCls.add(clustersThisLevel);
		}
		/**Add the edges between clusters*/
		final ArrayList<Edge> allEdges = new ArrayList<Edge>();

		for(int s=1; s<allCls.size(); s++){
			//For the previous Z value layer
			final ArrayList<Cluster> lowerCls = allCls.get(s-1);
			//for the current Z value layer 
			final ArrayList<Cluster> upperCls = allCls.get(s);
			//Start from clusters with the most nodes
			final Iterator<Cluster> upperClsIt = upperCls.iterator();
			for(int i=0; i<Math.min(upperCls.size(),toDisplay) ; i++){
				final Cluster upCl = upperClsIt.next();

				final Iterator<Cluster> lowerClsIt = lowerCls.iterator();
				for(int j=0; j< Math.min(lowerCls.size(),toDisplay) ; j++){
					final Cluster loCl=lowerClsIt.next();
					//Whether we want to keep them
					final int ninter = upCl.intersect(loCl.ptIDs);
					// The edge threshold is relative to the smaller cluster. With sizes 2000 and
					// 500 it is 0.001*500 = 0.5, so a single shared point already makes an edge.
					if(ninter >edgeShownThres*Math.min(loCl.ptIDs.size(), upCl.ptIDs.size())){
						final Edge edg=new Edge(ninter,loCl,upCl);
						allEdges.add(edg);
						//add the same edge, do not double count
						upCl.edgs.add(edg);
						loCl.edgs.add(edg);
						// Points of one level are split among disjoint clusters, so with
						// equalityThres above 0.5 at most one lower cluster can share more than
						// that share of the larger cluster; each cluster thus gets at most one
						// same-cluster per neighbouring level. Example: sizes 2000 and 500 need
						// more than 0.51*2000 = 1020 shared points.
						if(ninter > equalityThres * Math.max(loCl.ptIDs.size(), upCl.ptIDs.size())){
							loCl.sameupCls.add(upCl);
							upCl.sameloCls.add(loCl);
						}
					}
				}
			}
		}	

		int maxInBetween=0;
		// this loop try to find upper computed parents (hach)
		for(int s=allCls.size()-1; s>1; s--){
			//Start from clusters with the most nodes

			final Iterator<Cluster> upperClsIt = allCls.get(s).iterator();
			for(int i=0 ; i< Math.min(allCls.get(s).size(),toDisplay) ; i++){
				final Cluster upcl = upperClsIt.next();
				//go down 2 because the distance betwee level 1 and 3 = distance between level 1 and the one in between
				for(int s2=s-2; s2>= Math.max(0,s-maxInBetween); s2--){
					final Iterator<Cluster> lowerClsIt = allCls.get(s2).iterator();
					boolean found=false;
					for(int j=0; (!found) && j< Math.min(allCls.get(s2).size(),toDisplay) ; j++){
						final Cluster locl = lowerClsIt.next();
						final int ninter = upcl.intersect(locl.ptIDs);
						if(ninter  > equalityThres * Math.max(locl.ptIDs.size(), upcl.ptIDs.size())){
							if(locl.sameupCls.isEmpty()){
								/**DO not add the edges, they are not real****/
								locl.sameupCls.add(upcl);
								upcl.sameloCls.add(locl);
							}
							found=true;	
						}
					}
				}
			}	
		}

		final ArrayList<Cluster> roots = new ArrayList<Cluster>();

		for(int s = 0; s<allCls.size(); s++){
			final ArrayList<Cluster> cls=allCls.get(s);
			final Iterator<Cluster> clsIt = cls.iterator();
			for(int i=0; i< Math.min(cls.size(),toDisplay) ; i++){
				final Cluster cl = clsIt.next();
				if(!cl.sameupCls.isEmpty()){
					//follow the first same upper cluster to find the root
					Cluster ro=cl;
					// This follows the first same-upper link up to the topmost cluster. Clusters
					// with no such link are the roots themselves and get no root field set.
					while(!ro.sameupCls.isEmpty())
						ro=ro.sameupCls.get(0);
					cl.root=ro;
				}
				else
					roots.add(cl);
			}
		}
		
		
		/**
		 * Count the distinct levels of each root
		 */
		for(final Cluster cl: roots) cl.setDistinctLevels();
		/**Find the closest non empty parent but several parent so not OK*/
		for(final Cluster cl: roots) cl.setParent();
		/** Set the position*/
		int currentPos=0;
		for(final Cluster cl: roots)
			/**Not positioned yet and without parent***/
			if(cl.clusterIndex==Integer.MIN_VALUE && cl.parent==null && cl.distinctLevels >= minFilter)
				if(currentPos<=toDisplay)
					currentPos = cl.setPos(currentPos);
		
		
		for(final Cluster cl: roots)
			if( cl.distinctLevels >= minFilter)
				cl.setNumbNonRoot();


		
		float oCrossing=Float.MAX_VALUE;

		// Each trial recomputes the cost over all edges. A pass is about roots squared times
		// edges, so reordering runs only for fewer than 100 roots.
		if(roots.size()<100) 
			for(int o=0; o<3; o++){// number of reshuffle

				/**Reshuffle positions*/
				for(final Cluster cl: roots){

					if(cl.clusterIndex==Integer.MIN_VALUE)  continue;
					//In case another reshuffle has been made this iteration loop; a rejected last trial
					//leaves the non-root indices at its layout
					for(final Cluster tmpcl: roots)
						if( tmpcl.distinctLevels >= minFilter)
							tmpcl.setNumbNonRoot();
					oCrossing = computeCrossing(allEdges);
					for(final Cluster cl2: roots){
						if(cl2==cl ||  cl2.clusterIndex==Integer.MIN_VALUE) continue;
						final int oPoscl=cl.clusterIndex;
						final int oPoscl2=cl2.clusterIndex;
						cl.clusterIndex=oPoscl2;
						cl2.clusterIndex=oPoscl;
						/**Only update if it is above minFilter *********/
						for(final Cluster tmpcl: roots)
							if( tmpcl.distinctLevels >= minFilter)
								tmpcl.setNumbNonRoot();
						// Non-root indices follow their roots, so they are refreshed before the
						// cost is measured.
						final float nCrossing = computeCrossing(allEdges);
						// Ties are undone as well, so a swap or move is kept only when it strictly
						// lowers the cost.
						if(nCrossing  >= oCrossing ){
							cl.clusterIndex=oPoscl;
							cl2.clusterIndex=oPoscl2;
						}
						else oCrossing = nCrossing;
					}
				}

				/**Update again the cluster indexes of non roots after reshuffling **/
				for(final Cluster tmpcl: roots)
					if( tmpcl.distinctLevels >= minFilter)
						tmpcl.setNumbNonRoot();		

				/**Change the position */
				for(final Cluster cl: roots){

					if(cl.clusterIndex==Integer.MIN_VALUE)  continue;
					for(final Cluster tmpcl: roots)
						if( tmpcl.distinctLevels >= minFilter)
							tmpcl.setNumbNonRoot();
					oCrossing = computeCrossing(allEdges);

					// Moves cl to slot k the way a list remove plus insert would. Example: cl at 5
					// moved to 2 turns the roots at 2, 3 and 4 into 3, 4 and 5. Unpositioned
					// roots, at Integer.MIN_VALUE, match neither range and stay put.
					for(int k=0; k <currentPos ; k++){
						if(cl.clusterIndex==k) continue;

						final int oldnumb = cl.clusterIndex;
						//Shift the clusters between the old and the new position
						for(final Cluster tmpcl: roots)
							if(tmpcl.clusterIndex >= k && tmpcl.clusterIndex < oldnumb) tmpcl.clusterIndex++;
							else if (tmpcl.clusterIndex <= k &&tmpcl.clusterIndex > oldnumb) tmpcl.clusterIndex--;


						cl.clusterIndex=k;

						for(final Cluster tmpcl: roots)
							if( tmpcl.distinctLevels >= minFilter)//Update the nonroot IDs
								tmpcl.setNumbNonRoot();

						final float nCrossing = computeCrossing(allEdges);

						if(nCrossing  >= oCrossing )
						{
							//Put back to same
							for(final Cluster tmpcl: roots)
								if(tmpcl.clusterIndex > k && tmpcl.clusterIndex <= oldnumb) tmpcl.clusterIndex--;
								else if (tmpcl.clusterIndex < k && tmpcl.clusterIndex >= oldnumb) tmpcl.clusterIndex++;
							cl.clusterIndex=oldnumb;
						}
						else oCrossing = nCrossing;
					}
				}
				for(final Cluster tmpcl: roots)
					if( tmpcl.distinctLevels >= minFilter)
						tmpcl.setNumbNonRoot();	
			}
		// Put everything in the window to draw.
		window.reset();
		// Only positioned clusters are drawn, and only edges whose two ends are both positioned.
		for(int s = 0; s<allCls.size(); s++){
			final ArrayList<Cluster> cls=allCls.get(s);
			for(final Cluster cl: cls)
				if(cl.clusterIndex!=Integer.MIN_VALUE) window.addCluster(cl);
		}

		for(final Edge edg: allEdges)
			if(edg.upCl.clusterIndex!=Integer.MIN_VALUE && edg.loCl.clusterIndex!=Integer.MIN_VALUE)
				window.addEdge(edg);
		window.setVisible(true);
		window.repaint();
		System.out.println("Done");
	}

	/**
	 * Get the crossing of all the edges of the graphgram
	 * Basically weight of the edge time the abs of the difference in position
	 * @param allEdges
	 * @return
	 */
	float computeCrossing(final ArrayList<Edge> allEdges){

		float res=0;
		for(final Edge e : allEdges){
			// Edges with an unpositioned end are not drawn, so they add no cost.
			if(e.loCl.clusterIndex == Integer.MIN_VALUE || e.upCl.clusterIndex==Integer.MIN_VALUE) continue;

			// Adding 3*minPts damps edges touching tiny clusters. With minPts 1, sizes 2 and 50
			// and 2 shared points the weight is 2/(2+3) = 0.4 instead of 1.0.
			final int minnum= Math.min(e.loCl.ptIDs.size(), e.upCl.ptIDs.size())+ 3*minPts; //in case a cluster contrain very few points
			float percentInter= e.ninter *1.0F/minnum;

			// The cost is the horizontal distance between the two ends times the overlap weight.
			res+= Math.abs(e.loCl.clusterIndex-e.upCl.clusterIndex)* percentInter; //abs
		}
		return res;
	}

	public static void main(String[] args) {

		final String path ="aggregation.txt";

		final ArrayList<int[]>cris=readfile(path);
		final Graphgram gr=new Graphgram( cris, path,true);
		gr.showGraphgram();
	}


}
