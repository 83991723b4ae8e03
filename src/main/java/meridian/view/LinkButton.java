package meridian.view;

import android.content.Context;
import android.net.Uri;
import android.widget.Button;

/**
 * Simple button which opens an embedded browser on tap.
 */
public final class LinkButton extends Button
{
    /**
     * Opened in the in-app browser when tapped; while null, taps do nothing.
     */
    Uri link;
    
    /**
     * Creates a new LinkButton.
     * @param context The context in which to create this button.
     * @param buttonText The resource ID of the text to display on the button.
     */
    public LinkButton(Context context, int buttonText)
    {
        super(context);
        
        this.setText(buttonText);
        this.link = null;
        
        this.setOnClickListener(new LinkClickListener(this));
    }
    
    public Uri getLink()
    {
        return this.link;
    }
    
    /**
     * Sets the link to open when the button is tapped.
     * @param link The link to use.
     */
    public void setLink(Uri link)
    {
        this.link = link;
    }
}
