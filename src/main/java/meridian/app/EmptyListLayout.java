/*
 * Builds a full-size list screen holding a list view and an empty-state view, tagged with the
 * platform ids android.R.id.list and android.R.id.empty. Either view can be found by those
 * standard ids. The two setters find the empty view by its id each time, not through a field.
 */
package meridian.app;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ListView;

import meridian.model.AppTheme;
import meridian.widget.LayoutHelper;

public final class EmptyListLayout extends LinearLayout {
    private ListView listView;
    
    public EmptyListLayout(Context context) {
        super(context);
        setBackgroundColor(AppTheme.getInstance(context).rowPaint.getColor());
                
        LayoutHelper l = new LayoutHelper(context);
        
        listView = new ListView(context);
        // This id, and android.R.id.empty below, are the standard pair that list hosts look up;
        // changing either breaks that lookup.
        listView.setId(android.R.id.list);
        listView.setDividerHeight(0);
        listView.setLayoutParams(l.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.matchParentValue(), 0));
        
        EmptyStateView emptyStateView = new EmptyStateView(this, context);
        emptyStateView.setId(android.R.id.empty);
        LinearLayout.LayoutParams params = l.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue(), 0);
        params.gravity = Gravity.CENTER_VERTICAL;
        emptyStateView.setLayoutParams(params);
        
        addView(listView);
        addView(emptyStateView);
    }
    
    public final ListView getListView() { return listView; }
    /**
     * The cast assumes the view under android.R.id.empty is the EmptyStateView added in the
     * constructor; any other view there throws ClassCastException.
     */
    public final void setEmptyMessage(String message) { ((EmptyStateView) findViewById(android.R.id.empty)).messageView.setText(message); }
    public final void setEmptyTitle(String title) { ((EmptyStateView) findViewById(android.R.id.empty)).titleView.setText(title); }
}
