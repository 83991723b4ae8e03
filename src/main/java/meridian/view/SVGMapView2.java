package meridian.view;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import meridian.gesture.GestureConfig;
import meridian.gesture.TileView;
import meridian.model.MapInfo;
import meridian.routing.RouteStep2;
import meridian.util.AppConfig;
import meridian.util.svgparse.SvgDocument;
import meridian.util.svgparse.SvgElement;

/**
 * A customized view that displays a scaled vector graphic and
 * provides interaction events.
 */
public final class SVGMapView2 extends TileView
{
  /**
   * A reference to a specific map overlay of nodes, paths,
   * and transformation info.
   */
  SvgDocument svg = null;
  // The map being displayed.
  MapInfo map = null;
  // The service to which events are delegated.
  MapResponder responder = null;
  // The step that this map is animating along.
  private RouteStep2 step;

  // Async utilities
  volatile StreamFetchTask fetchTask;
  volatile SvgParseTask parseTask;
  volatile CacheReadTask cacheTask;

  /**
   * Creates a new Map View
   * @param context The Activity owning this.
   */
  public SVGMapView2(final Context context)
  {
    super(context);
  }

  /**
   * Sets whether the interaction lock is enabled.
   * @param busy If true, enable the lock.
   */
  final void setBusy(final boolean busy)
  {
    if (responder != null)
    {
      responder.onInteractionChanged(busy);
    }
  }

  /**
   * Sets whether the loading lock is enabled.
   * @param interactive If true, enable the lock.
   */
  private void setInteractive(final boolean interactive)
  {
    if (responder != null)
    {
      responder.onLoading(interactive);
    }
  }

  /**
   * Thread-safe access to the svg overlay.
   * @return The current overlay, synchronized.
   */
  private synchronized SvgDocument getSVG()
  {
    return this.svg;
  }
  
  /**
   * Returns the maximum zoom as a power of two; ratios above 1 are rounded up to the next power of
   * two and multiplied by 0.999, so a ratio of 3 gives 3.996.
   */
  final float initCache()
  {
    float scale = 1;
    float result;
    if (map != null && map.width != 0 && map.height != 0)
    {
      final int w = map.width;
      final int h = map.height;
      // The view diagonal is compared with the zoom limit times pixelScale to get a scale ratio.
      float viewDiag = (float)Math.sqrt(getWidth() * getWidth() + getHeight() *
              getHeight());
      // Unless unlimitedZoom is set, this estimate is clamped to the range 15 to 60.
      double maxScale = Math.sqrt(w * w + h * h) / map.pixelScale * 45 / 759 + 11;
      double ratio = viewDiag / ((!map.unlimitedZoom
          ? Math.max(Math.min(maxScale, 60), 15) : maxScale) * map.pixelScale);

      // Prevents a zero ratio, which would make the halving loop run until the scale underflows to
      // zero.
      if (ratio == 0)
      {
        ratio = 1;
      }
      double fitted;
      if (ratio > 1)
      {
        fitted = Math.pow(2,
                Math.ceil(Math.log(ratio) / Math.log(2))) * 0.999;
      }
      else
      {
        // For ratios of 1 or less, halves from 1 until at or below the ratio, so a ratio of 0.3
        // gives 0.25.
        while (scale > ratio)
        {
          scale /= 2;
        }
        fitted = scale;
      }
      result = (float)fitted;
    }
    else
    {
      result = 1;
    }
    return result;
  }

  /**
   * Thread-safe mutator for the svg overlay.
   * @param parsed The svg overlay to set.
   */
  final synchronized void setSVG(SvgDocument parsed)
  {
    // Releases the old overlay's bitmaps and shaders only when it is actually being replaced, so
    // setting the same object again keeps its resources.
    if (svg != null && svg != parsed)
    {
      final SvgDocument old = svg;
      if (old.elements != null)
      {
        for (final SvgElement node : (ArrayList<SvgElement>) old.elements)
        {
          if (node.style != null)
          {
            node.style.setShader(null);
          }
          node.shader = null;
          if (node.fillBitmap != null && !node.fillBitmap.isRecycled())
          {
            node.fillBitmap.recycle();
          }
        }
        old.elements.clear();
      }
      old.bounds = null;
      old.picture = null;
    }
    svg = parsed;
    if (parsed != null)
    {
      // A new overlay resets the tiles and refits the view to its bounds.
      reinitialize(true);
      fitToBounds();
    }
  }

  @Override
  public final void onDrawAbove(final Canvas canvas, final float scale,
      final RectF bounds)
  {
    if (step != null)
    {
      MapRenderer.draw(step, canvas, scale, bounds);
    } 
  }

