/*
 * Fetches a search link's badge JSON off the UI thread and hands the result back to the owning
 * view. The view must be assigned to the view field before the task executes.
 */
package meridian.view;

import android.os.AsyncTask;
import android.util.Log;

import meridian.model.Badge;
import meridian.model.SearchLink;
import meridian.util.NetworkUtils;

final class DecoratorLoadTask extends AsyncTask<SearchLink, Void, SearchLink>
{
    DecoratorView view;
    
    private static SearchLink loadDecorator(SearchLink... params)
    {
        try
        {
            // Only the first link is used. Any failure, fetch or parse, is logged and yields null,
            // which clears the view's decorator.
            params[0].decorator = new Badge(NetworkUtils.fetchJson(params[0].decoratorUri));
            return params[0];
        }
        catch (Exception ex)
        {
            Log.e(DecoratorView.TAG, "Error", ex);
            return null;
        }
    }
    
    @Override
    protected final SearchLink doInBackground(SearchLink... params)
    {
        return DecoratorLoadTask.loadDecorator(params);
    }
    
    @Override
    protected final void onPostExecute(SearchLink result)
    {
        this.view.setDecorator(result == null ? null : result.decorator);
        this.view.setDownloadTask(null);
    }
}
