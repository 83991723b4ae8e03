/*
 * The outer shadow and RealActivityGroup override nothing; binding them only keeps Robolectric's
 * stock shadows away. TabActivities takes over LocalActivityManager.moveToState and
 * dispatchDestroy. On a record's first move it builds the child activity with Robolectric and
 * keeps the controller keyed by that record. It then writes the activity and window back into the
 * record and steps the controller toward the wanted state. dispatchDestroy destroys every
 * controller it holds.
 */
package meridian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host side of the start: Robolectric's own TabActivity shadow hands out a TabHost that was never
 * set up, and its ActivityGroup shadow no current activity. These shadows replace them with
 * nothing, so the real TabActivity runs its tabs through the real LocalActivityManager as on a
 * device. Only where that manager has the process's ActivityThread (which the host does not run)
 * launch a tab's activity or move it between states, Robolectric builds the activity, with the
 * tab activity as its parent, and takes it through the states the manager asks for.
 */
@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivity {

    /**
     * The body is empty, so every ActivityGroup method keeps its real behaviour.
     */
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(LocalActivityManager.class)
    public static class TabActivities {
        // LocalActivityManager's states of an activity record
        private static final int INITIALIZING = 1;
        private static final int CREATED = 2;
        private static final int STARTED = 3;
        private static final int RESUMED = 4;

        @RealObject
        private LocalActivityManager manager;
        /**
         * Holds only the records launched through this shadow, so later moves find their
         * controller here; dispatchDestroy empties it.
         */
        private final Map<Object, ActivityController<? extends Activity>> tabs = new HashMap<>();

        @Implementation
        protected void moveToState(@ClassName("android.app.LocalActivityManager$LocalActivityRecord") Object record,
                int desiredState) throws ClassNotFoundException {
            // The record class is not public, so its fields are read and written by reflection.
            int state = ReflectionHelpers.getField(record, "curState");
            if (state == INITIALIZING) {
                // launched as the manager does: created and started, resumed if the group is
                Intent intent = ReflectionHelpers.getField(record, "intent");
                Bundle saved = ReflectionHelpers.getField(record, "instanceState");
                ActivityController<? extends Activity> tab = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                Activity parent = ReflectionHelpers.getField(manager, "mParent");
                // Both the shadow's parent and the real mParent field are set, so getParent() and
                // framework code that reads mParent both see the tab activity.
                shadowOf(tab.get()).setParent(parent);
                // as Activity.attach does for a child: its parent, and its window inside the parent's
                ReflectionHelpers.setField(tab.get(), "mParent", parent);
                tab.get().getWindow().setContainer(parent.getWindow());
                // saved is the record's stored instance state, null on a first launch; the same
                // bundle goes to onCreate and onPostCreate.
                tab.create(saved).start().postCreate(saved);
                tabs.put(record, tab);
                ReflectionHelpers.setField(record, "activity", tab.get());
                ReflectionHelpers.setField(record, "window", tab.get().getWindow());
                // The saved state has been used by create, so it is dropped from the record.
                ReflectionHelpers.setField(record, "instanceState", null);
                state = STARTED;
                // A launch never ends below STARTED: asking for CREATED (2) becomes 3 and no step
                // below runs, while asking for RESUMED (4) lets the resume step run.
                desiredState = Math.max(desiredState, STARTED);
            }
            ActivityController<? extends Activity> tab = tabs.get(record);
            // A record with no controller here is left as it is, and its curState is not written.
            if (tab == null) {
                return;
            }
            // The steps run in this order so one call can walk several states: CREATED to RESUMED
            // runs restart then resume, and RESUMED to CREATED runs pause then stop.
            if (state == CREATED && desiredState > CREATED) {
                tab.restart();
                state = STARTED;
            }
            if (state == STARTED && desiredState == RESUMED) {
                tab.resume();
                state = RESUMED;
            }
            if (state == RESUMED && desiredState < RESUMED) {
                tab.pause();
                state = STARTED;
            }
            if (state == STARTED && desiredState == CREATED) {
                tab.stop();
                state = CREATED;
            }
            // Writing the reached state back lets the manager's next request start from it.
            ReflectionHelpers.setField(record, "curState", state);
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            // Every launched tab is destroyed, whatever the finishing flag says.
            for (ActivityController<? extends Activity> tab : tabs.values()) {
                tab.destroy();
            }
            tabs.clear();
        }
    }
}
