/*
 * Callback that MapControlsView calls when its compass button is clicked.
 */
package meridian.view;

public interface CompassListener {
	public void onCompassTap();
}
