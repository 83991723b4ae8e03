/*
 * Card tile that stacks a full-size image, a CardShadowView overlay and a white title aligned to
 * the bottom. setItem sets the title and asks for a layout; onLayout then loads the image from a
 * URI sized to the measured width. CardShadowView reads viewMode and dimens from this card.
 */
package meridian.app;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import meridian.model.ListItem;
import meridian.analytics.ApiUrls;
import meridian.view.UriImageView;
import meridian.widget.LayoutHelper;

public final class PlaceCardView extends RelativeLayout {
  private ListItem item;
  private TextView titleView;
  private UriImageView imageView;
  /**
   * CardShadowView draws its right-edge line only when this equals TileAlignment.RIGHT.
   */
  public int viewMode;

  /**
   * Shared with CardShadowView for its one-dp border width.
   */
  meridian.widget.LayoutHelper dimens;

  public PlaceCardView(Context context) {
    super(context);

    dimens = new meridian.widget.LayoutHelper(context);

    imageView = new UriImageView(context);
    imageView.setLayoutParams(dimens.relativeParams(LayoutHelper.matchParentValue(),
            LayoutHelper.matchParentValue()));
    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

    titleView = new TextView(context);
    titleView.setTextColor(Color.WHITE);
    titleView.setTextSize(17);
    LayoutParams titleParams = dimens.relativeParams(LayoutHelper.matchParentValue(),
            LayoutHelper.wrapContentValue());
    titleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    titleView.setLayoutParams(titleParams);
    titleView.setGravity(Gravity.CENTER);
    // setPadding takes raw pixels, not dp.
    titleView.setPadding(10, 10, 10, 10);

    CardShadowView cardShadow = new CardShadowView(this, context);
    cardShadow.setLayoutParams(dimens.relativeParams(LayoutHelper.matchParentValue(),
            LayoutHelper.matchParentValue()));

    // Later children draw on top, so this order puts the shading over the image and the title over
    // both.
    addView(imageView);
    addView(cardShadow);
    addView(titleView);
  }

  public ListItem getItem() {
    return item;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);

    int width = getMeasuredWidth();
    // Reads item unguarded, so setItem must run first; the image is requested only once there is a
    // width, and again on each layout pass at the current width.
    if (width > 0 && item.imageUrl != null && item.imageUrl.length() > 0) {
      imageView.setImageURI(ApiUrls.buildSizedUri(item.imageUrl, width, false));
    }
  }

  public void setItem(ListItem item) {
    this.item = item;

    titleView.setText(item.getTitle());
    // requestLayout leads to onLayout, which loads the image for the new item.
    requestLayout();
  }
}
