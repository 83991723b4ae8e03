/*
 * Draws a whole list row straight onto the canvas, with no child views. In order it draws the
 * background or pressed highlight, an optional square thumbnail, an ellipsized title with optional
 * right text, then either flight details, a subtitle or a clipped description, then the accessory
 * bitmap and the divider lines. setStyle sets the row height, setItem binds the data, and reset
 * clears a cell for reuse. The paints, several Rects and the bitmaps are static and shared by all
 * cells, so each draw sets colors and alignment again. A thumbnail missing from the data store
 * starts a load, and onBitmapLoaded redraws the row once it arrives.
 */
package meridian.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import meridian.analytics.ApiUrls;
import meridian.app.DrawableIds;
import meridian.model.AccessoryType;
import meridian.model.AppConfig;
import meridian.model.AppTheme;
import meridian.model.DisplayMode;
import meridian.model.ListEntry;
import meridian.model.ListItem;
import meridian.model.ThemeStyle;
import meridian.util.BitmapLoadCallback;
import meridian.util.ColorUtils;
import meridian.widget.LayoutHelper;

/**
 * Draws a single list item row.
 */
public final class ItemCellView extends View implements BitmapLoadCallback {

	/**
	 * Row heights
	 */
	public static int rowHeight = 44, flightRowHeight = 55, fatRowHeight = 85;

	/**
	 * This is used as raw pixels for the text inset and the accessory width, but is passed through
	 * dpToPx when sizing the description column.
	 */
	private static int padding = 8;

	/**
	 * Whether this cell contains an image
	 */
	public boolean hasImage = false;

	/**
	 * Whether this cell is the last item in a list
	 */
	public boolean isLastItem = false;

	/**
	 * Accessory drawn at the end of the row, one of the AccessoryType constants
	 */
	public int accessoryType;

	private Context context;

	public String subtitle;

	/**
	 * Text to be displayed on the right.
	 */
	public String rightText;

	/**
	 * Description html (only displayed in the 'fat' display mode)
	 */
	public String descriptionHtml;

	/**
	 * This is decoded on the first pressed draw in glass mode and then kept for every cell.
	 */
	private static Bitmap glassHighlightBitmap;

	private ListEntry item;
	private static Bitmap disclosureBitmap;
	/**
	 * setItem builds this from the item's image URL and a pixel size. It is null when there is no
	 * URL, and then no thumbnail is drawn even when hasImage is true.
	 */
	private Uri imageUri;
	private String title = "";
	private static TextPaint titlePaint;
	private static TextPaint subtitlePaint;
	private static Paint topDividerPaint;
	private static Paint bottomDividerPaint;
	private static Paint imageOverlayPaint;
	private static Paint iconTintPaint;

	private DisplayMode style;
	private LayoutHelper dimens;
	/**
	 * onSizeChanged fills this in. The highlight bitmaps are stretched over it, and the
	 * right-aligned text is placed from its width.
	 */
	private Rect bounds;

	/**
	 * These Rects are static, so one set serves every cell, and each constructor replaces them
	 * with new ones. The code sets them again before use, in onDraw or onSizeChanged.
	 */
	private static Rect topDividerRect;
	private static Rect bottomDividerRect;
	private static Rect bottomDividerBounds;
	private static Rect rightDividerRect;
	private static Rect imageBounds;
	private static Rect imageSourceRect;

