/*
 * Positive button of the whitelist dialog: it reads the code typed into the app_id field and sends
 * it, with the activity, to MeridianActivity.requestWhitelist.
 */
package meridian.app;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

final class SubmitClickListener implements DialogInterface.OnClickListener {
    final WhitelistPromptTask owner;
    final View view;

    SubmitClickListener(WhitelistPromptTask owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The field is looked up in the view the dialog inflated, handed over by
        // WhitelistPromptTask.
        TextView passcodeText = (TextView) view.findViewById(IdResources.app_id);
        MeridianActivity.requestWhitelist(owner.activity, passcodeText.getText().toString());
    }
}
