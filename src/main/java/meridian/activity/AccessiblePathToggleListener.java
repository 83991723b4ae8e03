/*
 * Flips the "UseAccessiblePaths" flag in the private "Directions" preferences on each click, then
 * asks the fragment to rebuild its route and, only when calculateDirections returns true, shows a
 * short toast naming the path kind now in use.
 */
package meridian.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import meridian.app.StringIds;

final class AccessiblePathToggleListener implements View.OnClickListener {
	final DirectionsFragment runner;

	AccessiblePathToggleListener(DirectionsFragment paramRunnable) {
		this.runner = paramRunnable;
	}

	@Override
	public final void onClick(View paramView) {
		boolean useAccessiblePath = this.runner.getActivity().getApplication()
				.getSharedPreferences("Directions", Context.MODE_PRIVATE)
				.getBoolean("UseAccessiblePaths", false);
		SharedPreferences.Editor editor = this.runner.getActivity().getApplication()
				.getSharedPreferences("Directions", Context.MODE_PRIVATE).edit();
		editor.putBoolean("UseAccessiblePaths", !useAccessiblePath);
		editor.commit();
		// The toast is chosen from the value read before the flip, so a previous true means normal
		// paths are now in use.
		if (runner.calculateDirections()) {
			Toast
					.makeText(
							this.runner.getActivity(),
							useAccessiblePath ? StringIds.mr_directions_normal_path
									: StringIds.mr_directions_accessible_path,
							Toast.LENGTH_SHORT).show();
		}
	}
}
