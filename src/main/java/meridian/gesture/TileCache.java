/*
 * Size-bounded cache of tiles keyed by integer tile ID. Entries are weighed by their bitmap byte
 * size, and evicted tiles give up their bitmaps. On a cache miss, create builds an empty Tile
 * placed on its level's grid. The special ID -1 instead yields a tile spanning the whole base
 * size, which is also handed to a TileRenderTask right away.
 */
package meridian.gesture;

import android.graphics.RectF;

import meridian.util.AppConfig;
import meridian.util.DiskLruCache;

final class TileCache extends DiskLruCache {

    final TileView owner;

    TileCache(TileView owner, int megabytes) {
        super(megabytes);
        this.owner = owner;
    }

    @Override
    public final int sizeOf2(Object value) {
        return ((Tile) value).getByteSize();
    }

    @Override
    public final void entryRemoved(boolean evicted,
                                      Object key,
                                      Object oldValue,
                                      Object newValue)
    {
        Tile tile = ((Tile) oldValue);

        AppConfig.log("MapCache evicted a tile size=%f (%fmb)", 
                (float) tile.getByteSize() / (1048576f), // 1024 x 1024 =  1048576
                ((float) size()) / (1048576f));

        // The cache no longer holds this tile, so its bitmap is recycled here and its byte size
        // reset to 0.
        tile.recycle();
    }
    
    @Override
    public final Object create(Object key) {
        Tile tile = null;
        int tileId = ((Integer) key).intValue();


        // ID -1 gets level -1, which sends TileRenderTask down its whole-map branch instead of
        // indexing owner.levels.
        if (tileId == -1) {
            tile = new Tile(0, 0, owner.baseSize.x, owner.baseSize.y, tileId, -1);
            TileRenderTask renderer = new TileRenderTask(owner);
            renderer.execute(new Tile[]{tile});
        } else {
            // Retrieve the current tileset for the level
            TileGrid tiles = owner.getLevelForIndex(tileId);

            if (tiles != null) {
                // Resolve the tile grid position
                int index = tileId - tiles.firstId; // get offset
                // Example with firstId 100, columns 4 and tileSize 256: ID 109 gives index 9, so
                // column 1 and row 2 (integer division), left 256 and top 512.
                float left = index % tiles.columns * tiles.tileSize;
                float top = index / tiles.columns * tiles.tileSize;
                RectF bounds = new RectF(left, top, tiles.tileSize + left, tiles.tileSize + top);

                tile = new Tile(bounds.left, bounds.top, bounds.width(), bounds.height(), tileId, tiles.level);
            }
        }

        // Null when no level grid holds the ID.
        return tile;
    }

}
