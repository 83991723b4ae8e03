package meridian.view;

import android.net.Uri;

final class ReloadIfCurrentRunnable implements Runnable
{
    final UriImageView view;
    final Uri uri;
    
    ReloadIfCurrentRunnable(UriImageView view, Uri uri)
    {
        this.view = view;
        this.uri = uri;
    }
    
    @Override
    public final void run()
    {
        // only reload if this is still the current URI.
        if (uri == view.imageUri)
            UriImageView.reloadImage(this.view, this.uri);
    }
}
