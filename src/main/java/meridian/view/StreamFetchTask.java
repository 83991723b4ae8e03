package meridian.view;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.InputStream;

/**
 * Retrieves bytes from a URL and returns an InputStream.
 */
final class StreamFetchTask extends AsyncTask<Object, Object, Object>
{
  // The owner to whom this task responds
  final SVGMapView2 view;

  /**
   * Constructor.
   */
  StreamFetchTask(SVGMapView2 view)
  {
    super();
    this.view = view;
  }

  @Override
  protected final InputStream doInBackground(Object... params)
  {
    InputStream result = null;
    if (params != null && ((Uri[]) params).length > 0)
    {
      final Uri requestUri = ((Uri[]) params)[0];
      // May return null; the parse task still runs and reports the failure through
      // onSvgReady(false).
      result = meridian.util.NetworkUtils.openStream(
          requestUri,
          true);
    }
    return result;
  }

  @Override
  protected final void onPostExecute(final Object result)
  {
    final InputStream responseStream =
        (InputStream) result;
    if (!this.isCancelled())
    {
      // Busy is shown only when there is a stream to parse.
      this.view.setBusy(
          responseStream != null);
      // Parse the map from the response stream.
      this.view.parseTask = (SvgParseTask)
          new SvgParseTask(this.view)
          .execute(new InputStream[]{responseStream});
    }
  }
}
