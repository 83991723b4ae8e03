/*
 * A button whose text starts at the left. Start text alignment is set on API 17 and up, where it
 * exists, and left gravity is set on every version.
 */
package meridian.view;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.widget.Button;

public final class LeftAlignedButton extends Button
{
    public LeftAlignedButton(Context context, String buttonText)
    {
        super(context);
        if (Build.VERSION.SDK_INT >= 17)
            this.setTextAlignment(Button.TEXT_ALIGNMENT_TEXT_START);
        this.setGravity(Gravity.LEFT);
        this.setText(buttonText);
    }
}
