package meridian.view;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

public final class SingleLineEditText extends EditText
{
    public SingleLineEditText(Context context, String placeholder)
    {
        super(context);
        // single line, person name input
        this.setLines(1);
        // The text type class flag is combined with the variation to give a text keyboard.
        this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        this.setHint(placeholder);
    }
}
