/*
 * Callback that receives the index of the segment the user just selected.
 */
package meridian.view;

public interface SegmentListener {
	public void onSegmentSelected(int index);
}
