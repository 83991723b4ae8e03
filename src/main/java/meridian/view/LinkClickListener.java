/*
 * Opens the button's link in the hosted browser activity, passing along the button's current text.
 * It does nothing while the button has no link.
 */
package meridian.view;

import android.view.View;

import meridian.activity.HostedBrowserActivity;

final class LinkClickListener implements View.OnClickListener
{
    final LinkButton button;
    
    LinkClickListener(LinkButton button)
    {
        this.button = button;
    }
    
    @Override
    public final void onClick(View v)
    {
        if (this.button.link != null)
        {
	        this.button.getContext().startActivity(HostedBrowserActivity.createUrlIntent(this.button.getContext(),
	                this.button.link.toString(), this.button.getText().toString()));
        }
    }
}
