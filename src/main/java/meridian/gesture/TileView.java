package meridian.gesture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.concurrent.LinkedBlockingQueue;

import meridian.PanelLayoutParams;
import meridian.model.Placemark2;
import meridian.util.AabbTree;
import meridian.util.AabbTreeNode;
import meridian.util.AppConfig;
import meridian.util.AsyncTaskUtils;
import meridian.util.ExecutorMode;
import meridian.util.DiskLruCache;

/**
 * Base class for a tiled map view. Subclasses set the base size of the map, the tile size
 * and the cache size in {@link #onLayoutReady()}. The view shows cached map tiles and overlay
 * views and provides positioning, scaling, animating and rotating. Touch events received in
 * {@link View#onTouchEvent(MotionEvent)} are passed to the viewport.
 */
public abstract class TileView extends SurfaceView implements SurfaceHolder.Callback, Runnable, GestureListener {

	/**
	 * Drawn tiles contains list of tiles that are being drawn on the screen.
	 */
	Tile[] drawnTiles;
	/**
	 * TileCache instance is used to create and manage cache for the tiled images.
	 */
	DiskLruCache tileCache;
	/// threads
	/**
	 * workerThread runs the loop that queues the tiles of the current level for loading.
	 */
	private Thread workerThread;
	/**
	 * loaderThread runs the render loop.
	 */
	private Thread loaderThread;
	/**
	 * running decides whether the background threads keep running.
	 */
	volatile boolean running = false;
	/**
	 * frozen is a boolean which freezes the base size, tile size, cache size and levels of
	 * detail; they can not be altered once this is set to true.
	 */
	private volatile boolean frozen = false;
	/**
	 * backgroundColor is an int which is used to set the background color of the
	 * view.
	 */
	int backgroundColor = 0;

	/// layout
	/**
	 * surfaceFrame is of type RectF which will help in setting a size of canvas.
	 */
	private RectF surfaceFrame;

	/**
	 * baseSize is the size of the tiled image.
	 */
	PointF baseSize = new PointF(this.getWidth(), this.getHeight());
	/**
	 * imageBounds is of type RectF and represents the actual size of the tiled image.
	 */
	RectF imageBounds; /// The bounds of the entire tiled image.

	/// tiles
	/**
	 * levelsOfDetail tells the total levels of zoom that needs to be added.
	 */
	private int levelsOfDetail = 10;
	/**
	 * tileSize is the sie of the tile that is being rendered and added into the cache.
	 */
	int tileSize = 128;
	/**
	 * cacheSize is the size of the cache in byte that will be created to store the tiles
	 * of zoom levels.
	 */
	private int cacheSize = 6 * 1024 * 1024;
	/**
	 * The levels list is basically a point to all the tiles of all the levels.  These are
	 * lightweight -- it is essentially a list of columns & rows grouped by zoom level and
	 * used to make requests TileCache can respond to.
	 */
	TileGrid[] levels;
	/**
	 * interactive sets the touch responsiveness option.
	 */
	public boolean interactive = true;				// touch responsiveness
	/**
	 * Scaling variables -- used to generate and lookup all the image
	 * potential tiles that span all the levels.
	 */
	private float lowScaleStep = 0;
	/**
	 * lowLevelCount is the number of levels below scale 1.
	 */
	private int lowLevelCount = 0;
	/**
	 * highScaleStep sets the variable by which the scale will be increased when the 
	 * zoom level is set to point higher to base zoom.
	 */
	private float highScaleStep = 0;
	/**
	 * highLevelCount is the number of levels above scale 1.
	 */
	private int highLevelCount = 0;

	// surface state
	/**
	 * surfaceReady checks if the surface is ready or not.
	 */
	private boolean surfaceReady = false;
	/**
	 * pendingStart is a boolean which checks for future start of the surface if it is not
	 * ready currently.
	 */
	private boolean pendingStart = false;

	/**
	 * visibleRegionF contains the part of tiled image that is currently visible in floating point.
	 */
	RectF visibleRegionF = new RectF(); /// The part of tiled image that is currently visible in floating point.
	/**
	 * visisbleRegion contains the part of tiled image that is currently visible in integer point.
	 */
	Region visibleRegion = new Region(); /// The part of tiled image that is currently visible in integer point.

	// listeners

	/**
	 * Viewport is a Custom class which basically holds the matrix for the tile view
	 */
	public Viewport viewport = new Viewport(this);
	/**
	 * Touch options (minimum and maximum scale) of the viewport.
	 */
	GestureConfig touchOptions = viewport.config;
	// overlay manager
	/**
	 * Manages overlay objects that can be bound to points in the tiled view 
	 */
	TileOverlay overlayManager = new TileOverlay();

	// touch state

	/**
	 * Current touched view. 
	 */
	private View touchedView; /// Current touched view. Null if no view is selected.

	// debugging
	/**
	 * Enables debug drawing.
	 */
	static boolean debugEnabled = false;
	/**
	 * Draw a rectangle around the visible area. true/ false
	 */
	static boolean debugBounds = true;
	/**
	 * Paint style to draw debug .
	 */
	static Paint debugPaint = new Paint();					// paint style to draw debug
	/**
	 * Rect for which debug object will be initialized.
	 */
	static RectF debugRect = new RectF(0, 0, 0, 0);  		// rect to initialize debug object once

