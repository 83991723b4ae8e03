/*
 * Reloads the view's image from whichever URI the view holds when the task runs, not when the task
 * was created.
 */
package meridian.view;

final class ReloadRunnable2 implements Runnable
{
    final UriImageView view;
    
    ReloadRunnable2(UriImageView view)
    {
        this.view = view;
    }
    
    @Override
    public final void run()
    {
        UriImageView.reloadImage(this.view, this.view.imageUri);
    }

}
