/*
 * Draws one banner page: the place's theme image with center crop, a gradient scrim over the lower
 * part, the theme's own drawing inside titleBounds, and the place name in white below it. The
 * scrim drawable and title paint are static fields on BannerFragment, created on first draw and
 * then reused by every item. onSizeChanged must run before onDraw, because onDraw reads
 * titleBounds, which only onSizeChanged sets.
 */
package meridian.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.widget.ImageView;

import meridian.analytics.ApiUrls;
import meridian.model.Site;
import meridian.util.AppConfig;
import meridian.util.ColorUtils;
import meridian.util.RectUtils;
import meridian.view.UriImageView;

final class BannerItemView extends UriImageView {
	final BannerFragment banner;
	private Site place;
	private BannerImageCallback bannerImageCallback;
	private RectF titleBounds;

	public BannerItemView(BannerFragment banner, Context context, Site place) {
		super(context);
		this.banner = banner;
		this.place = place;
		this.bannerImageCallback = new BannerImageCallback(this, this);

		setScaleType(ImageView.ScaleType.CENTER_CROP);
		// getWidth() is still 0 in the constructor, since the view has not been laid out yet.
		setImageURI(ApiUrls.getSizedUri(place.theme.imageUri, getWidth()));
	}

	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (this.place != null) {
			if (BannerFragment.scrimDrawable == null) {
				BannerFragment.scrimDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{
						ColorUtils.gray(0.0F, 0.7F), ColorUtils.gray(0.0F, 0.0F)});
			}
			// The scrim fills the bottom 30 % of the view; for a height of 400 px its top edge is
			// at 280.
			BannerFragment.scrimDrawable.setBounds(0, (int) (getHeight() * 0.7D), getWidth(), getHeight());
			BannerFragment.scrimDrawable.draw(canvas);
			this.place.theme.draw(canvas, this.titleBounds, this.bannerImageCallback);
			if (BannerFragment.titlePaint == null) {
				BannerFragment.titlePaint = new TextPaint();
				BannerFragment.titlePaint.setStyle(Paint.Style.FILL);
				BannerFragment.titlePaint.setTextSize(16.0F * AppConfig.density);
				BannerFragment.titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
				BannerFragment.titlePaint.setColor(Color.WHITE);
				BannerFragment.titlePaint.setShadowLayer(1.0F, 0.0F, 1.0F, Color.BLACK);
				BannerFragment.titlePaint.setTextAlign(Paint.Align.CENTER);
			}
			// Centered horizontally by Align.CENTER; the baseline sits 30 px, not dp, below
			// titleBounds.
			canvas.drawText(this.place.name, getWidth() / 2, this.titleBounds.bottom + 30.0F, BannerFragment.titlePaint);
		}
	}

	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.titleBounds = RectUtils.placeRect(new RectF(0.0F, 0.0F, w, h), this.banner.screenMetrics.dpToPx(60.0F),
				this.banner.screenMetrics.dpToPx(60.0F));
		this.titleBounds.offset(0.0F, this.banner.screenMetrics.dpToPx(-15.0F));
	}
}
