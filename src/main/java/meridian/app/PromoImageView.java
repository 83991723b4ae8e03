package meridian.app;

import android.content.Context;
import android.net.Uri;

import meridian.model.ListItem;
import meridian.view.UriButton;

/**
 * UriButton subclass to display the promotion images of the featured places
 * layout.
 */
public final class PromoImageView extends UriButton {
	private ListItem listItem;

	/**
	 * The owning layout is kept for reference and not used in this class.
	 */
	final FeaturedPlacesLayout parent;

	public PromoImageView(FeaturedPlacesLayout parent, Context context) {
		super(context);
		this.parent = parent;
	}

	public final ListItem getListItem() {
		return listItem;
	}

	/**
	 * Items with no image URL are ignored entirely and the previous item is kept.
	 */
	public final void setListItem(ListItem value) {
		// Only try to load the image URI if it hasn't changed.
		if (value.imageUrl != null) {
			// Skips reloading when the image URL is unchanged, so repeated updates do not refetch
			// the same image.
			if (listItem == null || !listItem.imageUrl.equals(value.imageUrl)) {
				this.setImageURI(Uri.parse(value.imageUrl));
			}

			listItem = value;
		}
	}
}