  public final void zoomToRect(final RectF rect,
      final float rotate)
  {
    // Starts as left, top, right, bottom;
    // becomes width, height, diagonal, target scale.
    final float[] stepInfo = new float[]
        {
          rect.left, rect.top, rect.right, rect.bottom
        };

    // For a 300 by 400 rect the diagonal is 500, and on a 1000px narrow side the target scale is
    // 0.9 * 1000 / 500 = 1.8.
    stepInfo[0] = stepInfo[2] - stepInfo[0];
    stepInfo[1] = stepInfo[3] - stepInfo[1];
    stepInfo[2] = (float)Math.sqrt(
        stepInfo[0] * stepInfo[0] + stepInfo[1] * stepInfo[1]);
    stepInfo[3] = 0.9f * Math.min(getWidth(), getHeight()) / stepInfo[2];
    final int duration = 1000;

    animateCenter(new PointF(rect.centerX(), rect.centerY()), duration);
    animateScale(stepInfo[3], duration);
    rotateTo(rotate, duration);
  }

  @Override
  public final void onDrawBelow(RectF bounds, float scale, Canvas canvas)
  {
    if (this.svg != null)
    {
      // A scale of -1 draws the whole tree at depth Integer.MAX_VALUE and scale 1.
      if (scale == -1)
      {
        this.svg.draw(bounds, Integer.MAX_VALUE, 1, canvas);
      }
      else
      {
        // Compute scale at which to stop rendering leaves
        int maxDepth = 1;
        if(this.map != null)
        {
          final double tileSize = SVGMapView2.tileSize2 / scale;
          // Diagonal of two tiles in map pixels at the current scale; depth grows with it along a
          // saturating curve that tops out near 16.
          final double pixels =
              Math.sqrt(Math.pow(tileSize, 2) * 2) * 2 / map.pixelScale;

          // k * Math.pow(x, a) / [Math.pow(x, a) + Math.pow(x0, a)]
          final double k = 16.780422613013727;
          final double a = 1.9435905331723622;
          final double x0 = 335.17233412322355;

          maxDepth = (int) Math.floor(
              k * Math.pow(pixels, a) / (Math.pow(pixels, a) + Math.pow(x0, a)));
          // A computed depth of 1 is treated as 0.
          if(maxDepth == 1)
            maxDepth = 0;
        }

        // Render only up to max depth
        this.svg.draw(bounds, maxDepth, scale, canvas);
      }
    }
  }

  @Override
  public final void onLayoutReady()
  {
    final float width, height;
    if (svg != null)
    {
      // Assumes svg.bounds is set whenever svg is; setSVG nulls the bounds only on the replaced
      // overlay.
      width = svg.bounds.width();
      height = svg.bounds.height();
      setBaseSize(new PointF(width, height));
    }
    else
    {
      width = 0;
      height = 0;
      setBaseSize(new PointF(width, height));
    }
    GestureConfig options = this.getTouchOptions();
    options.setMaxScale(this.initCache());
    float minScale = 0.5f;
    if (map != null && map.width != 0 && map.height != 0)
    {
      double ratio = Math.min(getWidth(), getHeight());
      ratio /= Math.sqrt(Math.pow(map.width, 2) + Math.pow(map.height, 2));

      if (ratio == 0)
      {
        ratio = 1;
      }
      if (ratio > 1)
      {
        ratio = Math.pow(2, Math.ceil(Math.log(ratio) / Math.log(2)));
      }
      final PointF mapDims = new PointF(map.width, map.height);
      final PointF viewDims = new PointF(getWidth(), getHeight());
      // Fits the map's aspect ratio inside the view, so minScale is the scale at which the whole
      // map is visible.
      if (!mapDims.equals(viewDims))
      {
        float mapAspect = mapDims.x / mapDims.y;
        float canvasAspect = viewDims.x / viewDims.y;
        // map is the same width or wider than the canvas,
        // cut height
        if (mapAspect > canvasAspect)
        {
          mapDims.set(viewDims.x, viewDims.x / mapAspect);
        }
        // map is the same height or taller than the canvas,
        // cut width
        else
        {
          mapDims.set(mapAspect * viewDims.y, viewDims.y);
        }
      }
      // scale at which the whole map fits the view, slightly reduced
      minScale = (float)(mapDims.x / map.width - 0.001);
    }
    options.setMinScale(minScale);
    final ActivityManager activityManager =
        (ActivityManager)this.getContext().getSystemService(
            Context.ACTIVITY_SERVICE);
    final int memoryClass = activityManager.getMemoryClass();
    // Tiles may use a quarter of the memory class on API 10 and lower with at most 32MB, otherwise
    // a third.
    setCacheSize((int)(memoryClass * 1024 * 1024 *
        (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1
        && memoryClass <= 32 ? 0.25f : (1f / 3f))));
    setTileSize(tileSize2);
  }

