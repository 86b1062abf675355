/*
 * Builds a message dialog with a title and an explanatory text about the newsletter.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login;

import android.content.Context;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;

/**
 * Explains what the newsletter the user may subscribe to is.
 */
public final class DialogNewsletterInfo {

    private DialogNewsletterInfo() {
    }

    /**
     * Returns only the builder, so the caller must still show the dialog; its OK button just
     * dismisses it.
     */
    public static DialogBuilderMessage createNewsletterDialog(Context context) {
        return Dlg.buildMessage(context)
                .setTitle(R.string.my_account_newsletter_receive_newsletter)
                .setMessage(R.string.newsletter_info_text)
                .addButtonOk(Dialog::dismiss);
    }
}
