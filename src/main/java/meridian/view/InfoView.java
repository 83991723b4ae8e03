/*
 * Shows a single message panel inside a container. Any earlier panel and any loading overlay are
 * removed first, so at most one message is visible. The panel is inflated from a layout, and its
 * label gets the text and, for the light style, a white text colour.
 */
package meridian.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import meridian.app.LayoutResources;
import meridian.app.IdResources;

public class InfoView extends RelativeLayout
{
    private InfoView(Context context)
    {
        super(context, null);
        LayoutInflater.from(context).inflate(LayoutResources.mr_info, this);
    }
    
    public static void removeInfoViews(ViewGroup container)
    {
        if (container != null)
        {
            for (int i = 0; i < container.getChildCount(); i++)
            {
                View view = container.getChildAt(i);
    
                // An exact class match, so subclasses are left in place. After a removal, i steps
                // back so the child that moved into slot i is also checked.
                if (view.getClass().equals(InfoView.class))
                {
                    container.removeViewAt(i);
                    i--;
                }
            }
        }
    }
    
    public static void showInfo(ViewGroup container, int type, CharSequence text)
    {
        removeInfoViews(container);
        LoadingOverlayView.removeExisting(container);
        // The container must not be null. removeInfoViews tolerates null, but getContext here does
        // not.
        InfoView infoView = new InfoView(container.getContext());
        TextView txt = (TextView)infoView.findViewById(IdResources.mr_label);
        txt.setText(text);
        
        // Only STYLE_LIGHT changes the colour; any other type keeps the layout's text colour.
        if (type == STYLE_LIGHT)
            txt.setTextColor(Color.WHITE);
        
        container.addView(infoView);
    }
    
    public static int STYLE_LIGHT = 1;
    public static int STYLE_DARK = 2;
}
