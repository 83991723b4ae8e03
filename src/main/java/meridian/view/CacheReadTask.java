/*
 * Loads a serialized SvgDocument from a cache file on a background thread, then on the main thread
 * hands it to the owning SVGMapView2 and tells its responder. If reading fails, the bad file is
 * deleted and a StreamFetchTask for the map's svgUri is started, so the view falls back to
 * fetching and parsing.
 */
package meridian.view;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import meridian.util.svgparse.SvgDocument;

/**
 * Reads an svg from a serialized file on disk.
 */
final class CacheReadTask extends AsyncTask<Object, Object, Object>
{
  // The owner to whom this task responds
  final SVGMapView2 view;

  /**
   * Constructor.
   */
  CacheReadTask(SVGMapView2 view)
  {
    super();
    this.view = view;
  }

  @Override
  protected final SvgDocument doInBackground(Object... params)
  {
    // The params array is cast to File[], so execute must be given a File array, as setMap does,
    // or the cast throws ClassCastException.
    return this.readSvgFile(((File[])params));
  }

  private SvgDocument readSvgFile(File... params)
  {
    SvgDocument result = null;
    if (params != null && params.length > 0)
    {

      ObjectInputStream stream = null;
      try
      {
        stream = new ObjectInputStream(new FileInputStream(
            params[0]));
        result = (SvgDocument)stream.readObject();
      }
      catch(Exception e)
      {
        Log.e("SVG_LOG", "Failed to deserialize", e);
        // Removing the unreadable file stops the next setMap from finding it again.
        if (params[0].exists())
        {
          params[0].delete();
        }
        this.view.fetchTask = (StreamFetchTask) new StreamFetchTask(this.view).execute(
            new Uri[]{this.view.map.svgUri});
      }
      finally
      {
        if (stream != null)
        {
          try
          {
            stream.close();
          }
          catch(IOException e)
          {
          }
        }
      }
    }
    return result;
  }

  @Override
  protected final void onPostExecute(final Object result)
  {
    final SvgDocument cachedSvg = (SvgDocument)result;
    // A cancelled task or a failed read does nothing here; a failed read has already started a
    // fetch.
    if (!this.isCancelled() && cachedSvg != null)
    {
      Log.d("Meridian Testing", String.format("Setting svg for map: %s", 
          view.map == null ? "null" : view.map.id));
      this.view.setSVG(cachedSvg);
      if (this.view.responder != null)
      {
        this.view.responder.onSvgReady(true);
      }
      this.view.cacheTask = null;
    }
  }
}
