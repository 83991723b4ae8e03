/*
 * Background task that renders one tile by letting the owning TileView draw into an offscreen
 * canvas, then passes the tile to owner.cacheTile on completion. It renders a copy of the given
 * tile, so the tile passed to execute gets no bitmap.
 */
package meridian.gesture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;

final class TileRenderTask
        extends AsyncTask
{

    final TileView owner;

    TileRenderTask(TileView owner) {
        super();
        this.owner = owner;
    }

    @Override
    protected final Object doInBackground(Object args[]) {
        Tile[] tiles = (Tile[]) args;
        Tile result = null;

        // Any input other than exactly one non-null tile yields null, which onPostExecute still
        // passes to cacheTile.
        if (tiles != null && tiles.length == 1 && tiles[0] != null) {

            // Retrieve the referenced tile's level to get the current min/max/midscale factors.
            Tile tile = new Tile(tiles[0]);
            if (tile.level < 0) {
                // This is a minimum scale tile. Render the tile at scaled minimum zoom
                float scale = Math.max(owner.baseSize.x, owner.baseSize.y) / 600f;
                Bitmap bitmap = Bitmap.createBitmap((int) (owner.baseSize.x / scale), (int) (owner.baseSize.y / scale), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.scale(1f / scale, 1f / scale);
                TileView.debugBreakpoint();
                owner.onDrawBelow(tile.bounds, -1f, canvas);
                tile.setBitmap(bitmap);
            } else {
                TileGrid grid = owner.levels[tile.level];

                Bitmap bitmap = Bitmap.createBitmap(owner.tileSize, owner.tileSize, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // grid.tileSize is the pixel size divided by midScale, so scaling by midScale and
                // shifting by the origin maps the tile's area onto the full bitmap.
                canvas.scale(grid.midScale, grid.midScale);
                canvas.translate(-tile.originX, -tile.originY);
                TileView.debugBreakpoint();
                owner.onDrawBelow(tile.bounds, grid.midScale, canvas);

                tile.setBitmap(bitmap);
                // When cancelled mid-render, the bitmap is recycled but the tile is still
                // returned.
                if (isCancelled()) {
                    tile.recycle();
                }
            }
            result = tile;
        }

        return result;
    }


    @Override
    protected final void onCancelled(Object result) {
        Tile tile = (Tile) result;
        if (tile != null && !tile.isEmpty()) {
            tile.recycle();
        }
    }


    @Override
    protected final void onPostExecute(Object arg0) {
        Tile tile = (Tile) arg0;
        owner.cacheTile(tile);
    }

}
