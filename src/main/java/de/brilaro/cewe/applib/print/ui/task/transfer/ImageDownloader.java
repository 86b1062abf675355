/*
 * Orders a print project at the photo machines of its store. For each print it writes a JPEG
 * production file and one copy per extra quantity into a cache folder, then places the order with
 * all the files and switches forward to the screen that shows the order code. An IOException at
 * any step is logged and ends in an error dialog. An InterruptedException is not caught and goes
 * to the caller.
 */
package de.brilaro.cewe.applib.print.ui.task.transfer;

import android.content.Context;

import com.brilaro.wdg.IGraphics;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.locfinder.UtilStoreLocation;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.DfmOrderManager;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.UIS_DfmStickyCode;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.util.UtilPrintProduction;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.ProgressWithTextCallback;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.datasource.DataSourcePool;

/**
 * Orders a print project at the photo machines of its store: fetches every print's photo, makes
 * its print file (one per copy), places the order and shows its code.
 */
public final class ImageDownloader {
    /**
     * JPEG quality passed for every production file.
     */
    private static final int JPEG_QUALITY = 95;

    private ImageDownloader() {
    }

    public static void processOrderAndGoToNextState(Context context, CWProjectAbstractPrints project, ProgressWithTextCallback callback) throws InterruptedException {
        StoreLocation location = UtilStoreLocation.getStoreLocation(project);
        List<Print> prints = project.getPrints();
        CWResources resources = AbsApplicationCewe.getCeweResources(context);
        IGraphics graphics = AndroidGraphics.getInstance();
        UIController controller = UIController.getInstance(context);
        DataSourcePool pool = DataSourcePool.merge(project.getDSPool(), controller.getGlobalVFSPool());
        // One folder per project id, so the orders of different projects do not mix their files.
        File dir = new File(context.getCacheDir(), "photo_machine_" + project.getId());
        try {
            // Thrown inside the try, so a project without a store gets the error dialog, like any
            // other IOException.
            if (location == null) {
                throw new IOException("the project has no store");
            }
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            List<File> files = new ArrayList<>();
            for (int i = 0; i < prints.size(); i++) {
                // Checked before each print so a cancel stops the work between files.
                Interrupt.check();
                // Reports the share of prints done before this one starts, e.g. with 4 prints: 0,
                // 0.25, 0.5, 0.75, then 1 after the loop.
                callback.notifyProgress(i / (float) prints.size());
                Print print = prints.get(i);
                // Names go by list index, so a file left over from an earlier run of the same
                // project gets the same name.
                File file = new File(dir, i + ".jpg");
                UtilPrintProduction.savePrintProductionToFile(graphics, resources, pool, print, file, IGraphics.IImageFormat.JPEG, JPEG_QUALITY);
                files.add(file);
                // A print with quantity 3 gives 0.jpg, 0_1.jpg and 0_2.jpg; with quantity 1 or
                // less it gives only the first file.
                for (int copy = 1; copy < print.quantity().get(); copy++) {
                    File c = new File(dir, i + "_" + copy + ".jpg");
                    java.nio.file.Files.copy(file.toPath(), c.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    files.add(c);
                }
            }
            callback.notifyProgress(1f);
            DfmOrder order = PhotoMachineOrders.placeOrder(context, location, files);
            try {
                // A failure to save the order locally is only logged, and the code is still shown.
                DfmOrderManager.add(context, order);
            } catch (IOException e) {
                LoggerFactory.getLogger(ImageDownloader.class).error("cannot store the photo machine order locally", e);
            }
            // Both the screen switch and the error dialog are run through main.run, not directly
            // on the calling thread.
            main.run(() -> UIStates.setGoing(UIStates.UIDirection.Forward, controller, () -> new UIS_DfmStickyCode(controller, order)));
        } catch (IOException e) {
            LoggerFactory.getLogger(ImageDownloader.class).error("cannot order the prints at the photo machine", e);
            main.run(() -> Dlg.showMessage(context, R.string.android_error_message));
        }
    }
}
