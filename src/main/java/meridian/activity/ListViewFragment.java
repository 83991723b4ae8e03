/*
 * Shows list rows inside a HeaderListLayout. The data comes either from a URL loaded by
 * ListLoadTask or from JSON in the ListViewActivity's intent. onCreate reads that intent and may
 * start a load before onCreateView builds the view. The task then calls showList, which flattens
 * the data into items for ItemAdapter and ItemClickListener. Flight lists reload their URL every
 * 30 seconds through RefreshRunnable.
 */
package meridian.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import meridian.model.AppConfig;
import meridian.model.AppEntry;
import meridian.model.DisplayMode;
import meridian.model.ListData;
import meridian.model.ListItem;
import meridian.view.LoadingOverlayView;
import meridian.widget.HeaderListLayout;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class ListViewFragment extends Fragment {
	static final String TAG = ListViewFragment.class.getSimpleName();

	HeaderListLayout contentView;

	ItemAdapter adapter;
	PickListener callback;
	ListData listData;
	/**
	 * Non-null while a load runs; ListLoadTask resets it, and onCreateView shows the overlay while
	 * it is set.
	 */
	ListLoadTask loadTask;
	/**
	 * URL of the current list; it stays null for lists built from intent JSON, so RefreshRunnable
	 * skips them.
	 */
	String url;
	/**
	 * Typed as Object because rows mix AppEntry headers and ListItem entries; ItemClickListener
	 * indexes it by position.
	 */
	List<Object> items;

	private Handler refreshHandler;
	private Runnable refreshRunnable;

	public ListViewFragment() {
		super();
		items = new ArrayList<Object>();
	}

	/**
	 * Only a hosting ListViewActivity supplies the request intent; for any other host
	 * loadFromIntent gets null and does nothing.
	 */
	private Intent getRequestIntent() {
		Activity activity = this.getActivity();

		if (activity instanceof ListViewActivity) {
			return activity.getIntent();
		}

		return null;
	}

	// "Today", "Tomorrow" or the long date of the given calendar
	static String formatDay(Calendar calendar) {
		if (calendar == null) {
			return "";
		}
		long time = calendar.getTime().getTime();
		if (DateUtils.isToday(time)) {
			return "Today";
		} else if (DateUtils.isToday(time - DateUtils.DAY_IN_MILLIS)) {
			return "Tomorrow";
		}
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
		dateFormat.setTimeZone(calendar.getTimeZone());
		return dateFormat.format(calendar.getTime());
	}

	// short time of the given calendar in its own time zone
	static String formatTime(Calendar calendar) {
		if (calendar == null) {
			return "";
		}
		DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		timeFormat.setTimeZone(calendar.getTimeZone());
		return timeFormat.format(calendar.getTime());
	}

	/**
	 * The overlay appears only if the view exists and no rows are shown yet, so a timed refresh
	 * keeps the old rows visible.
	 */
	final void loadList() {
		
		if (null != contentView) {
			if (items.size() <= 0) {
				LoadingOverlayView.show(contentView.getFrame(), AppConfig.getInstance().theme.useLabelMode() ? LoadingOverlayView.MODE_LABEL : LoadingOverlayView.MODE_OTHER);
			}
		}
		this.loadTask = new ListLoadTask(this);
		// may be null if attached to activity
		this.loadTask.context = (this.getActivity() == null) ? AppConfig.getInstance().context.getApplicationContext() : this.getActivity().getApplicationContext();
		// Runs after the context is assigned, because doInBackground reads that context; url
		// becomes params[0].
		this.loadTask.execute(url);
	}

	/**
	 * 
	 * @param intent
	 *            - may be null; otherwise contains one of the following
	 *            Intent<Extra> values: <br>
	 *            ListInfo: a json representation of ListData, shown only
	 *            together with ListSection, <br>
	 *            ListUrl: the url of a list to load.<br>
	 *            <strong>may</strong> also contain: <br>
	 *            ListSection: an integer index to a section to display
	 */
	public final void loadFromIntent(Intent intent) {
		if (intent != null) {
			String jsonStr = intent.getStringExtra("meridian.ListInfo");
			this.url = intent.getStringExtra("meridian.ListUrl");

			int sectionIndex = intent.getIntExtra("meridian.ListSection", -1);

			// A URL takes precedence over JSON. The JSON branch shows nothing unless a section
			// index of 0 or more is given, because the default is -1.
			if (null != this.url) {
				this.loadList();
			} else if (null != jsonStr) {
				try {
					JSONObject data = new JSONObject(jsonStr);
					ListData list = new ListData(data);
					if (sectionIndex >= 0) {
						this.showList(list.getSection(sectionIndex), null);
					}
				} catch (JSONException e) {
					Log.e(ListViewFragment.TAG, "Error parsing JSON", e);
				}
			}

		}
	}

	public final void showList(ListData data, String listUrl) {
		this.listData = data;
		this.url = listUrl;
		items.clear();
		if (null != refreshHandler) {
			refreshHandler.removeCallbacks(refreshRunnable);
		}

		// Flat lists show the entries themselves. Otherwise each entry's items are expanded: 2
		// entries of 3 items give 8 rows, with 2 headers, while 1 entry gives just its 3 items and
		// no header.
		if (this.listData.flat) {
			this.items.addAll(data.entries);
		} else {
			for (AppEntry entry : data.entries) {
				if (data.entries.size() > 1)
					this.items.add(entry); // header
				for (ListItem item : entry.items) {
					this.items.add(item);
				}
			}
		}
		if (this.adapter != null)
			this.adapter.notifyDataSetChanged();

		// new Handler() binds to the calling thread's Looper and replaces the old handler, whose
		// callbacks were removed above.
		if (this.listData.getDisplayMode().equals(DisplayMode.FLIGHTS)) {
			refreshHandler = new Handler();
			refreshHandler.postDelayed(refreshRunnable, 30000);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before loadFromIntent, which can reach showList and post this runnable.
		refreshRunnable = new RefreshRunnable(this);
		// check Intent
		this.loadFromIntent(this.getRequestIntent());
	}

	@Override
	public void onDestroy() {
		if (null != refreshHandler) {
			refreshHandler.removeCallbacks(refreshRunnable);
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.contentView = new HeaderListLayout(this.getActivity());

		if (this.getActivity() instanceof ListViewActivity) {
			contentView.getHeader().setTitle(this.getRequestIntent().getStringExtra(
					"meridian.ListTitle"));
			contentView.getHeader().setTint(AppConfig.getInstance());
		} else {
			contentView.getHeader().setVisibility(View.GONE);
		}

		this.adapter = new ItemAdapter(this, this.getActivity());
		this.contentView.getListView().setAdapter(this.adapter);
		this.contentView.getListView()
				.setOnItemClickListener(new ItemClickListener(this));
		
		// A load started in onCreate, when there was no view for the overlay, gets its overlay
		// here.
		if (null != this.loadTask) {
			LoadingOverlayView.show(contentView.getFrame()
					, AppConfig.getInstance().theme.useLabelMode() 
						? LoadingOverlayView.MODE_LABEL 
						: LoadingOverlayView.MODE_OTHER);
		}
		return this.contentView;
	}
}