  @Override
  public final void onTapEmpty(float tapX, float tapY)
  {
    if(responder != null)
    {
      responder.onPan(tapX, tapY);
    }
  }

  @Override
  public final void onInitialized()
  {
    if (this.svg != null)
    {
      final RectF imgBounds = new RectF(0, 0, this.svg.bounds.width(),
          this.svg.bounds.height());
      final RectF viewBounds = new RectF(0, 0, this.getWidth(), this.getHeight());
      final Matrix i2v = this.getTiledImageToViewMatrix();
      i2v.mapRect(imgBounds);
      // image out of view bounds
      if (!imgBounds.intersects(viewBounds.left, viewBounds.top, viewBounds.right, viewBounds.bottom))
      {
        // Refits only when no center, scale or rotation animation has started, so an animation in
        // progress is left to move the image into view.
        if (this.viewport.panStartTime == 0
            && this.viewport.scaleStartTime == 0
            && this.viewport.rotationStartTime == 0)
        {
          this.fitToBounds();
        }
      }
    }
    setInteractive(true);
  }


  @Override
  public final void onStopped()
  {
    setInteractive(false);
  }

  /**
   * Thread-safe accessor for the current navigation step.
   * @return The current navigation step.
   */
  public final synchronized RouteStep2 getStep()
  {
    return step;
  }

  /**
   * Attempts to fetch an SVG for the given map info object.
   * @param mapInfo The map info descriptor to use.
   */
  public final void setMap(final MapInfo mapInfo)
  {
    // Loading begins only for a valid map whose id differs from the current one, ignoring case;
    // repeated calls with the same map do nothing.
    if (mapInfo != null && (this.map == null ||
        !mapInfo.id.equalsIgnoreCase(this.map.id)) &&
        mapInfo.isValid())
    {
      // Cancels any pending fetch, cache read and parse so a result for the previous map cannot be
      // applied.
      if (fetchTask != null)
      {
        fetchTask.cancel(true);
      }
      fetchTask = null;

      if (cacheTask != null)
      {
        cacheTask.cancel(true);
      }
      cacheTask = null;

      if(parseTask != null)
      {
        parseTask.cancel(true);
      }
      parseTask = null;

      Log.d("Meridian Testing", String.format("Setting map: %s", mapInfo.id));
      this.map = mapInfo;
      if (responder != null)
      {
        responder.onMapChanged();
      }

      final File cacheDir = new File(this.getContext().getCacheDir(),
          "parsed_svgs");
      if (!cacheDir.exists())
      {
        cacheDir.mkdirs();
      }

      final File[] files = cacheDir.listFiles();
      File cacheFile = null;
      // The cache key is the hex String.hashCode of encoded path plus query; SvgParseTask must
      // build the same name when it writes the file.
      final String hashCode = Integer.toHexString(
          (mapInfo.svgUri.getEncodedPath() + mapInfo.svgUri.getEncodedQuery()).hashCode());

      // listFiles returns null if the directory cannot be read or created.
      for (final File file : files)
      {
        if(file.getName().compareTo(hashCode) == 0)
        {
          cacheFile = file;
          break;
        }
      }

      if (cacheFile != null)
      {
        // A cache hit skips the network and goes straight to deserialization.
        this.setBusy(true);
        cacheTask = (CacheReadTask) new CacheReadTask(this).execute(new File[]{cacheFile});
      }
      else
      {
        fetchTask = (StreamFetchTask) new StreamFetchTask(this).execute(new Uri[]{mapInfo.svgUri});
      }
    }
  }

  /**
   * Sets the delegate service.
   * @param newResponder The map service to delegate to.
   */
  public final void setResponder(final MapResponder newResponder)
  {
    this.responder = newResponder;
  }

  /**
   * Sets whether this view handles touch input.
   * @param should If true, touches are handled.
   */
  public final void setShouldHandleTouch(final boolean should)
  {
    this.interactive = should;
  }

  /**
   * Thread-safe mutator for the current navigation step.
   * @param newStep The current step to set.
   */
  public final synchronized void setStep(final RouteStep2 newStep)
  {
    this.step = newStep;
  }




  /**
   * The tile size for this view.
   */
  private static final int tileSize2 = (int) (256 * AppConfig.density);
}