	// Paint objects that can be reused in draw loop
	static final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);


	/**
	 * Constructor for TileView, Used when creating the tile view programmatically.
	 * @param context : Context in which tile view needs to create.
	 */
	public TileView(Context context) {
		super(context, null, 0);
		initCache(); /// Freeze all width, height, scale, rotation values.


		surfaceHolder = this.getHolder();
		if (surfaceHolder != null) {
			surfaceHolder.addCallback(this);
		}
	}


	/**
	 * Return cached tile.
	 * @param index : Index of tile to be fetched from the cache.
	 * @return Returns a bitmap tile from cache.
	 */
	private Tile getCachedTile(int index) {
		return (Tile) tileCache.lookup(index, true);
	}


	/**
	 * Get the appropriate tile grid based upon the scale level.
	 * @param scale : The current scale.
	 * @return Return selected level for a given scale.
	 */
	private TileGrid getLevelForScale(float scale) {
		TileGrid level = null;


		if (levels != null && levels.length != 0) {
			// Scales at or beyond the configured limits clamp to the first and last levels. This
			// avoids indexing outside the array.
			if (scale <= touchOptions.getMinScale())
				level = levels[0];
			else if (scale >= touchOptions.getMaxScale())
				level = levels[lowLevelCount + highLevelCount - 1];
			else {
				if (scale < 1) {
					// Below scale 1, the level index is how many low steps the scale sits above
					// minScale. Example: minScale 0.5 with a step of 0.167 maps scale 0.8 to
					// floor(1.8) = 1.
					level = levels[(int) Math.floor((scale - touchOptions.getMinScale()) / lowScaleStep)];
				} else {
					// Above scale 1, high levels start at index lowLevelCount, but the -1 shifts
					// the result down one slot. So a scale just above 1 uses the last low level,
					// and Math.max keeps the index at zero or above when there are no low levels.
					level = levels[Math.max(0, (int) Math.floor((scale - 1) / highScaleStep) + lowLevelCount - 1)];
				}
			}
		}

		return level;
	}


	/**
	 * Finds the level whose tile index range contains the given tile index.
	 * @param index : Global tile index.
	 * @return The level holding the index, or null.
	 */
	TileGrid getLevelForIndex(int index) {
		if (levels != null && levels.length > 0 && index >= 0) {
			for (TileGrid level : levels) {
				// This is correct only because levels are in ascending startIndex order. The first
				// level whose end passes the index is the one that holds it.
				if (level.firstId + level.tileCount > index) {
					return level;
				}
			}
			return null;
		}
		return null;
	}


	/**
	 * Puts a loaded tile into the tile cache under its index.
	 * @param tile : The tile to cache.
	 */
	void cacheTile(Tile tile) {
		AppConfig.log("MapCache putting tile size=%fmb (%fmb)", tile.getByteSize() / 1048576f,
				tileCache.size() / 1048576f);
		tileCache.put(tile.tileId, tile);
	}


	/**
	 * Gets the tiles that are required in the current screen by their index
	 * @param indices : The indices of tiles found in the current view.
	 * @return Returns a list of tiles for previously calculated indices.
	 */
	private Tile[] getTilesByIndex(int[] indices) {
		Tile[] tiles = null;


		if (indices != null && indices.length > 0) {
			Tile[] found = new Tile[indices.length];
			int idx = 0;


			for (int index : indices) {
				Tile tile = getCachedTile(index);
				if (tile != null) found[idx++] = tile;
			}

			if (idx <= 0)
				tiles = null;
			else if (idx == found.length)
				tiles = found;
			else {
				tiles = new Tile[idx];
				System.arraycopy(found, 0, tiles, 0, idx);
			}
		}

		return tiles;
	}


	/**
	 * Draws the cached tiles, the drawing hook and the overlay views onto the surface.
	 */
	void drawFrame() {
		if (surfaceHolder == null || drawnTiles == null) return;

		float scale = viewport.scale;
		float rotation = viewport.rotation;
		float minScale = touchOptions.getMinScale();
		float maxScale = touchOptions.getMaxScale();
		TileGrid level = getLevelForScale(scale);
		if (level == null) return;

		Canvas canvas = surfaceHolder.lockCanvas();
		if (canvas == null) return;

		canvas.drawColor(backgroundColor, PorterDuff.Mode.SRC);
		canvas.save();
		canvas.setMatrix(getTiledImageToViewMatrix());

		int drawnCount = 0;
		for (int i = 0; i < drawnTiles.length; i++) {
			drawnTiles[i] = null;
		}

		RectF screenRect = getScreenRectInTiledImage();
		screenRect.intersect(imageBounds);
		visibleRegion.set((int) screenRect.left, (int) screenRect.top,
				(int) screenRect.right, (int) screenRect.bottom);

		/// collect cached tiles from the current level down until the screen is covered
		for (int levelIndex = level.level; levelIndex >= 0; levelIndex--) {
			visibleRegionF.set(screenRect);
			int[] indices = levels[levelIndex].tilesIn(visibleRegionF);
			if (indices != null) for (int index : indices) {
				Tile tile = (Tile) tileCache.lookup(index, false);
				if (tile != null) {
					drawnTiles[drawnCount++] = tile;
					// Region.op returns false when the result is empty. At that point the screen
					// is fully covered and no more tiles are needed from this level.
					if (!visibleRegion.op(tile.roundedBounds, Region.Op.DIFFERENCE) || drawnCount >= drawnTiles.length) {
						break;
					}
				}
			}
			if (visibleRegion.isEmpty() || drawnCount >= drawnTiles.length) {
				break;
			}
		}

		/// fall back to the tile cached under index -1 for any uncovered area
		if (!visibleRegion.isEmpty() && drawnCount < drawnTiles.length) {
			Tile fallback = getCachedTile(-1);
			if (fallback != null) {
				drawnTiles[drawnCount] = fallback;
				drawnCount++;
			}
		}

		/// draw coarser levels first
		if (drawnCount > 0) {
			// Tiles are drawn in reverse collection order, so coarser fallback tiles are painted
			// first and finer tiles cover them.
			for (int i = drawnCount - 1; i >= 0; i--) {
				drawnTiles[i].draw(canvas, tilePaint);
			}
		}

		if (debugEnabled && debugBounds) {
			// All four edges shift by -4 at the same time, so the debug frame is moved up-left,
			// not inset.
			debugRect.set(screenRect.left - 4, screenRect.top - 4, screenRect.right - 4, screenRect.bottom - 4);
			debugPaint.setStyle(Paint.Style.STROKE);
			debugPaint.setColor(Color.GREEN);
			debugPaint.setStrokeWidth(8);
			canvas.drawRect(debugRect, debugPaint);
		}

		onDrawAbove(canvas, scale, getScreenRectInTiledImage());

		/// overlay views, counter-rotated to stay upright unless they rotate with the map
		float rotationDegrees = (float) (-180.0f * rotation / Math.PI);
		TileOverlay overlay = overlayManager;
		if (overlay.clipEnabled) {
			overlay.sortedEntries.clear();
		}
		if (overlay.visibleViews != null && overlay.visibleViews.size() > 0) {
			try {
				// Iterating over a snapshot array means overlay views added or removed on another
				// thread during the frame cannot break this loop.
				for (Object item : overlay.visibleViews.toArray()) {
					View view = (View) item;
					if (view != null && (!overlay.needsLayout || overlay.hiddenViews.contains(view))
							&& !overlay.persistentViews.contains(view)) {
						PanelLayoutParams params = (PanelLayoutParams) view.getLayoutParams();
						// The 5% margins let a view stay visible slightly past its own maxScale
						// and slightly below its own minScale. A limit of zero or less disables
						// that check.
						if ((!(params.offsetY > 0) || !(scale * 0.95 > params.offsetY))
								&& (!(params.offsetX > 0) || !(scale * 1.05 < params.offsetX))) {
							// Collidable views are only gathered here. They are drawn in the later
							// pass, after the collision tree has been emptied.
							if (overlay.clipEnabled && params.listener != null) {
								overlay.sortedEntries.add(new ViewEntry(overlay, view, params,
										(Placemark2) params.listener));
							} else {
								overlay.scratchRect.set(params.x, params.y, params.x + view.getWidth(),
										params.y + view.getHeight());
								float anchorX = 0;
								float anchorY = 0;
								if (!params.clickable) {
									// For views that do not scale with the map, the rectangle and
									// anchor are divided by the scale so they keep a constant
									// on-screen size.
									overlay.scratchRect.set(overlay.scratchRect.left, overlay.scratchRect.top,
											overlay.scratchRect.left + overlay.scratchRect.width() / scale,
											overlay.scratchRect.top + overlay.scratchRect.height() / scale);
									anchorX = params.dimAlpha / scale;
									anchorY = params.prevOffset / scale;
								} else {
									// Both lookup tables are indexed by ordinal minus one, so
									// scaleMode and anchor must be at least 1 and within the table
									// length.
									switch (LayoutMaps.scaleModeCases[params.gravity - 1]) {
										case 2:
											overlay.scratchRect.set(overlay.scratchRect.left, overlay.scratchRect.top,
													overlay.scratchRect.left + overlay.scratchRect.width() / maxScale,
													overlay.scratchRect.top + overlay.scratchRect.height() / maxScale);
											break;
										case 3:
											overlay.scratchRect.set(overlay.scratchRect.left, overlay.scratchRect.top,
													overlay.scratchRect.left + overlay.scratchRect.width() / minScale,
													overlay.scratchRect.top + overlay.scratchRect.height() / minScale);
											break;
										default:
											break;
									}
								}
								canvas.save();
								switch (LayoutMaps.positionCases[params.position - 1]) {
									case 1:
										overlay.scratchRect.offset(-overlay.scratchRect.width() / 2, -overlay.scratchRect.height() / 2);
										if (!params.slideable) {
											canvas.rotate(rotationDegrees, overlay.scratchRect.centerX(), overlay.scratchRect.centerY());
										}
										break;
									case 2:
										overlay.scratchRect.offset(-overlay.scratchRect.width() / 2, -overlay.scratchRect.height());
										if (!params.slideable) {
											canvas.rotate(rotationDegrees, overlay.scratchRect.centerX(), overlay.scratchRect.bottom);
										}
										break;
									case 3:
										overlay.scratchRect.offset(-overlay.scratchRect.width() / 2, 0);
										if (!params.slideable) {
											canvas.rotate(rotationDegrees, overlay.scratchRect.centerX(), overlay.scratchRect.top);
										}
										break;
									case 4:
										overlay.scratchRect.offset(-anchorX, -anchorY);
										if (!params.slideable) {
											canvas.rotate(rotationDegrees, anchorX + overlay.scratchRect.left,
													anchorY + overlay.scratchRect.top);
										}
										break;
									default:
										break;
								}
								if (!canvas.quickReject(overlay.scratchRect, Canvas.EdgeType.BW)) {
									Bitmap drawingCache = view.getDrawingCache();
									if (drawingCache != null && !drawingCache.isRecycled()) {
										canvas.drawBitmap(drawingCache, null, overlay.scratchRect, overlay.paint);
									}
								}
								canvas.restore();
							}
						}
					}
				}

				/// free all nodes of the collision tree
				AabbTree tree = overlay.spatialIndex;
				// Every allocated node goes back onto the free list and the root is reset, which
				// empties the collision tree each frame. A node with negative height is already
				// free.
				for (int i = 0; i < tree.nodeCapacity; i++) {
					if (tree.nodes.get(i).height >= 0) {
						assert i >= 0 && i < tree.nodeCapacity : "Proxy Id out of bounds.";
						assert tree.nodeCount > 0 : "Unbalanced Node Count";
						AabbTreeNode node = tree.nodes.get(i);
						node.next = tree.freeList;
						node.height = -1;
						tree.freeList = i;
						tree.nodeCount--;
					}
				}
				tree.root = -1;

				/// draw collidable views in priority order, skipping those that overlap one already drawn
				for (ViewEntry entry : overlay.sortedEntries) {
					View entryView = entry.view;
					PanelLayoutParams params = entry.layoutParams;
					overlay.scratchRect.set(params.x, params.y, params.x + entryView.getWidth(),
							params.y + entryView.getHeight());
					float anchorX = 0;
					float anchorY = 0;
					if (!params.clickable) {
						overlay.scratchRect.set(overlay.scratchRect.left, overlay.scratchRect.top,
								overlay.scratchRect.left + overlay.scratchRect.width() / scale,
								overlay.scratchRect.top + overlay.scratchRect.height() / scale);
						anchorX = params.dimAlpha / scale;
						anchorY = params.prevOffset / scale;
					} else {
						switch (LayoutMaps.scaleModeCases[params.gravity - 1]) {
							case 2:
								overlay.scratchRect.set(overlay.scratchRect.left, overlay.scratchRect.top,
										overlay.scratchRect.left + overlay.scratchRect.width() / maxScale,
										overlay.scratchRect.top + overlay.scratchRect.height() / maxScale);
								break;
							case 3:
								overlay.scratchRect.set(overlay.scratchRect.left, overlay.scratchRect.top,
										overlay.scratchRect.left + overlay.scratchRect.width() / minScale,
										overlay.scratchRect.top + overlay.scratchRect.height() / minScale);
								break;
							default:
								break;
						}
					}
					canvas.save();
					// The matrix is reset to identity so that views which rotate with the map are
					// tested against their unrotated rectangle.
					overlay.scratchMatrix.reset();
					switch (LayoutMaps.positionCases[params.position - 1]) {
						case 1:
							overlay.scratchRect.offset(-overlay.scratchRect.width() / 2, -overlay.scratchRect.height() / 2);
							if (!params.slideable) {
								canvas.rotate(rotationDegrees, overlay.scratchRect.centerX(), overlay.scratchRect.centerY());
								overlay.scratchMatrix.setRotate(rotationDegrees, overlay.scratchRect.centerX(),
										overlay.scratchRect.centerY());
							}
							break;
						case 2:
							overlay.scratchRect.offset(-overlay.scratchRect.width() / 2, -overlay.scratchRect.height());
							if (!params.slideable) {
								canvas.rotate(rotationDegrees, overlay.scratchRect.centerX(), overlay.scratchRect.bottom);
								overlay.scratchMatrix.setRotate(rotationDegrees, overlay.scratchRect.centerX(),
										overlay.scratchRect.bottom);
							}
							break;
						case 3:
							overlay.scratchRect.offset(-overlay.scratchRect.width() / 2, 0);
							if (!params.slideable) {
								canvas.rotate(rotationDegrees, overlay.scratchRect.centerX(), overlay.scratchRect.top);
								overlay.scratchMatrix.setRotate(rotationDegrees, overlay.scratchRect.centerX(),
										overlay.scratchRect.top);
							}
							break;
						case 4:
							overlay.scratchRect.offset(-anchorX, -anchorY);
							if (!params.slideable) {
								canvas.rotate(rotationDegrees, overlay.scratchRect.left + anchorX,
										overlay.scratchRect.top + anchorY);
								overlay.scratchMatrix.setRotate(rotationDegrees, anchorX + overlay.scratchRect.left,
										anchorY + overlay.scratchRect.top);
							}
							break;
						default:
							break;
					}
					if (!canvas.quickReject(overlay.scratchRect, Canvas.EdgeType.BW)) {
						overlay.viewBounds.set(overlay.scratchRect);
						overlay.scratchMatrix.mapRect(overlay.viewBounds);
						entry.bounds.set(overlay.viewBounds);
						if (!overlay.spatialIndex.query(overlay.queryFilter, overlay.viewBounds)) {
							AabbTree collisionTree = overlay.spatialIndex;
							RectF entryBounds = entry.bounds;
							int nodeId = collisionTree.allocateNode();
							AabbTreeNode node = collisionTree.nodes.get(nodeId);
							node.aabb.set(entryBounds);
							// The stored box is grown by 0.1 on each side, so views that only
							// touch at an edge are still counted as overlapping.
							node.aabb.inset(-0.1f, -0.1f);
							node.userData = entry;
							node.height = 0;
							collisionTree.insertLeaf(nodeId);
							Bitmap drawingCache = entryView.getDrawingCache();
							if (drawingCache != null && !drawingCache.isRecycled()) {
								canvas.drawBitmap(drawingCache, null, overlay.scratchRect, overlay.paint);
							}
						}
					}
					canvas.restore();
				}

				/// foreground views are drawn last
				for (Object item : overlay.persistentViews.toArray()) {
					View view = (View) item;
					if (view != null && (!overlay.needsLayout || overlay.hiddenViews.contains(view))) {
						PanelLayoutParams params = (PanelLayoutParams) view.getLayoutParams();
						if ((!(params.offsetY > 0) || !(scale * 0.95 > params.offsetY))
								&& (!(params.offsetX > 0) || !(scale * 1.05 < params.offsetX))) {
							// Foreground views with collision are added to collidableViews only
							// after the collision pass has already run. In this frame they are not
							// drawn.
							if (overlay.clipEnabled && params.listener != null) {
								overlay.sortedEntries.add(new ViewEntry(overlay, view, params,
										(Placemark2) params.listener));
							} else {
								overlay.scratchRect.set(params.x, params.y, params.x + view.getWidth(),
										params.y + view.getHeight());
								float anchorX = 0;
								float anchorY = 0;
								if (!params.clickable) {
									overlay.scratchRect.set(overlay.scratchRect.left, overlay.scratchRect.top,
											overlay.scratchRect.left + overlay.scratchRect.width() / scale,
											overlay.scratchRect.top + overlay.scratchRect.height() / scale);
									anchorX = params.dimAlpha / scale;
									anchorY = params.prevOffset / scale;
								} else {
									switch (LayoutMaps.scaleModeCases[params.gravity - 1]) {
										case 2:
											overlay.scratchRect.set(overlay.scratchRect.left, overlay.scratchRect.top,
													overlay.scratchRect.left + overlay.scratchRect.width() / maxScale,
													overlay.scratchRect.top + overlay.scratchRect.height() / maxScale);
											break;
										case 3:
											overlay.scratchRect.set(overlay.scratchRect.left, overlay.scratchRect.top,
													overlay.scratchRect.left + overlay.scratchRect.width() / minScale,
													overlay.scratchRect.top + overlay.scratchRect.height() / minScale);
											break;
										default:
											break;
									}
								}
								canvas.save();
								switch (LayoutMaps.positionCases[params.position - 1]) {
									case 1:
										overlay.scratchRect.offset(-overlay.scratchRect.width() / 2, -overlay.scratchRect.height() / 2);
										if (!params.slideable) {
											canvas.rotate(rotationDegrees, overlay.scratchRect.centerX(), overlay.scratchRect.centerY());
										}
										break;
									case 2:
										overlay.scratchRect.offset(-overlay.scratchRect.width() / 2, -overlay.scratchRect.height());
										if (!params.slideable) {
											canvas.rotate(rotationDegrees, overlay.scratchRect.centerX(), overlay.scratchRect.bottom);
										}
										break;
									case 3:
										overlay.scratchRect.offset(-overlay.scratchRect.width() / 2, 0);
										if (!params.slideable) {
											canvas.rotate(rotationDegrees, overlay.scratchRect.centerX(), overlay.scratchRect.top);
										}
										break;
									case 4:
										overlay.scratchRect.offset(-anchorX, -anchorY);
										if (!params.slideable) {
											canvas.rotate(rotationDegrees, anchorX + overlay.scratchRect.left,
													anchorY + overlay.scratchRect.top);
										}
										break;
									default:
										break;
								}
								if (!canvas.quickReject(overlay.scratchRect, Canvas.EdgeType.BW)) {
									Bitmap drawingCache = view.getDrawingCache();
									if (drawingCache != null && !drawingCache.isRecycled()) {
										canvas.drawBitmap(drawingCache, null, overlay.scratchRect, overlay.paint);
									}
								}
								canvas.restore();
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e(TileOverlay.logTag, "Error", e);
			}
		}

		canvas.restore();
		surfaceHolder.unlockCanvasAndPost(canvas);
	}


	/**
	 * Intentionally empty.
	 */
	protected static void debugBreakpoint() {
	}


	/**
	 * Get the tile at the center of the current view so we can manage the cache.
	 * @return Returns an integer for a tile in cache that is near the center.
	 */
	private int getScreenCenterIndex() {
		RectF viewport = getScreenRectInTiledImage();
		float centerX = viewport.centerX();
		float centerY = viewport.centerY();
		float scale = getCurrentScale();


		int level = getLevelForScale(scale).level;
		if (levels != null && levels.length > level && level >= 0) {
			return levels[level].indexAt(new PointF(centerX, centerY));
		} else
			return -1;
	}


	/**
	 * Returns the screen rect in tiled image coordinates.
	 */
	final RectF getScreenRectInTiledImage() {
		RectF visibleViewArea = new RectF(surfaceFrame);
		getViewToTiledImageMatrix().mapRect(visibleViewArea);


		return visibleViewArea;
	}


	/**
	 * We can use this matrix to go from a touch coordinate to an actual location
	 * in the tiled image.
	 */
	private Matrix getViewToTiledImageMatrix() {
		Matrix matrix = new Matrix();
		viewport.matrix.invert(matrix);


		return matrix;
	}


	/// Called once when the view is first created, or re-initialized
	private void initCache() {
		// onLayoutReady can call the set* methods only while frozen is false. After this step
		// those setters do nothing.
		this.frozen = false; /// We temporarily allow tile sizes & positions to be set

		onLayoutReady(); /// To be implemented by derived views.

		/// Freeze sizes now.
		this.frozen = true;

		// If onLayoutReady did not set a positive base size, levels and the cache stay
		// uninitialized, and tileCache may still be null.
		if (baseSize.x <= 0 || baseSize.y <= 0) return; /// needs to be initialized in onLayoutReady()

		overlayManager.viewport.set(baseSize.x, baseSize.y);

		viewport.contentBounds.set(new RectF(0, 0, baseSize.x, baseSize.y));
		viewport.viewBounds.set(new RectF(0, 0, getWidth(), getHeight()));

		initLevels();

		/// Allowable size (bytes) in the cache.
		clearCache();
		// The cache is rebuilt on every call, so tiles from a previous layout never survive a
		// reinitialize; clearCache runs first so the old cache's bitmaps are evicted rather than
		// just dropped.
		AppConfig.log("MapCache created with limit=%fmb", (float) cacheSize / 1048576);
		new StringBuilder("Cache Created with size : ").append(cacheSize / (1024 * 1024)).append(" mb.");
		tileCache = new TileCache(this, cacheSize);
	}


	/**
	 * Re-set levels
	 */
	private void initLevels() {
		float smallerZoom;
		if ((getWidth() <= 0) || (getHeight() <= 0)) {
			return;
		}
		clearCache();
		if (surfaceFrame == null) {
			surfaceFrame = new RectF();
		}
		surfaceFrame.set(surfaceHolder.getSurfaceFrame());

		if (imageBounds == null) {
			imageBounds = new RectF();
		}
		imageBounds.set(0, 0, baseSize.x, baseSize.y);


		float minScale = touchOptions.getMinScale();
		float maxScale = touchOptions.getMaxScale();
		if (minScale <= 0) {
			// When no minimum scale is set, it defaults to the larger of two ratios: view width to
			// base width, and surface height to base height. Both axes are divided by baseSize as
			// written.
			smallerZoom = Math.max(this.getWidth() / baseSize.x, surfaceFrame.bottom / baseSize.y);
			minScale = smallerZoom;
			touchOptions.setMinScale(smallerZoom);
		}
		float zoomOut = minScale >= 1 ? 0 : (1 / minScale - 1);
		float zoomIn = maxScale >= 1 ? (maxScale - 1) : 0;


		/// get the alloted number of levels used to map our subsampled fixed segments of the tiled image
		/// distribute the pool of levels in proportion to the subsampling work to be done
		lowLevelCount = (int) Math.ceil(levelsOfDetail * (zoomOut) / (zoomOut + zoomIn));

		highLevelCount = (int) Math.ceil(levelsOfDetail * (zoomIn) / (zoomIn + zoomOut));


		/// note: distances between steps are (1 - minScale) / loCount and (maxScale - 1) / hiCount
		/// steps are evenly distributed on either side of base
		lowScaleStep = lowLevelCount > 0 ? (1 - minScale) / lowLevelCount : 0;
		highScaleStep = highLevelCount > 0 ? (maxScale - 1) / highLevelCount : 0;


		// Levels are stored low first, then high, and each takes the next run of global tile
		// indices starting at startIndex. getLevelForIndex depends on this ascending order.
		levels = new TileGrid[lowLevelCount + highLevelCount];
		int startIndex = 0, lastTileCount = 0, count = 0;

		for (int i = 0; i < lowLevelCount; i++) {
			TileGrid currentLevel = new TileGrid(this,
					baseSize,
					minScale + lowScaleStep * (i),
					minScale + lowScaleStep * (i + 1),
					startIndex,
					tileSize,
					count);
			levels[count] = currentLevel;
			startIndex += currentLevel.tileCount;
			lastTileCount = currentLevel.tileCount;


			count++;
		}

		for (int j = 0; j < highLevelCount; j++) {
			TileGrid currentLevel = new TileGrid(this,
					baseSize,
					1.0f + highScaleStep * (j),
					1.0f + highScaleStep * (j + 1),
					startIndex,
					tileSize,
					count);
			levels[count] = currentLevel;
			startIndex += currentLevel.tileCount;

			/// keep the tile count of the last low level, if there is one
			lastTileCount = lastTileCount == 0 ? currentLevel.tileCount : lastTileCount;


			count++;
		}


		// The size of drawnTiles comes from the tile count of the finest low level, or of the
		// first high level when there are no low levels, scaled by the cache factor. drawFrame
		// never stores more tiles than this per frame.
		drawnTiles = new Tile[lastTileCount * AppConfig.tileCacheFactor];
	}


	/**
	 * Start loading queued tile jobs on worker thread
	 */
	public final void startLoading() {
		stopThreads();
    /*
     * User should call startLoading when surface is created
     * and map is measured. However we can fail safe against this here.
     */
		if (!surfaceReady || baseSize.x <= 0 || baseSize.y <= 0)
			pendingStart = true;
		else {
			// start off the thread that queues tiles of the current level
			running = true;
			workerThread = new Thread(this);
			workerThread.start();


			// start off the render loop
			loaderThread = new Thread(new RenderLoop(this));
			loaderThread.start();
			pendingStart = false;


			// kick things off
			this.post(new TileRefresher(this));
		}
	}


	// -- GestureListener implementation for touch events.
	@Override
	public final void onDown(float x, float y) {
		// clear & hit active view first (last added first)


		View tapped = overlayManager.findViewAt(x, y, getCurrentScale(),
				touchOptions.getMinScale(), touchOptions.getMaxScale(), getCurrentRotation());
		if (tapped != null) {
			touchedView = tapped;
		} else {
			// no view tapped
			touchedView = null;
		}
	}

	/**
	 * Animates to a scale over a certain period.
	 * @param scale : Scale to animate to; setting to ref scale can cause data to be reloaded.
	 * @param duration : Animation duration in milliseconds.
	 */
	public final void animateScale(float scale, int duration) {
		viewport.zoomTo(scale, duration);
	}


	/**
	 * Override to draw over the tiles and below the overlay views, in tiled image coordinates.
	 * @param canvas : The canvas being drawn.
	 * @param scale : The current scale.
	 * @param viewDimensions : The screen rect in tiled image coordinates.
	 */
	public void onDrawAbove(Canvas canvas, float scale, RectF viewDimensions) {

	}


	/**
	 * Move view to a coordinate
	 * @param p : coordinate to animate to
	 * @param duration : duration in milliseconds
	 */
	public final void animateCenter(PointF p, int duration) {
		viewport.panTo(p, duration);
	}


	/**
	 * Drawing hook; empty by default.
	 * @param vpViewArea : View area of the screen in map coordinates.
	 * @param scale : The scale.
	 * @param canvas : The canvas.
	 */
	public void onDrawBelow(RectF vpViewArea, float scale, Canvas canvas) {

	}


	/**
	 * Initialize and position views by keeping them in pixel space
	 */
	public void onLayoutReady() {
	}


	/**
	 * Remove all the data and reinitialize the map.
	 */
	public final void reinitialize(boolean restart) {


		new StringBuilder("re Initialize (restart : ").append(restart).append(")");
		stopThreads();


		/// save the last (pending) viewport position & center
		if (imageBounds != null) {
			/// save the rotation
			viewport.pendingRotation = viewport.rotation;


			/// save the zoom
			RectF viewRect = new RectF();
			RectF imageRect = new RectF();
			viewport.copyViewBounds(viewRect);
			viewport.copyContentBounds(imageRect);
			// The zoom is saved against the shorter image axis so it can be restored after the
			// view and image rectangles change size.
			if (imageRect.width() <= imageRect.height()) {
				viewport.pendingScale = viewRect.width() * viewport.scale / imageRect.width();
			} else {
				viewport.pendingScale = viewRect.height() * viewport.scale / imageRect.height();
			}


			/// save the center
			float[] v = {viewport.viewBounds.centerX(), viewport.viewBounds.centerY()};
			Matrix m = viewport.inverseMatrix();
			m.mapPoints(v);
			viewport.pendingCenter.set(v[0], v[1]);
		}


		/// freeze & reload
		initCache();


		/// restore the pending positions with new ref frame
		if (imageBounds != null) {
			// A pendingScale of zero or less means nothing is saved. After a restore it is set to
			// -1 to mark it as used.
			if (!(viewport.pendingScale <= 0)) {
				RectF viewRect = new RectF();
				RectF imageRect = new RectF();
				viewport.copyViewBounds(viewRect);
				viewport.copyContentBounds(imageRect);


				/// restore rotation, starting with a reset to zero
				if (!((imageRect.width() <= 0) || (imageRect.height() <= 0) || (viewRect.width() <= 0) || (viewRect.height() <= 0))) {
					viewport.rotateTo(viewport.pendingRotation, false);


					/// restore scale, being careful to find zoom that matches shortest axis
					if (imageRect.width() <= imageRect.height()) {
						viewport.zoomTo((imageRect.width() * viewport.pendingScale) / viewRect.width());
					} else {
						viewport.zoomTo((imageRect.height() * viewport.pendingScale) / viewRect.height());
					}


					/// restore center
					viewport.panTo(viewport.pendingCenter, 0);


					/// reset pending values
					viewport.pendingScale = -1;
					viewport.pendingRotation = 0;
					viewport.pendingCenter.set(0, 0);
				}
			}
		}


		if (restart)
			startLoading();
	}


	public final void stopThreads() {
		if (workerThread != null)
			try {
				// running is cleared before each join so both loops stop. An interrupted join
				// leaves the thread reference in place.
				running = false;
				workerThread.join();
				workerThread = null;
			} catch (InterruptedException e) {

			}
		if (loaderThread != null)
			try {
				running = false;
				loaderThread.join();
				loaderThread = null;
			} catch (InterruptedException e) {

			}


		/// fire abstract method
		onStopped();
	}


	/**
	 * User tapped the same point within the delta time.
	 * If the user tapped a view, tell this to the view (you define what "tap" does)
	 */
	@Override
	public final void onUp(float x, float y) {
		if (touchedView != null) {
			touchedView.performClick();
		} else {
			View tapped = overlayManager.findViewAt(x, y, getCurrentScale(),
					touchOptions.getMinScale(), touchOptions.getMaxScale(), getCurrentRotation());
			if (tapped != null) {
				tapped.performClick();
			} else {
				onTapEmpty(x, y);
			}
		}
	}


	/**
	 * Rotate to a degree
	 * @param degree
	 * @param duration
	 */
	public final void rotateTo(float degree, int duration) {
		viewport.rotateTo(degree, duration);
	}


	/**
	 * Zooms out around the given point when interactive.
	 */
	@Override
	public final void onZoomOut(float x, float y) {
		// A zoom out scales by 0.6, and its twin below by 1.6, both animated over 800 ms toward
		// the touch point.
		if (interactive) animateScale(getCurrentScale() * 0.6f, 800);
		if (interactive) animateCenter(new PointF(x, y), 800);
	}


	/**
	 * Zooms in around the given point when interactive.
	 */
	@Override
	public final void onCancel(float x, float y) {
		// Despite the name, this zooms in by a factor of 1.6.
		if (interactive) animateScale(getCurrentScale() * 1.6f, 800);
		if (interactive) animateCenter(new PointF(x, y), 800);
	}

	/**
	 * Determines if the render thread is running.
	 */
	public final boolean isLoading() {
		// This reports only the render thread. The worker thread is not checked.
		return loaderThread != null && loaderThread.isAlive();
	}


	/**
	 * User tapped the view where no overlay view is.
	 *
	 * @param x
	 * @param y
	 */
	public void onTapEmpty(float x, float y) {

	}


	/**
	 * Override hook; empty by default.
	 */
	public void onInitialized() {
	}


	/**
	 * Override: called when loading threads have stopped
	 */
	public void onStopped() {
	}


	/**
	 * Gets the width and height of the tiled image in pixels
	 */
	public final PointF getBaseSize() {
		return baseSize;
	}


	/**
	 * gets the current tile cache size (bytes)
	 */
	public final int getCacheSize() {
		return tileCache.size();
	}


	/**
	 * Gets the actual float angle amount of current rotation in plane
	 */
	public final float getCurrentRotation() {
		return viewport.rotation;
	}


	/**
	 * Gets the actual float zoom amount currently
	 */
	public final float getCurrentScale() {
		return viewport.scale;
	}


	/**
	 * Gets the number of zoom levels used to break base image into tiles
	 */
	public final int getLevelsOfDetail() {
		return levelsOfDetail;
	}


	/**
	 * Gets the overlay manager (add, remove, query over views)
	 */
	public TileOverlay getOverlayManager() {
		return overlayManager;
	}


	/**
	 * Gets the actual pixel tile size (width & height)
	 */
	public final int getTileSize() {
		return tileSize;
	}


	/**
	 * gets the matrix used to translate between the tiled image and the screen.
	 */
	public final Matrix getTiledImageToViewMatrix() {
		return viewport.matrix;
	}


	/**
	 * gets the touch options (max scale, min scale)
	 */
	public final GestureConfig getTouchOptions() {
		return touchOptions;
	}


	/**
	 * clears current tile cache and stored bitmaps
	 */
	public final void clearCache() {
		if (tileCache != null && tileCache.size() > 0) {
			AppConfig.log("MapCache clearing (%fmb)", (float) tileCache.size() / 1048576);

			tileCache.evictAll();

			AppConfig.log("MapCache cleared (%fmb)", (float) tileCache.size() / 1048576);
			// System.gc is only a request to the collector after the bitmaps are evicted. It does
			// not force one.
			System.gc();
		}
	}


	/**
	 * fits view to bounds
	 */
	public final void fitToBounds() {
		if (this.imageBounds != null) {
			viewport.zoomTo(this.touchOptions.getMinScale());
			viewport.panTo(new PointF(imageBounds.centerX(), imageBounds.centerY()), 0);
			viewport.rotateTo(0, false);
		}
	}


	/**
	 * touch handler
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A drag that starts on the map pans it: the views holding it (the home pager) leave it be.
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
			getParent().requestDisallowInterceptTouchEvent(true);
		viewport.onTouchEvent(event, interactive);
		return true;
	}


	/**
	 * The worker loop. Queues the tiles of the current level around the screen center
	 * and hands them to up to four render tasks.
	 */
	@Override
	public final void run() {
		// a list of running tasks.
		Tile loadLater;
		TileGrid currentLevel = null;
		// There are four task slots. Any slot whose task has finished or been cancelled can be
		// reused.
		TileRenderTask[] tasks = new TileRenderTask[4];
		LinkedBlockingQueue<Tile> tileQueue = new LinkedBlockingQueue<>();


		while (running) {
			TileGrid requestedLevel = this.getLevelForScale(viewport.scale);
			if (requestedLevel == null) {
				try {


					Thread.sleep(200);
				} catch (InterruptedException e) {

				}


				continue;
			}


			// When the level changes, queued tiles and unfinished tasks belong to the old level,
			// so they are dropped and cancelled.
			if ((currentLevel == null) || (currentLevel.level != requestedLevel.level)) {
				currentLevel = requestedLevel;
				tileQueue.clear();


				for (int j = 0; j < 4; j++)
					if ((tasks[j] != null) && (tasks[j].getStatus() != AsyncTask.Status.FINISHED)) {
						tasks[j].cancel(true);
						tasks[j] = null;
					}
			}


			// Find which grid index is at the center of the screen.
			int centerIndex = getScreenCenterIndex();
			// When the screen center moves to another tile, the level's center is reset and the
			// queue is emptied. Loading then restarts around the new center.
			if (centerIndex != currentLevel.indexOf(currentLevel.center)) {
				Point p = currentLevel.pointOf(centerIndex);


				if (p != null) currentLevel.center.set(p.x, p.y);


				currentLevel.nextIndex = 0;
				tileQueue.clear();
			}


			if (tileQueue.isEmpty()) {

				// Pay attention only to areas near the screen. Find the row/column bounds.
				RectF rect = new RectF(this.surfaceFrame);
				Matrix m = this.getViewToTiledImageMatrix();
				m.mapRect(rect);


				Point topLeft, bottomRight;
				int columnRange = 0;
				int rowRange = 0;


				if ((rect.width() > 0) && (rect.height() > 0)) {
					topLeft = currentLevel.pointAt(new PointF(rect.left, rect.top));
					topLeft = topLeft == null ? new Point(0, 0) : topLeft;
					bottomRight = currentLevel.pointAt(new PointF(rect.right, rect.bottom));
					// If a corner falls outside the grid, it is clamped to the grid edge so the
					// row and column range stays positive.
					bottomRight = bottomRight == null ? new Point(currentLevel.columns, currentLevel.rows) : bottomRight;


					columnRange = (bottomRight.x - topLeft.x) + 1;
					rowRange = (bottomRight.y - topLeft.y) + 1;
				}


				/*
				 * Queue particular tiles oriented around screen.
				 */
				currentLevel.nextIndex = 0;
				// Only tiles that are in the cache and still empty are queued. The second pass
				// below adds on-screen tiles the first pass missed, without duplicates.
				final int[] list = currentLevel.nextTiles(rowRange * columnRange);
				if (list != null) {
					Tile[] pool = getTilesByIndex(list);
					if (pool != null) for (Tile pooled : pool) {
						if ((pooled != null) && pooled.isEmpty()) {
							tileQueue.offer(pooled);
						}
					}
				}


				/*
				 * Queue all available tiles that are on screen for loading.
				 */
				int[] indices = currentLevel.tilesIn(this.getScreenRectInTiledImage());
				if (indices != null) {
					Tile[] tiles = getTilesByIndex(indices);
					if ((tiles != null) && (tiles.length > 0))
						for (Tile tile : tiles)
							if ((tile != null) && tile.isEmpty() && !tileQueue.contains(tile))
								tileQueue.offer(tile);
				}
			}


			// hand queued tiles to free task slots until the queue runs dry
			for (int j = 0; j < 4; j++) {
				if ((tasks[j] != null) && (tasks[j].getStatus() != AsyncTask.Status.FINISHED)) {
					continue;
				}
				loadLater = tileQueue.poll();
				if (loadLater == null) {
					break;
				}
				tasks[j] = new TileRenderTask(this);


				AsyncTaskUtils.executeTask(ExecutorMode.SERIAL, tasks[j], (Object[]) new Tile[]{loadLater});
			}


			try {


				// The worker wakes every 350 ms. Changes in scale or position are picked up with
				// at most that much delay.
				Thread.sleep(350);
			} catch (InterruptedException e) {

			}
		}

	}


	/**
	 * Sets background color for the tile view.
	 */
	@Override
	public void setBackgroundColor(int i) {
		this.backgroundColor = i;
	}


	/**
	 * Freeze on base dimensions passed in
	 * @param baseSize
	 */
	public final void setBaseSize(PointF baseSize) {
		if (!frozen)
			this.baseSize = baseSize;
	}


	/**
	 * Freeze on cache size
	 * @param size
	 */
	public final void setCacheSize(int size) {
		if (!frozen)
			cacheSize = size;
	}


	/**
	 * Freeze on zooms
	 * @param levels
	 */
	protected final void setLevelsOfDetail(int levels) {
		if (!frozen)
			levelsOfDetail = levels;
	}


	/**
	 * Freeze on tile size
	 * @param tiles
	 */
	public final void setTileSize(int tiles) {
		if (!frozen)
			tileSize = tiles;
	}


	/**
	 * Holder of the drawing surface.
	 */
	SurfaceHolder surfaceHolder;


	@Override
	public final void surfaceChanged(SurfaceHolder sh, int f, int iw, int ih) {
		// Rebuilding happens only when the surface size actually changes. It restarts loading only
		// if loading was running or pending.
		if ((surfaceFrame == null) || ((int) surfaceFrame.width() != iw) || ((int) surfaceFrame.height() != ih)) {

			/// sanitize view area to background color
			Canvas c = sh.lockCanvas();
			if (c != null) {
				c.drawColor(this.backgroundColor, PorterDuff.Mode.SRC);
				sh.unlockCanvasAndPost(c);


				// Before reinitializing, both the view and the base size must be positive, or no
				// levels could be built.
				if ((getWidth() > 0) && (getHeight() > 0) && (baseSize.x > 0) && (baseSize.y > 0))
					reinitialize(this.isLoading() || pendingStart);
			}
		}
	}


	/**
	 * surface creation callback
	 */
	@Override
	public final void surfaceCreated(SurfaceHolder sh) {
		// sanitize surface for better image load performance
		Canvas c = sh.lockCanvas();
		if (c != null) {
			c.drawColor(this.backgroundColor, PorterDuff.Mode.SRC);
			sh.unlockCanvasAndPost(c);


			/// enable loading again, in case of rotation or pause/resume event
			surfaceReady = true;
			// A start requested before the surface existed is carried out here. startLoading
			// clears pendingStart itself on success.
			if (pendingStart) {
				startLoading();
				pendingStart = false;
			}


		}
	}


	/**
	 * surface destruction callback
	 */
	@Override
	public final void surfaceDestroyed(SurfaceHolder sh) {
		surfaceReady = false;
		// Threads are stopped before the surface goes away, so the render loop never locks a
		// destroyed surface.
		stopThreads();
	}


}
