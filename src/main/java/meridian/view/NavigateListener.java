/*
 * Callback for the navigate buttons; true means the right button.
 */
package meridian.view;

public interface NavigateListener {
	public void onNavigate(boolean right);	
}
