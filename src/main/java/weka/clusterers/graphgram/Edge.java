/*
 * Links two clusters and records how many points they share, deriving a line width and a gray
 * shade from that overlap; edges sort by overlap, largest first.
 */
package weka.clusterers.graphgram;

import java.awt.Color;
import java.io.Serializable;

public class Edge implements Comparable<Edge> , Serializable{


	private static final long serialVersionUID = -6282270387351970207L;

	int ninter;

	Cluster loCl;
	Cluster upCl;
	
	
	
	private Color col;
	private float lwidth; 

	Edge(int ninter,Cluster loCl, Cluster upCl){
		this.ninter=ninter;
		this.loCl=loCl;
		this.upCl=upCl;
		
		
		// Divides by the smaller size plus 3*Graphgram.minPts. For example, sizes 40 and 60,
		// minPts 5 and 30 shared points give 30/55, a width of about 2.7 and a gray of about 0.45.
		int minnum=Math.min(loCl.ptIDs.size(), upCl.ptIDs.size())+3*Graphgram.minPts;
		float percentInter=ninter*1.0f/minnum;
		
		lwidth=5*percentInter;
				
		// The gray stays at 0.5 until the overlap ratio passes one half, then darkens as it grows.
		float colval=(float) Math.min(0.5,1 - percentInter);	
		col=new Color(colval,colval,colval);	
	}
	
	public float getWidth(){
		return lwidth;
	}
	
	public Cluster getLowerCluster(){
		return loCl;
	}
	
	public Cluster getUpperCluster(){
		return upCl;
	}

	public Color getColor(){
		return col;
	}

	@Override
	public int compareTo(Edge o) {

		return Integer.compare(o.ninter, ninter);
	}

}
