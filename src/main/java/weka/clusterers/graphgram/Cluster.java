/*
 * Holds one graphgram cluster: its point ids, its level, its Edge links to clusters at other
 * levels, and lists of related clusters. setParent builds a tree by attaching a cluster to the
 * root, reached over edges, that has the largest summed overlap. setPos then numbers a root and
 * its kids depth first to give x positions. setNumbNonRoot copies those positions down sameloCls
 * chains, and setDistinctLevels counts levels along the same chains. Radius and color scale with
 * the point count over Graphgram.N.
 */
package weka.clusterers.graphgram;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.iterator.TObjectIntIterator;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A single cluster.
 *
 */
public class Cluster  implements Comparable<Cluster>,Serializable {

	private static final long serialVersionUID = -7190220135438669243L;

	 public static final int UndefinedNumber=Integer.MIN_VALUE;
	
	public int level;
	TIntList cls;
	/**
	 * Stays Integer.MIN_VALUE until setPos or setNumbNonRoot assigns it; returned by getX.
	 */
	public int clusterIndex = Integer.MIN_VALUE;
	public TIntList ptIDs;
	ArrayList<Edge> edgs;
	ArrayList<Cluster> sameloCls;
	ArrayList<Cluster> sameupCls;
	
	Cluster root=null;
	Cluster parent=null;
	ArrayList<Cluster> kids=null;
	
	public int distinctLevels;
	public static int maxID =0;

	
	Cluster(TIntList ptIDs, int level){
		this.ptIDs=ptIDs;
		this.level=level;
		edgs=new ArrayList<Edge>();
		sameloCls=new ArrayList<Cluster>();
		sameupCls=new ArrayList<Cluster>();
		kids=new ArrayList<Cluster>();
	}

	/**
	 * Counts shared ids by a merge walk over two lists that must be in ascending order. For
	 * example, {1,3,5} and {3,5,7} give 2. Once one list runs out, the tail loops compare the
	 * leftover ids of the other list against the last id read.
	 */
	int intersect(TIntList ptIDs){

		TIntIterator loPts=ptIDs.iterator();
		TIntIterator upPts=this.ptIDs.iterator();

		int ninter=0;
		int loPt=0;
		int upPt=0;

		// If either list is empty, the result is 0.
		if(loPts.hasNext() && upPts.hasNext()){
			loPt=loPts.next();
			upPt=upPts.next();

			while(loPts.hasNext() && upPts.hasNext()){

				if(loPt==upPt){

					ninter++;
					loPt=loPts.next();
					upPt=upPts.next();

				}
				else if(loPt<upPt){
					loPt=loPts.next();
				}
				else{
					upPt=upPts.next();
				}

			}

			// The loop stops before comparing the pair it reached last.
			if(loPt==upPt)
				ninter++;

			while(loPts.hasNext()){
				if(upPt==loPts.next()){
					ninter++;
				}
			}

			while(upPts.hasNext()){
				if(loPt==upPts.next()){
					ninter++;
				}
			}


		}

		return ninter;
	}

	public int getX(){
		return clusterIndex;
	}

	public int getY(){
		return level;
	}

	public float getR(){
		// Point count as a fraction of Graphgram.N; for example, 50 points with N 200 gives 0.25.
		return ptIDs.size()*1.0f/Graphgram.N;
	}

	public Color getColor() {
		// Capped at 1. The base is the hue of RGB (0,0,102), and saturation (2c+1)/3 rises from
		// 1/3 to 1 while brightness 1-(2c+0.4)/3 falls from about 0.87 to 0.2.
		float colval=Math.min(1, ptIDs.size()*1.0f/Graphgram.N);

		float[] hsbVals=Color.RGBtoHSB(0, 0, 102, null);

		return 	Color.getHSBColor(hsbVals[0],(2*colval+hsbVals[1])/3f,1-(colval*2+hsbVals[2])/3);	
	}

	@Override
	public int compareTo(Cluster o) {

		if(this.level==o.level){
			if(this.ptIDs.size()==o.ptIDs.size()){

				return Integer.compare(this.hashCode(),
						o.hashCode());
			}
			
			return Integer.compare(this.ptIDs.size(),
					o.ptIDs.size());
			
		}
		else
			return Integer.compare(this.level, o.level);

	}
	
	public void setParent(){

		TObjectIntHashMap<Cluster> rootDists=new TObjectIntHashMap<Cluster>();

		Cluster myRoot=this.root;
		if(myRoot==null)
			myRoot=this;
		
		for(Edge ed:edgs){

			// compareTo acts as an identity test here, choosing the end of the edge that is not
			// this cluster.
			Cluster toCl=this.compareTo(ed.loCl)!=0?ed.loCl:ed.upCl;
			Cluster candidateRoot=toCl.root;
			if(candidateRoot==null)
				candidateRoot=toCl;
			
				// Skips targets whose root sorts at or below this cluster's root, so a parent
				// always sorts above its child and no cycle can form.
				if(myRoot.compareTo(candidateRoot)>0 || myRoot.compareTo(candidateRoot)==0){
					// not this edge as we only want edges from lower to higher nodes
					continue;
				}
				
				// Sums overlaps per target root; for example, edges sharing 4 and 6 points with
				// the same root give 10.
				rootDists.adjustOrPutValue(candidateRoot, ed.ninter,ed.ninter);
			
		}

		int maxInter=0;

		Cluster maxInterRoot=null;

		TObjectIntIterator<Cluster> it=rootDists.iterator();			

		while(it.hasNext()){

			it.advance();
			Cluster interRoot = it.key();
			int inter=it.value();

			// The comparison is strict, so among equal totals the first root iterated wins; a root
			// whose distinctLevels is not above Graphgram.minFilter is never chosen.
			if(inter>maxInter && interRoot.distinctLevels > Graphgram.minFilter){
				maxInterRoot=interRoot;
				maxInter=inter;
			}

		}

		if(maxInterRoot!=null){
			parent=maxInterRoot;
			maxInterRoot.kids.add(this);
		}

	}

	/**
	 * Assigns consecutive positions depth first to clusters that pass the level filter, stopping
	 * at Graphgram.toDisplay, and returns the next free position. A cluster that fails the filter
	 * also skips its kids.
	 */
	public int setPos(int currentPos){
			
		if(distinctLevels>=Graphgram.minFilter && currentPos<Graphgram.toDisplay){
			clusterIndex=currentPos;
			currentPos++;

			for(Cluster cl:kids){
				currentPos=cl.setPos(currentPos);
			}
		}	

		return currentPos;
	}

	/**
	 * Recurses through sameloCls and gives every cluster that has a root its root's position.
	 */
	public void setNumbNonRoot(){

		if(root!=null){
			this.clusterIndex=root.clusterIndex;
		}

		for(Cluster cl:sameloCls){
			cl.setNumbNonRoot();
		}
	}

	/**
	 * Counts distinct levels over this cluster and every cluster reached recursively through
	 * sameloCls.
	 */
	public void setDistinctLevels(){

		TIntList liDistinct=new TIntArrayList();

		addToDistinct(liDistinct);

		distinctLevels=liDistinct.size();

	}

	private void addToDistinct(TIntList liDistinct){

		if(!liDistinct.contains(level)){
			liDistinct.add(level);
		}

		for(Cluster cl:sameloCls){
			cl.addToDistinct(liDistinct);
		}
	}
	
}
