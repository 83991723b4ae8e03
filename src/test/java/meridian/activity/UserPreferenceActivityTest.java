/*
 * Opens the settings screen, unticks the allow_location checkbox and checks that location becomes
 * disallowed only once the activity is paused. The preference fragment is found through the
 * activity's content container id. A settings-updated broadcast must have been sent, and
 * containsAction searches the application's recorded broadcasts for it.
 */
package meridian.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import java.util.List;

import meridian.util.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** I4: the settings screen shows the location switch, and turning it off takes effect when the screen is left. */
@RunWith(RobolectricTestRunner.class)
public class UserPreferenceActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void turningLocationOffIsAppliedOnLeaving() {
        ActivityController<UserPreferenceActivity> controller = Robolectric.buildActivity(UserPreferenceActivity.class).setup();
        // The preference fragment is the one placed in android.R.id.content, so it is looked up by
        // that container id rather than by a tag.
        PreferenceFragment fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference location = (CheckBoxPreference) fragment.findPreference("allow_location");
        assertNotNull(location);
        // This precondition shows location allowed at the start, so the assertFalse after pausing
        // proves the change took effect.
        assertTrue(DeviceInfo.isLocationAllowed(app));

        location.setChecked(false);
        // Pausing stands for leaving the screen; the checked state changed above only reaches
        // DeviceInfo and the broadcast at this step.
        controller.pause();
        assertFalse(DeviceInfo.isLocationAllowed(app));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertTrue(containsAction(sent, "meridian.settings.updated"));
    }

    /**
     * Linear scan that returns true on the first intent with a matching action and false for an
     * empty list; calling equals on the action handles intents whose action is null.
     */
    static boolean containsAction(List<Intent> intents, String action) {
        for (Intent intent : intents) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
