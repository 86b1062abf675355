/*
 * Exports the preview images of all locally present design styles that fit a category into the
 * external files folder, one subfolder per style. The public entry wraps the work in a waiting
 * dialog and reports a count or the error as a toast; the private worker walks styles and their
 * previews and writes files, counting only what it writes.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.widget.Toast;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * Saves the previews of the design styles of a product kind onto the device's storage (the app's
 * external files, folder "stylePreviews/&lt;kind&gt;/&lt;next year&gt;/&lt;style&gt;"), for checking
 * them by eye.
 */
public final class UtilStylePreviews {
    private UtilStylePreviews() {
    }

    /**
     * Runs behind a waiting dialog and tells the folder and the number of saved previews at the end.
     */
    public static void saveStylePreviews(UIController controller, ArticleCategory category, String kind) {
        Context context = controller.getContext();
        WaitingDialog.forRunnable(context, true, null, () -> {
            String message;
            try {
                // The year part is the current year plus one; the folder is not created here but
                // by write.
                File folder = new File(context.getExternalFilesDir(null), "stylePreviews/" + kind + "/" + (Calendar.getInstance().get(Calendar.YEAR) + 1));
                int count = saveStylePreviews(context, category, folder);
                message = count + " previews saved in " + folder;
            } catch (Exception e) {
                Interrupt.rethrow(e);
                Log.e(UtilStylePreviews.class, "cannot save the style previews", e);
                // The toast shows the exception's own text.
                message = "failed: " + e;
            }
            final String text = message;
            // The toast is posted through main.runLater rather than shown from inside the
            // runnable.
            main.runLater(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
        });
    }

    private static int saveStylePreviews(Context context, ArticleCategory category, File folder) throws Exception {
        DLCManager dlc = AbsApplicationCewe.getCeweResources(context).getDlcManager();
        DataSourcePool pool = AbsApplicationCewe.getDatasourcePool(context);
        int count = 0;
        for (DLCManager.DesignStyleMeta style : dlc.getAllLocallyPresentDesignStyles()) {
            // Styles for other categories are skipped without touching their previews.
            if (!isForCategory(context, style, category)) {
                continue;
            }
            // Called for each matching style before its preview ids are read.
            dlc.ensureDesignStylePreviews(style.getDesignElementId());
            File styleFolder = new File(folder, style.getDesignElementId());
            for (Map.Entry<?, List<Id>> previews : style.getStylePreviews().entrySet()) {
                int i = 0;
                for (Id preview : previews.getValue()) {
                    Result<byte[], DSErr> data = DS.readBytes(pool, preview);
                    if (data.hasErr()) {
                        Log.w(UtilStylePreviews.class, "cannot read the preview " + preview, data.getErr().asException());
                        // An unreadable preview is logged and skipped; it neither takes an index
                        // nor adds to the count.
                        continue;
                    }
                    // The file name is map key, index and the id's last segment: key cover with a
                    // second written preview whose last segment is a.jpg gives cover_1_a.jpg.
                    write(new File(styleFolder, previews.getKey() + "_" + (i++) + "_" + preview.getLastSegment()), data.get());
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * True if the style is for an article of the category.
     */
    public static boolean isForCategory(Context context, DLCManager.DesignStyleMeta style, ArticleCategory category) {
        for (Integer articleId : style.getSupportedArticles()) {
            // Unknown articles give an empty set and so never match; the first matching article
            // ends the search.
            Set<ArticleCategory> categories = UtilArticles.getArticleCategories(context, articleId);
            if (categories.contains(category)) {
                return true;
            }
        }
        return false;
    }

    private static void write(File file, byte[] data) throws IOException {
        // Parent folders are created on demand; failing to create them stops the whole export with
        // an IOException.
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
            throw new IOException("cannot create " + file.getParentFile());
        }
        // An existing file of the same name is overwritten.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
