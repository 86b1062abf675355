/*
 * Opens the partner's terms or privacy policy in a shareable text dialog. Each public method
 * resolves the controller and the order-server service from the context, then hands a title and a
 * deferred loader to show. show runs the loader on a forked thread and opens the dialog back on
 * the main thread.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.ShareableTextDialog;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.concurrent.Forked;

import java.util.concurrent.Callable;

/**
 * Shows the legal texts of the partner in dialogs.
 */
public final class UtilInfoDialogs {
    private UtilInfoDialogs() {
    }

    public static void showTermsDialog(Context context) {
        UIController controller = UIController.getInstance(context);
        XTCIService xtci = controller.getCEWE().getModule(CWMXTCIService.class).getXTCI();
        show(controller, context.getString(R.string.tabs_agb), () -> TimedCacheTerms.getTerms(controller, xtci));
    }

    public static void showPrivacyPolicyDialog(Context context) {
        UIController controller = UIController.getInstance(context);
        XTCIService xtci = controller.getCEWE().getModule(CWMXTCIService.class).getXTCI();
        show(controller, context.getString(R.string.tabs_privacy_policy), () -> TimedCacheTerms.getPrivacyPolicy(controller, xtci));
    }

    private static void show(UIController controller, String title, Callable<String> html) {
        // The text is fetched off the main thread; the dialog opens on it.
        Forked.fork(() -> {
            String text;
            try {
                // The loader goes through TimedCacheTerms, which may fetch over HTTP and block, so
                // it runs here and not on the main thread.
                text = html.call();
            } catch (Exception e) {
                // Any failure still opens the dialog, with an empty text.
                text = "";
            }
            // The text is copied into a final local because the lambda cannot capture the
            // reassigned variable.
            final String shown = text;
            main.run(() -> ShareableTextDialog.showShareableText(controller, title, shown));
        });
    }
}
