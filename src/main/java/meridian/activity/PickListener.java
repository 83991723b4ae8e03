/*
 * Callback that receives a chosen list and a uid string.
 */
package meridian.activity;

import meridian.model.ListData;

public interface PickListener
{
	public abstract void onSelect(ListData list, String uid);
}
