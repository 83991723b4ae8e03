/*
 * Binds the host fragment's items list to list rows, showing each position as either a section
 * header or an item cell. getItemViewType picks the row kind, and getView reuses or builds the
 * matching view and fills it according to the host's listData mode. In calendar mode, header
 * titles are parsed as dates and shown as days, and item subtitles show start and end times. In
 * flights mode, the start time goes on the right of the cell. The adapter wraps the host's own
 * list, so changes the host makes to that list show here after a data change notification.
 */
package meridian.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.Calendar;

import meridian.model.AppEntry;
import meridian.model.DisplayMode;
import meridian.model.ListEntry;
import meridian.model.ListItem;
import meridian.util.DateParser;
import meridian.view.ItemCellView;

final class ItemAdapter extends ArrayAdapter
{
	public ItemAdapter(ListViewFragment host, Context context)
	{
		// Both resource ids are 0 because getView builds its own views instead of inflating a
		// layout, and host.items is passed as the backing list itself.
		super(context, 0, 0, host.items);
		this.host = host;
	}
	@Override
	public final int getItemViewType(int position)
	{
		// A row is a header only while sections are shown and only for an entry whose class is
		// exactly AppEntry; AppEntry subclasses and every other entry become item cells.
		ListEntry item = (ListEntry)ItemAdapter.this.host.items.get(position);
		// Type 0 is a section header row, type 1 a regular item cell.
		return (ItemAdapter.this.host.listData.hideSections || !item.getClass().equals(AppEntry.class))? 1 : 0;
	}
	@Override
	public final int getViewTypeCount()
	{
		// Must match the two values getItemViewType returns, so recycling keeps a separate pool
		// per type and the casts below always receive the right view class.
		return 2;
	}
	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		int type = ItemAdapter.this.getItemViewType(position);
		ListEntry item = (ListEntry)ItemAdapter.this.host.items.get(position);
		View view = convertView;
		if(type == 0)
		{
			if(view == null)
			{
				view = new SectionHeaderView(ItemAdapter.this.host, this.getContext());
			}
			// In calendar mode the title is a date string shown as a formatted day; in any other
			// mode the raw title is shown.
			final String itemDate = item.getTitle();
			String headerText = null;
			if((ItemAdapter.this.host.listData.getMode()).equals(DisplayMode.CALENDAR))
			{
				headerText = (ListViewFragment.formatDay(DateParser.parseDate(itemDate)));
			}
			else
			{
				headerText = itemDate;
			}
			((SectionHeaderView)view).text = (headerText);
		}
		else if(type == 1)
		{
			if(view == null)
			{
				view = new ItemCellView(this.getContext());
			}
			
			((ItemCellView)view).reset();
			((ItemCellView)view).setItem(item);
			((ItemCellView)view).setStyle(ItemAdapter.this.host.listData.getMode());
			((ItemCellView)view).hasImage = (ItemAdapter.this.host.listData.layoutVersion >= 0.9)? true : false;
			// In calendar mode the subtitle is "start - end" when dtend is non-empty, otherwise
			// just the start time; entries that are not exactly ListItem get no subtitle here.
			if((ItemAdapter.this.host.listData.getMode()).equals(DisplayMode.CALENDAR))
			{
				if(item.getClass().equals(ListItem.class))
				{
					final String date = ((ListItem)item).data.optString("dtstart");
					final String endDate = ((ListItem)item).data.optString("dtend");
					final String start = ListViewFragment.formatTime(DateParser.parseDate(date));
					if(endDate.length() > 0)
					{
						final String end = ListViewFragment.formatTime(DateParser.parseDate(endDate));
						((ItemCellView)view).subtitle = (String.format("%s - %s", start, end));
					}
					else
					{
						((ItemCellView)view).subtitle = (start);
					}
				}
			}
			else if((ItemAdapter.this.host.listData.getMode()).equals(DisplayMode.FLIGHTS))
			{
				// In flights mode only the parsed dtstart time is shown, as the cell's right text.
				if(item.getClass().equals(ListItem.class))
				{
					final Calendar date = DateParser.parseDate(((ListItem)item).data.optString("dtstart"));
					((ItemCellView)view).rightText = (ListViewFragment.formatTime(date));
				}
			}
		}
		return view;
	}
	
	final ListViewFragment host;
}
