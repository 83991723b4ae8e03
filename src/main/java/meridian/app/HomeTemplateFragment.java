/*
 * Template fragment for the home screen that hides the header and builds its template intent with
 * the template id "home" against the configured context.
 */
package meridian.app;

import android.content.Intent;

import meridian.activity.TemplateViewFragmentLegacy;
import meridian.model.AppConfig;

public class HomeTemplateFragment extends TemplateViewFragmentLegacy {

	@Override
	public final boolean shouldShowHeader() {
		return false;
	}

	@Override
	public final Intent getTemplateIntent() {
		return new Intent(AppConfig.getInstance().context, HomeTemplateFragment.class).putExtra(
				"meridian.TemplateId", "home");
	}

}
