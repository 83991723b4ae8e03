/*
 * Negative button of the whitelist passcode dialog; it just cancels the dialog, so the typed code
 * is never sent.
 */
package meridian.app;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    final WhitelistPromptTask owner;

    CancelClickListener(WhitelistPromptTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
}