	public ItemCellView(Context context) {
		super(context);

		this.context = context;
		dimens = new LayoutHelper(this.context);;

		bounds				= new Rect();
		topDividerRect		= new Rect();
		bottomDividerBounds	= new Rect();
		imageBounds			= new Rect();
		imageSourceRect		= new Rect();
		rightDividerRect	= new Rect();
		bottomDividerRect	= new Rect();

		// The first cell built creates the shared paints. Text sizes scale with screen density: at
		// density 2 the title is 32px.
		if (titlePaint == null) {
			titlePaint      = new TextPaint();
			titlePaint.setStyle(Paint.Style.FILL);
			titlePaint.setTextSize(16 * meridian.util.AppConfig.density);
			titlePaint.setTypeface(Typeface.DEFAULT_BOLD);

			subtitlePaint   = new TextPaint();
			subtitlePaint.setStyle(Paint.Style.FILL);
			subtitlePaint.setTextSize(13 * meridian.util.AppConfig.density);

			topDividerPaint = new Paint();
			bottomDividerPaint = new Paint();

			imageOverlayPaint = new Paint();
			imageOverlayPaint.setColor(ColorUtils.gray(0f, 0.15f));

			iconTintPaint = new Paint();
			// SRC_ATOP with white turns every visible pixel of an icon white and keeps its alpha.
			// Glass rows use this paint for the accessory.
			iconTintPaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
		}

		if (disclosureBitmap == null) {
			// This bitmap is drawn only when accessoryType is DISCLOSURE.
			disclosureBitmap = BitmapFactory.decodeResource(this.context.getResources(), DrawableIds.mro_disclosure_directions);
		}

		setStyle(DisplayMode.DEFAULT);
	}

	/**
	 * This is the space kept for the accessory: the theme bitmap's width plus padding on both
	 * sides, so a 20px bitmap gives 36px. It is subtracted even when accessoryType is NONE.
	 */
	private static float accessoryWidth() {
		return AppConfig.getInstance().theme.disclosureBitmap.getWidth() + (padding * 2);
	}

	/**
	 * Clears the cell's data so it can be reused
	 */
	public final void reset() {
		// rightText, accessoryType and the cached description layout survive a reset. style
		// returns to DEFAULT without the layout-height change that setStyle would make.
		title			= "";
		subtitle		= null;

		item		= null;
		imageUri	= null;
		style		= DisplayMode.DEFAULT;

		isLastItem			= false;
		hasImage			= false;

		descriptionHtml = null;
	}

	@Override
	protected final void drawableStateChanged() {
		super.drawableStateChanged();
		// The row redraws because onDraw reads isPressed to choose the highlight, the text color
		// and the shadow color.
		invalidate();
	}

	/**
	 * Renders the ItemCell
	 */
	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		AppTheme theme  = AppConfig.getInstance().theme;

		boolean inner   = theme.innerStyle == ThemeStyle.INNER,
		        glass   = style == DisplayMode.GLASS,
		        fat     = style == DisplayMode.FAT,
		        flights = style == DisplayMode.FLIGHTS,
		        sub     = subtitle != null,
		        pressed = isPressed();

		// px is the left text inset, which is zero in glass mode. py is the title baseline: 20dp
		// in fat rows and 28dp in the others. The 12 or 6 below are raw pixels, so at density 2 a
		// row with a subtitle gets 56 - 12 = 44px.
		float px    = (glass ? 0f : padding), py = dimens.dpToPx(fat ? 20 : 28);

		if (sub) {
			py -= 12;
		} else if (flights) {
			py -= 6;
		}

		// tc colors the title and subtitle, and bottomColor colors the title's shadow.
		int tc, bottomColor;

		if (glass) {
			tc = ColorUtils.gray(1f, 0.9f);
			bottomColor = Color.BLACK;
		} else if (inner) {
			tc = Color.WHITE;
			bottomColor = ColorUtils.gray(0f, pressed ? 0f : 1f);
		} else {
			tc = pressed ? Color.WHITE : theme.secondaryColor;
			bottomColor = ColorUtils.gray(pressed ? 0f : 1f, pressed ? 0f : 1f);
		}

		if (glass) {
			if (pressed) {
				if (glassHighlightBitmap == null) {
					glassHighlightBitmap = BitmapFactory.decodeResource(context.getResources(), DrawableIds.mro_glass_cell_highlight);
				}
				canvas.drawBitmap(glassHighlightBitmap, null, bounds, null);
			}
		} else if (pressed) {
			canvas.drawBitmap(theme.selectedItemBitmap, null, bounds, null);
		} else {
			canvas.drawPaint(theme.rowPaint);
		}

		// Handle Images
		imageBounds.set(0, 0, 0, 0);

