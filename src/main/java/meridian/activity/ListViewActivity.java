/*
 * Shows a ListViewFragment for one section of list data, launched with an intent carrying the list
 * info text, section index and title. While alive it listens for the "meridian.AppClosed"
 * broadcast through ListCloseReceiver.
 */
package meridian.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import meridian.model.AppEntry;
import meridian.model.ListData;

public class ListViewActivity extends android.support.v4.app.FragmentActivity
{
    private ListViewFragment listFragment;
    private BroadcastReceiver closeReceiver = new ListCloseReceiver(this);


    public static Intent createSectionIntent(Context context, ListData data, int section)
    {
        Intent intent = null;
        // Returns null unless the data has sections and the index is in range; with three
        // sections, index 3 or -1 gives null.
        if (data != null && data.sections != null && data.sections.size() > section && section >= 0)
        {
            AppEntry section_info = data.sections.get(section);
            intent = new Intent(context, ListViewActivity.class)
                    .putExtra("meridian.ListInfo", data.info.toString())
                    .putExtra("meridian.ListSection", section)
                    .putExtra("meridian.ListTitle", section_info.getTitle());
        }
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it and listFragment stays null.
        if(savedInstanceState == null)
        {
            listFragment = new ListViewFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, listFragment).commit();
        }
        IntentFilter closeFilter = new IntentFilter();
        closeFilter.addAction("meridian.AppClosed");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(closeReceiver, closeFilter);
    }


    @Override
    protected void onDestroy()
    {
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
