/*
 * Lays out the empty-list placeholder as a vertical stack: an icon, a bold centered title and a
 * smaller centered message. It starts with no text. EmptyListLayout creates it and writes both
 * texts through the two public fields. The title and message share one text color and one shadow
 * color.
 */
package meridian.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import meridian.util.ColorUtils;
import meridian.widget.LayoutHelper;

final class EmptyStateView extends LinearLayout {
    final EmptyListLayout owner;
    /**
     * Both views start with no text and are written directly by EmptyListLayout's setEmptyTitle
     * and setEmptyMessage.
     */
    public TextView messageView, titleView;
    
    public EmptyStateView(EmptyListLayout owner, Context context) {
        super(context);
        this.owner = owner;
        setOrientation(LinearLayout.VERTICAL);
        
        LayoutHelper l = new LayoutHelper(context);
        
        ImageView icon = new ImageView(context);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.empty_list));
        icon.setLayoutParams(l.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue(), 0));
        
        int textColor = ColorUtils.gray(0, 0.2f);
        int shadowColor = ColorUtils.gray(1, 1.0f);
        
        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setTextColor(textColor);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        // Radius 0.5 with a 2-pixel downward offset gives a thin shadow under each glyph; the
        // message uses the same shadow.
        titleView.setShadowLayer(0.5f, 0, 2, shadowColor);
        titleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = l.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue(), 0);
        // Margins here are raw pixels, not converted through LayoutHelper, so the spacing stays
        // the same in pixels at every screen density.
        params.setMargins(20, 15, 20, 0);
        titleView.setLayoutParams(params);
        
        messageView = new TextView(context);
        messageView.setTextSize(14);
        messageView.setTextColor(textColor);
        messageView.setShadowLayer(0.5f, 0, 2, shadowColor);
        messageView.setGravity(Gravity.CENTER);
        params = l.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue(), 0);
        params.setMargins(20, 30, 20, 0);
        messageView.setLayoutParams(params);
        
        // Adding order sets the vertical order, because the orientation is vertical: icon first,
        // then title, then message.
        addView(icon);
        addView(titleView);
        addView(messageView);
    }
}