		// imageBounds was just zeroed, so the dividers start at x 0 unless a thumbnail is drawn
		// during this pass.
		if (hasImage) {
			// The thumbnail is a square as tall as the row. The text moves right by the row height
			// whether or not the bitmap is ready yet.
			px += getHeight();

			// Create the scaled and cropped thumbnail
			if (imageUri != null) {
				// On a miss the cell passes itself as the callback. The next onDraw then finds the
				// bitmap in the store.
				Bitmap image = AppConfig.getDataStore(getContext()).getBitmap(imageUri);
				// Checks if the image has been loaded from cache already
				if (image != null && !image.isRecycled()) {
					int width = image.getWidth();
					int height = image.getHeight();
					int minDimension = Math.min(width, height);

					// This crops a centred square. For a 300x200 bitmap, minDimension is 200,
					// widthOffset is 50 and heightOffset is 0, so source columns 50 to 250 fill
					// the row-height square.
					int heightOffset = height == minDimension ? 0 :
							Math.round((height - minDimension) / 2f);
					int widthOffset = width == minDimension ? 0 :
							Math.round((width - minDimension) / 2f);

					imageBounds.set(0, 0, getHeight(), getHeight());
					imageSourceRect.set(widthOffset, heightOffset, widthOffset + minDimension, heightOffset + minDimension);
					canvas.drawBitmap(image, imageSourceRect, imageBounds, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));

					// Add bevel shadow overlay
					canvas.drawRect(rightDividerRect, imageOverlayPaint);
					// Together with the right strip above, this darkens a 1dp line along the
					// thumbnail's right and bottom edges, using Rects sized in onSizeChanged.
					canvas.drawRect(bottomDividerRect, imageOverlayPaint);
				} else {
					// Download image and render it when complete
					AppConfig.getDataStore(getContext()).loadBitmap(imageUri, this, false);
				}
			}
		}

		// Alignment and typeface are set again because the right text leaves this shared paint
		// right-aligned and in regular weight.
		titlePaint.setTextAlign(Paint.Align.LEFT);
		titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
		titlePaint.setColor(tc);
		// The shadow sits 1px above the text in the inner theme and 1px below it otherwise.
		titlePaint.setShadowLayer(1, 0, inner ? -1 : 1, bottomColor);

		// This is the width between the title's x and the accessory area. The title is cut with an
		// ellipsis to fit it.
		float remainingWidth = getWidth() - px - accessoryWidth();
		canvas.drawText((String) TextUtils.ellipsize(title, titlePaint, remainingWidth, TextUtils.TruncateAt.END),
		                px, py, titlePaint);

		if (rightText != null) {
			titlePaint.setTextAlign(Paint.Align.RIGHT);
			titlePaint.setTypeface(Typeface.DEFAULT);

			// The text is right-aligned so that it ends where the accessory area begins.
			canvas.drawText(rightText, bounds.width() - accessoryWidth(), py, titlePaint);
		}

		subtitlePaint.setColor(tc);
		subtitlePaint.setTextAlign(Paint.Align.LEFT);
		subtitlePaint.setTypeface(Typeface.DEFAULT);
		// The second line's baseline sits 25 raw pixels below the title, and flight rows add 7
		// more.
		py += 25;

		if (flights) {

			py += 7;

			// The class must match exactly, so subclasses of ListItem and other ListEntry types
			// show no flight line.
			if (item.getClass().equals(ListItem.class)) {
				ListItem i = (ListItem) item;
				// Any key that is absent gives null, and that part is skipped.
				String flight = i.json.optString("flight", null);
				String status = i.json.optString("status", null);
				String airport = i.json.optString("location", null);

				// Offsets for the text
				float airportWidth = 0;

				if (flight != null) {
					canvas.drawText(flight, px, py, subtitlePaint);
				}

				// The airport and the status are placed from the right edge toward the left.
				subtitlePaint.setTextAlign(Paint.Align.RIGHT);

				// Check if there is an airport
				if (airport != null) {
					// Display depending on if there is a flight status
					airport = status != null ? String.format("at %s", airport) : airport;
					// The measured width plus a 3px gap lets the status end just left of the
					// airport. When a status exists, the airport text is first prefixed with "at
					// ".
					airportWidth = subtitlePaint.measureText(airport) + 3f;
					canvas.drawText(airport, bounds.width() - accessoryWidth(), py, subtitlePaint);
				}

				// Add flight status
				if (status != null) {
					subtitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
					// A status that matches none of these tests keeps tc. The bold face and the
					// color are reset in the next draw's subtitle setup.
					if (status.equals("On Time")) {
						subtitlePaint.setColor(Color.parseColor("#30963c"));
					} else if (status.contains("Delayed")) {
						subtitlePaint.setColor(Color.parseColor("#d99c1a"));
					} else if (status.contains("Canceled")) {
						subtitlePaint.setColor(Color.parseColor("#d94434"));
					}

					canvas.drawText(status, bounds.width() - airportWidth - accessoryWidth(), py, subtitlePaint);
				}
			}
		} else if (sub) {
			canvas.drawText(subtitle, px, py, subtitlePaint);
		} else if (fat && descriptionHtml != null && descriptionHtml.length() > 0) {

			// save and restore keep the translate and clip below from affecting the accessory and
			// divider drawing.
			canvas.save();
			canvas.translate(px, py - 15);

			// setItem sets this to null when the description changes, and onSizeChanged rebuilds
			// it. The column width is the canvas width minus the fat row's thumbnail, the theme
			// bitmap's width and double padding.
			if (descriptionLayout == null) {
				// Convert dp -> px so we can set the column width
				int maxWidth = canvas.getWidth() -
						dimens.dpToPx(ItemCellView.fatRowHeight) - theme.disclosureBitmap.getWidth() -
						dimens.dpToPx(ItemCellView.padding * 2);

				// The text comes from item.getDescription(), with the HTML removed, and lines are
				// spaced at 1.2.
				descriptionLayout = new StaticLayout(Html.fromHtml(item.getDescription()).toString(),
				                                	 subtitlePaint,
				                                	 maxWidth,
				                                	 Layout.Alignment.ALIGN_NORMAL,
				                                	 1.2f,
				                                	 0,
				                                	 false);
			}

			// The clip height is three lines: font spacing times 1.2 times 3. It is built once per
			// cell, and neither setItem nor reset clears it.
			if (descriptionClip == null) {
				descriptionClip = new RectF(0, 0, descriptionLayout.getWidth(),
				                            subtitlePaint.getFontSpacing() *
				                            descriptionLayout.getSpacingMultiplier() * 3);
			}

			// Clip the text after N lines
			canvas.clipRect(descriptionClip);

			descriptionLayout.draw(canvas);

			canvas.restore();
		}

		if (accessoryType != AccessoryType.NONE) {
			Paint p = glass ? iconTintPaint : (pressed ? theme.whiteIconPaint : theme.iconPaint);
			// DISCLOSURE uses the bitmap decoded in the constructor, and any other type uses the
			// theme bitmap. The position always uses the theme bitmap's size.
			Bitmap bitmap = (accessoryType == AccessoryType.DISCLOSURE) ? disclosureBitmap : theme.disclosureBitmap;
			Bitmap disclosure = AppConfig.getInstance().theme.disclosureBitmap;

			// Show disclosure arrow at the end of the list item
			int margin = 10;
			// Glass rows place the accessory flush against the right edge.
			margin = style == DisplayMode.GLASS ? 0 : margin;
			// The bitmap is centred vertically using integer maths: an 88px row with a 24px bitmap
			// gives top 32.
			float left = getWidth() - margin - disclosure.getWidth(), top = (getHeight() - disclosure.getHeight()) / 2;
			float right = left + disclosure.getWidth(), bottom = top + disclosure.getHeight();
			canvas.drawBitmap(bitmap, null, new RectF(left, top, right, bottom), p);
		}

		// Draw the dividers for the top and bottom
		int divHeight = 1;
		int dvidHeightPx = dimens.dpToPx(divHeight);
		// The dividers start to the right of the thumbnail only when one was drawn during this
		// pass.
		int offsetDivider = imageBounds.right;

		topDividerRect.set(offsetDivider, 0, getWidth(), dvidHeightPx);
		bottomDividerBounds.set(offsetDivider, getHeight() - dvidHeightPx, getWidth(), getHeight());

		// Check if item is last item in list
		if (glass) {
			// Glass rows get only a bottom divider, and the last item gets none. Pressed rows
			// outside glass mode get no dividers.
			bottomDividerPaint.setColor(ColorUtils.gray(1f, 0.4f));
			if (!isLastItem) {
				canvas.drawRect(bottomDividerBounds, bottomDividerPaint);
			}
		} else if (!pressed) {
			topDividerPaint.setColor(ColorUtils.gray(1f, inner ? 0.15f : 1f));
			bottomDividerPaint.setColor(ColorUtils.gray(0f, inner ? 0.25f : 0.075f));
			canvas.drawRect(topDividerRect, topDividerPaint);
			canvas.drawRect(bottomDividerBounds, bottomDividerPaint);
		}
	}

	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		bounds.set(0, 0, w, h);

		int dividerSize = dimens.dpToPx(1);
		// These are 1dp strips along the right edge and the bottom edge of the row-height square
		// that holds the thumbnail.
		rightDividerRect.set(h - dividerSize, 0, h, h);
		bottomDividerRect.set(0, h - dividerSize, h, h);


		// Update the StaticLayout using new dimensions
		if (style == DisplayMode.FAT && item.getDescription() != null) {
			// The layout is rebuilt to fit the new width. This needs item to be set, because
			// getDescription is called on it.
			AppTheme theme = AppConfig.getInstance().theme;
			int maxWidth = w - dimens.dpToPx(ItemCellView.fatRowHeight) -
					theme.disclosureBitmap.getWidth() - dimens.dpToPx(ItemCellView.padding * 2);
			this.descriptionLayout = new StaticLayout(Html.fromHtml(item.getDescription()).toString(), subtitlePaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.2f, 0f, false);
		}
	}

	/**
	 * Sets our item
	 */
	public final void setItem(ListEntry item) {
		// This cancels the pending load of the previous image before the new item is bound.
		// imageUri is null on the first call.
		AppConfig.getDataStore(getContext()).cancelLoad(imageUri);

		this.item	= item;
		title		= item.getTitle();

		// The cached layout is dropped only when the description text changes, so binding the same
		// item again keeps it.
		if (descriptionHtml == null || !descriptionHtml.equals(item.getDescription())) {
			descriptionLayout = null;
			descriptionHtml = item.getDescription();
		}

		if (item.getImageUrl() != null && item.getImageUrl().length() > 0) {
			// The requested size is the row height in pixels for the current style, so setStyle
			// must run before setItem for fat rows to ask for the larger image.
			int size = dimens.dpToPx(style == DisplayMode.FAT ? fatRowHeight : rowHeight);
			imageUri = ApiUrls.getImageUri(item.getImageUrl(), size);
		} else {
			imageUri = null;
		}
	}

	/**
	 * Sets the view style
	 */
	public final void setStyle(DisplayMode style) {
		this.style = style;
		// The height is 85dp for fat rows, 55dp for flight rows and 44dp for the rest. At density
		// 2 a fat row is 170px.
		int height = (style == DisplayMode.FAT ? fatRowHeight : (style == DisplayMode.FLIGHTS ? flightRowHeight : rowHeight));
		height = dimens.dpToPx(height);
		setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
	}

	//--------------------------------------------------------------------------
	// Callbacks
	//--------------------------------------------------------------------------

	//-- Bitmap Callback Interface -------------------------------------------//
	
	@Override
	public final void onBitmapLoaded(Bitmap bitmap) {
		// Redrawing is enough, because onDraw reads the bitmap back from the data store.
		invalidate();
	}

	/**
	 * A failed load draws nothing, and the text keeps its offset for the thumbnail.
	 */
	@Override
	public final void onLoadFailed() {}

	/**
	 * This is cached between draws and rebuilt by onDraw or onSizeChanged.
	 */
	private StaticLayout descriptionLayout;
	private RectF descriptionClip;
}
