/*
 * Runs a console check of card design styles. initCheatCodes installs testCardStyles as the
 * management console's hook. The public testCardStyles runs the check inside a waiting dialog and
 * then posts a toast with the outcome. The private overload walks all locally present design
 * styles and keeps only those for cards. For each, it loads the style and checks its dependencies,
 * collecting the ids of those that fail.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.content.Context;
import android.widget.Toast;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.utils.UtilStylePreviews;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks of the card design styles for the management console.
 */
public final class DesignTests {
    private DesignTests() {
    }

    /**
     * wire up {@link ViewManagementConsole#sCardStylesTest}
     */
    public static void initCheatCodes() {
        // Stores a method reference in a static field of the console, so the console can only
        // start the test after this call.
        ViewManagementConsole.sCardStylesTest = DesignTests::testCardStyles;
    }

    /**
     * Reads every locally present design style of the cards with all it needs and tells how many
     * failed (the failures go to the log).
     */
    public static void testCardStyles(UIController controller, String argument) {
        Context context = controller.getContext();
        WaitingDialog.forRunnable(context, true, null, () -> {
            String message;
            try {
                List<String> failed = testCardStyles(context);
                // With two failures the toast reads "2 card styles failed: [id1, id2]", where the
                // ids come from List.toString.
                message = failed.isEmpty() ? "all card styles are fine" : failed.size() + " card styles failed: " + failed;
            } catch (Exception e) {
                Interrupt.rethrow(e);
                Log.e(DesignTests.class, "cannot test the card styles", e);
                message = "failed: " + e;
            }
            // message is assigned in two branches, so it is copied to a final local that the
            // lambda can capture.
            final String text = message;
            // The toast is posted to the main thread with main.runLater instead of being shown
            // from inside the runnable.
            main.runLater(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
        });
    }

    private static List<String> testCardStyles(Context context) throws Exception {
        DLCManager dlc = AbsApplicationCewe.getCeweResources(context).getDlcManager();
        List<String> failed = new ArrayList<>();
        for (DLCManager.DesignStyleMeta style : dlc.getAllLocallyPresentDesignStyles()) {
            // Styles for other categories are skipped and counted neither as passed nor failed.
            if (!UtilStylePreviews.isForCategory(context, style, ArticleCategory.Card)) {
                continue;
            }
            String id = style.getDesignElementId();
            try {
                dlc.getDesignStyle(id);
                // A missing dependency is turned into the same exception type, so it is logged and
                // counted like a load failure. Other checked exceptions escape and end the whole
                // test with a "failed:" message.
                if (!style.isCompletelyDownloadedWithDependencies(dlc)) {
                    throw new DLCManager.DLCManagerException("not all dependencies are present");
                }
            } catch (DLCManager.DLCManagerException | RuntimeException e) {
                Log.e(DesignTests.class, "the card style " + id + " failed", e);
                failed.add(id);
            }
        }
        // An empty list means no card style failed, which is also the result when none are
        // present.
        return failed;
    }
}
