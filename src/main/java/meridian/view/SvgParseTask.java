/*
 * Parses an svg stream into an SvgDocument on a background thread, caches it under parsed_svgs,
 * and on the main thread installs it in the owning SVGMapView2. The cache file name is the same
 * hash key that setMap searches for, so a later setMap for that map reads the file through
 * CacheReadTask instead of fetching it again.
 */
package meridian.view;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;

import meridian.util.svgparse.SvgDocument;
import meridian.util.svgparse.SvgParser;

/**
 * Parses an svg from a stream and caches it on disk.
 */
final class SvgParseTask extends AsyncTask<Object, Object, Object>
{
  // The owner to whom this task responds
  final SVGMapView2 view;

  /**
   * Constructor.
   */
  SvgParseTask(SVGMapView2 view)
  {
    super();
    this.view = view;
  }

  @Override
  protected final SvgDocument doInBackground(Object... params)
  {
    return this.parseSvgStream((InputStream[]) params);
  }

  private SvgDocument parseSvgStream(InputStream... params)
  {
    SvgDocument result = null;
    if (params != null && params.length > 0)
    {
      try
      {
        // The parser's static scale is set to the inverse of the view's fitted maximum scale
        // before parsing; if initCache returns 4, shapes are parsed at 0.25.
        SvgParser.scale = 1 / this.view.initCache();
        result = SvgParser.parse(params[0]);
      }
      catch(final Exception e)
      {
        Log.e("SVG_LOG", "Parse Error", e);
      }

      if (result != null)
      {
        final File cacheDir = new File(this.view.getContext().getCacheDir(),
            "parsed_svgs");
        if (!cacheDir.exists())
        {
          cacheDir.mkdirs();
        }
        // This must match the key built in setMap: the hex hashCode of the encoded path joined
        // with the encoded query.
        final String hashCode = Integer.toHexString(
            (this.view.map.svgUri.getEncodedPath() +
            this.view.map.svgUri.getEncodedQuery()).hashCode());
        
        final File cacheFile = new File(cacheDir, hashCode);
        try
        {
          if (!cacheFile.exists())
          {
            cacheFile.createNewFile();
          }
          final FileOutputStream fos = new FileOutputStream(cacheFile);
          ObjectOutputStream out = new ObjectOutputStream(fos);
          out.writeObject(result);
          out.close();
        }
        catch(final Exception e)
        {
          Log.e("SVG_LOG", "Error serializing", e);
          // A partly written file is removed so that a later load does not read it.
          if (cacheFile.exists())
          {
            cacheFile.delete();
          }
        }
      }
    }
    return result;
  }

  /**
   * Applies the parsed svg to the view.
   */
  @Override
  protected final void onPostExecute(final Object result)
  {
    final SvgDocument parsedSvg =
        (SvgDocument) result;
    if (!this.isCancelled())
    {
      if (parsedSvg != null)
      {
        Log.d("Meridian Testing", String.format("Setting svg for map: %s", 
            view.map == null ? "null" : view.map.id));
        this.view.parseTask = null;
        this.view.setSVG(parsedSvg);
      }
      // Unless the task was cancelled, the responder is told the outcome, with false when parsing
      // produced no document.
      if(this.view.responder != null)
      {
        this.view.responder.onSvgReady(parsedSvg != null);
      }
    }
  }
}
