package meridian.gesture;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import java.io.Serializable;

/**
 * One rectangular piece of a zoom level, with its bitmap. The bounds and bitmap are transient, so
 * they are null after deserialization, while byteSize is still serialized.
 */
public final class Tile implements Serializable {

    /**
     * The tile's horizontal origin within its parent layer (TileView) in display pixels.
     */
    public float originX = 0f;

    /**
     * The tile's vertical origin within its parent layer (TileView) in display pixels.
     */
    public float originY = 0f;

    /**
     * The tile's width in display pixels.
     */
    public float width = 0f;

    /**
     * The tile's height in display pixels.
     */
    public float height = 0f;

    /**
     * The id of the zoom level this tile is attached to.
     */
    public int level = 0;

    /**
     * The ID of this tile.
     */
    public int tileId = -1;

    /**
     * Coordinates of this tile's bounding box within its parent layer (TileView).
     */
    public transient RectF bounds;

    /**
     * Coordinates of this tile's bounding box within its parent layer (TileView) snapped to integer.
     */
    public transient Rect roundedBounds;

    private transient Bitmap bitmap = null;
    private int byteSize = 0;


    /**
     * Creates a new Tile instance with the given parameters.
     */
    public Tile(float originX, float originY, float width, float height, int id, int level) {
        this(originX, originY, width, height, id, level, (byte) 0);
    }

    /**
     * Creates a new Tile instance with the given parameters.
     */
    private Tile(float originX,
                float originY,
                float width,
                float height,
                int id,
                int level,
                byte unused)
    {
        this.originX = originX;
        this.originY = originY;
        this.tileId = id;

        this.width = width;
        this.height = height;
        // The bounds are fixed at construction, so later changes to originX, width and the other
        // public fields do not update bounds or roundedBounds.
        this.bounds = new RectF(this.originX, this.originY, this.originX + this.width, this.originY + this.height);
        this.roundedBounds = new Rect();
        // roundOut widens to whole pixels. For example origin 10.4 with width 20 gives left 10 and
        // right 31.
        this.bounds.roundOut(this.roundedBounds);

        this.level = level;
        this.bitmap = null;
    }


    /**
     * Copies only geometry, ID and level; the new tile never shares the source's bitmap.
     */
    public Tile(Tile source) {
        this(source.originX, source.originY, source.width, source.height, source.tileId, source.level);
    }


    /**
     * Releases any resources being used by the tile.
     */
    public final synchronized void recycle() {
        // Guards against recycling a bitmap twice. The fields are reset even when there was no
        // bitmap.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
        byteSize = 0;
    }


    @SuppressLint("NewApi")
    public final synchronized void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // The size is measured once, at set time. Before API 12 it is computed as rowBytes ×
        // height, so a 256×256 ARGB_8888 bitmap gives 1024 × 256 = 262144 bytes.
        byteSize = this.bitmap == null || this.bitmap.isRecycled()
                ? 0
                : (Build.VERSION.SDK_INT < 12 
                ? bitmap.getRowBytes() * bitmap.getHeight() 
                        : bitmap.getByteCount());
    }


    /**
     * Draws the tile.
     */
    public final synchronized boolean draw(Canvas canvas, Paint paint) {
        boolean result = false;

        // Returns false when no bitmap has been loaded. In debug mode a filled red box inset by 4
        // px marks the missing tile.
        if (bitmap == null) {
            if (TileView.debugEnabled && TileView.debugBounds) {
                TileView.debugRect.set(originX + 4, originY + 4, originX + width - 8, originY + height - 8);
                TileView.debugPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                TileView.debugPaint.setColor(Color.RED);
                TileView.debugPaint.setStrokeWidth(4);
                canvas.drawRect(TileView.debugRect, TileView.debugPaint);
            }
            result = false;
        } else {
            // A null source rect stretches the whole bitmap over the tile's display rectangle.
            canvas.drawBitmap(bitmap, null, new RectF(originX, originY, originX + width, originY + height), paint);

            if (TileView.debugEnabled && TileView.debugBounds) {
                TileView.debugRect.set(originX + 4, originY + 4, originX + width - 8, originY + height - 8);
                TileView.debugPaint.setStyle(Paint.Style.STROKE);
                TileView.debugPaint.setColor(Color.RED);
                TileView.debugPaint.setStrokeWidth(4);
                canvas.drawRect(TileView.debugRect, TileView.debugPaint);
            }
            result = true;
        }

        return result;
    }


    /**
     * Returns true if this tile's bitmap is null.
     */
    public final synchronized boolean isEmpty() {
        return bitmap == null;
    }


    /**
     * Returns the in-memory size of the bitmap in bytes, as measured when it was set.
     *
     * @return The in-memory size of the bitmap in bytes, or 0 if there is no bitmap.
     */
    public final synchronized int getByteSize() {
        return byteSize;
    }

}
