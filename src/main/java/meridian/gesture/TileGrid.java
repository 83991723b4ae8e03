package meridian.gesture;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

final class TileGrid {

    final TileView owner;

    Point center;
    PointF origin;
    float minScale;
    float maxScale;
    @SuppressWarnings({"unused", "UnusedDeclaration"}) 
    int level;
    float midScale;
    float tileSize;
    Matrix transform;
    int columns;
    @SuppressWarnings({"unused", "UnusedDeclaration"}) 
    int rows;
    int tileCount;
    int nextIndex;

    int firstId;


    public TileGrid(TileView owner,
                    PointF originDimensionsScaled,
                    float minScaleFactor,
                    float maxScaleFactor,
                    int firstTileId,
                    int pixelSize,
                    int levelId)
    {
        this.owner = owner;

        this.center = new Point();

        this.origin = new PointF(originDimensionsScaled.x, originDimensionsScaled.y);


        this.minScale = minScaleFactor;
        this.maxScale = maxScaleFactor;
        this.level = levelId;
        // Tiles are rendered at the midpoint scale. With min 1 and max 3 that is 2, so a 256 px
        // tile covers 128 map units.
        this.midScale = (minScaleFactor + maxScaleFactor) / 2f;

        // tileSize is in scaled pixels. Convert the tile size to physical pixels.
        this.tileSize = (float) pixelSize / this.midScale;

        this.transform = new Matrix();
        // Maps map units to grid cells: one tileSize becomes 1.
        this.transform.setRectToRect(new RectF(0, 0, this.tileSize, this.tileSize), new RectF(0, 0, 1f, 1f), Matrix.ScaleToFit.FILL);

        float[] points = new float[]{originDimensionsScaled.x, originDimensionsScaled.y};
        transform.mapPoints(points);

        // Rounds up so partial edge tiles are counted. A 300 unit width with 128 unit tiles gives
        // 3 columns.
        this.columns = (int) Math.ceil(points[0]);
        this.rows = (int) Math.ceil(points[1]);

        this.firstId = firstTileId;
        this.tileCount = rows * columns;

        /* Find the tile at the center of the grid */

        points[0] = originDimensionsScaled.x / 2f;
        points[1] = originDimensionsScaled.y / 2f;

        transform.mapPoints(points);
        this.center.set((int) points[0], (int) points[1]);

        this.nextIndex = 0;
    }


    /**
     * Returns the tile ID at the given column and row of the tile grid.
     *
     * @return The ID of the tile, or -1 if the point lies outside the grid.
     */
    final int indexOf(Point point) {
        int result = -1;

        // IDs run row by row from firstId.
        if (!(point.x >= this.columns || point.x < 0 || point.y >= this.rows || point.y < 0)) {
            result = point.y * this.columns + point.x + this.firstId;
        }

        return result;
    }


    /**
     * Returns the tile ID of the tile that contains the point specified, clamped to the grid.
     *
     * @return The ID of a tile whose bounding box contains the point specified.
     */
    public final int indexAt(PointF point) {
        float[] localPoints = new float[]{point.x, point.y};

        this.transform.mapPoints(localPoints);


        // Clamps to the last column or row, so points off the grid resolve to an edge tile.
        localPoints[0] = localPoints[0] < 0 ? 0 : localPoints[0] >= this.columns ? this.columns - 1 : localPoints[0];
        localPoints[1] = localPoints[1] < 0 ? 0 : localPoints[1] >= this.rows ? this.rows - 1 : localPoints[1];

        return ((int) localPoints[1] * this.columns) + (int) localPoints[0] + this.firstId;
    }


    /**
     * Returns the IDs of the next tiles on a spiral around the center of the grid, continuing
     * where the previous call stopped. Positions outside the grid are skipped.
     *
     * @return The tile IDs found, or null if none lie within the grid.
     */
    public final int[] nextTiles(int tileCount) {
        int[] tileIds = new int[tileCount];
        int result = 0;


        for (int n = nextIndex; n < (nextIndex + tileCount); n++) {
            // Walks a square spiral outward from the center cell. Step n maps to an offset (cx,
            // cy).
            int j = (int) Math.floor(Math.sqrt(n) + 0.5);
            int diff = Math.abs(j * j - n) - j;
            int cx = (int) ((j * j + diff - n - (j % 2)) * 0.5 * Math.pow(-1, j));
            int cy = (int) ((-diff + j * j - n - (j % 2)) * 0.5 * Math.pow(-1, j));
            Point c = new Point(cx, cy);

            c.offset(center.x, center.y);
            int tileId = indexOf(c);
            if (tileId >= 0) {
                tileIds[result] = tileId;
                result++;
            }
        }

        // Advances by the full request even when some positions were skipped, so later calls keep
        // spiralling outward.
        nextIndex += tileCount;

        int[] temp = null;

        if (result <= 0) {
            // Nothing
        } else if (tileIds.length == result) {
            temp = tileIds;
        } else {
            temp = new int[result];
            System.arraycopy(tileIds, 0, temp, 0, result);
        }

        return temp;
    }

    /**
     * Returns the IDs of all tiles fully or partially contained by the box specified within the model space for
     * the tile grid. This method is optimized for speed.
     *
     * @param bounds The box in model space; it is transformed in place.
     * @return The IDs of all tiles whose bounding boxes intersect with the box specified (including partially),
     * or null if the box is empty.
     */
    public final int[] tilesIn(RectF bounds) {
        int[] result = null;

        // Empty or inverted boxes return null before the in-place transform, leaving the caller's
        // rect untouched.
        if (bounds.width() <= 0 || bounds.height() <= 0) return null;


        // Constrain the bounds of the self by first converting
        transform.mapRect(bounds);


        // The clip limits are (0, 0, columns, rows), so x is clipped against the column count and y
        // against the row count.
        if (!bounds.intersect(0, 0, columns, rows)) return null; // Both rows and columns are in normalized units.

        Rect intRect = new Rect();

        bounds.roundOut(intRect);

        int currentId = (intRect.top * columns) + intRect.left + firstId;
        // The right and bottom bounds are exclusive, so a 2×1 rect yields 2×1 = 2 IDs.
        int maxCount = intRect.width() * intRect.height();

        if (maxCount > 0) {
            result = new int[maxCount];
            int resultCount = 0;
            // Jumps from the end of one row's range to the start of the next row's range.
            int rowSkip = columns - intRect.width();

            for (int y = intRect.top; y < intRect.bottom; y++) {
                for (int x = intRect.left; x < intRect.right; x++) {
                    result[resultCount] = currentId;
                    currentId++;
                    resultCount++;
                }
                currentId += rowSkip;
            }
        }

        return result;
    }


    final Point pointOf(int id) {
        // An ID equal to firstId + tileCount is still accepted and yields a row one past the last.
        return id < firstId || id > (firstId + tileCount) ? null : new Point((id - firstId) % columns, (id - firstId) / columns);
    }


    final Point pointAt(PointF at) {
        return pointOf(indexAt(at));
    }
}
