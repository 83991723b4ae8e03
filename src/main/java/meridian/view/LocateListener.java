/*
 * Callback that MapControlsView calls when its locate button is clicked.
 */
package meridian.view;

public interface LocateListener {
	public void onLocateTap();
}
