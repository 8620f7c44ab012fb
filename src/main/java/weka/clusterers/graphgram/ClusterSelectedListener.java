/*
 * Lets the graphgram view pass a selected assignment array and title on for display.
 */
package weka.clusterers.graphgram;

public interface ClusterSelectedListener {
	
	public void showClusterAssignment(int[] assignments, String title);

}
