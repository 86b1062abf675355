package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.app.Activity;
import android.content.Context;

import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;

/**
 * The question shown when the order server's certificate is not trusted: try again or give up.
 */
public final class DialogSSLFail {
    private DialogSSLFail() {
    }

    /**
     * @return the builder of the dialog (not yet created), its first button retries, its second cancels
     */
    public static DialogBuilderMessage createSSLFailDialog(AbsAnalyticsCewe analytics, Context context,
                                                           OnClickListener retry, OnClickListener cancel) {
        if (analytics != null && context instanceof Activity) {
            analytics.setActiveScreen(DialogSSLFail.class.getSimpleName(), (Activity) context);
        }
        DialogBuilderMessage dlg = DialogBuilderFactory.getInstance().newDialogBuilderMessage(context);
        dlg.setMessage(R.string.message_ssl_error);
        dlg.addButton(R.string.retry, retry);
        dlg.addButton(R.string.cancel, cancel);
        return dlg;
    }
}
