package meridian.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Preference that grays out if disabled.
 */
public class DisabledPreference extends Preference
{
	/** Whether the preference responds; starts inactive. */
    protected boolean active = false;

    public DisabledPreference(Context context)
    {
        super(context);
    }

    public DisabledPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DisabledPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    private void setChildrenEnabled(View view, boolean active)
    {
        view.setEnabled(active);
        view.setFocusable(active);

        if (view instanceof ViewGroup)
        {
            // recursively apply to children
            ViewGroup group = (ViewGroup) view;

            for (int n = 0; n < group.getChildCount(); n++)
            {
                setChildrenEnabled(group.getChildAt(n), active);
            }
        }
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);

        // view and children are enabled only if the preference is enabled and active
        setChildrenEnabled(view, isEnabled() && active);
    }
    
    @Override
    protected void onClick()
    {
    	// Clicks are ignored while inactive, even though the framework may consider the preference
    	// enabled.
    	if (active)
    		super.onClick();
    }
}
