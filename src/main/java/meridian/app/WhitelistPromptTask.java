/*
 * Runnable that shows the whitelist passcode dialog. It inflates the prompt layout, uses it as the
 * dialog's content, and wires Submit to SubmitClickListener and Cancel to CancelClickListener. It
 * builds and shows a dialog, so it must run on the UI thread.
 */
package meridian.app;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

final class WhitelistPromptTask implements Runnable
{
    final MeridianActivity activity;

    WhitelistPromptTask(MeridianActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The dialog hosts the view, so no parent is passed; the same instance goes to
        // SubmitClickListener so it can read the typed code.
        View view = LayoutInflater.from(activity.context).inflate(LayoutResources.whitelist_prompt, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.context);
        builder.setTitle(StringIds.whitelist_code_prompt);
        builder.setView(view);
        builder.setPositiveButton("Submit", new SubmitClickListener(this, view)).setNegativeButton("Cancel", new CancelClickListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
