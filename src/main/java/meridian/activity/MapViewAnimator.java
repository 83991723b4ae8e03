/*
 * ViewAnimator that ignores requests to display the child already shown, so repeated showMap calls
 * leave the current view alone.
 */
package meridian.activity;

import android.content.Context;
import android.widget.ViewAnimator;

final class MapViewAnimator extends ViewAnimator {
	
	final MapHostFragment host;
	
	MapViewAnimator(MapHostFragment host, Context context) {
		super(context);
		this.host = host;
	}

	@Override
	public final void setDisplayedChild(int whichChild) {
		if (whichChild != getDisplayedChild()) {
			super.setDisplayedChild(whichChild);
		}
	}
}
