/*
 * Helpers for a user's projects: a dated default name, a single cart order per project, and a
 * rendered teaser image saved into the project's data and refreshed in the shared file cache.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.graphics.Color;

import com.brilaro.wdg.IBitmap;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.log.Log;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.Order;


import java.text.DateFormat;
import java.util.Date;

import std.Result;
import std.annotations.NotInMain;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.DataSourceCache;

/**
 * Names and previews of projects and putting them into the cart.
 */
public final class UtilProject {
    public static final int PREVIEW_WIDTH  = 512;
    public static final int PREVIEW_HEIGHT = 256;

    private UtilProject() {
    }

    /**
     * The name of a new project: "created at" today's date.
     */
    public static String getProjectName(Context context) {
        // Uses the device's locale and date setting, so the same day can read differently across
        // devices.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        return context.getString(R.string.sc_created_at, dateFormat.format(new Date()));
    }

    /**
     * Puts the project into the cart (once) and stores the cart.
     */
    public static void addProjectToCart(Context context, CWProject<?> project) {
        CWMCart cart = UIController.getInstance(context).getCEWE().getModule(CWMCart.class);
        Cart current = cart.getCartmanager().getCart();
        // An order whose content id equals the project id means it is already in the cart; the
        // cart is then neither changed nor committed.
        for (Order order : current.getOrders()) {
            if (order.getContentId().equals(project.getId())) {
                return;
            }
        }
        // New orders start with quantity 1.
        current.getOrders().add(new Order(project.getId(), 1));
        cart.commit();
    }

    /**
     * Renders the preview of the project with the engine and keeps it as the project's teaser.
     *
     * @return false if that failed
     */
    @NotInMain
    public static boolean savePreview(UIController controller, IProductPreviewEngine previewEngine, CWProject<?> project) throws InterruptedException {
        try {
            IBitmap bmp = controller.getGraphicsForEngines().createBitmap(PREVIEW_WIDTH, PREVIEW_HEIGHT);
            // Cleared first so areas the engine leaves untouched stay transparent in the teaser.
            bmp.eraseColor(Color.TRANSPARENT);
            previewEngine.render(controller.getGraphicsForEngines().createCanvas(bmp), bmp.getWidth(), bmp.getHeight());
            Result<?, DSErr> result = project.getData().execute(DataSource.IsolationLevel.None,
                    tx -> project.saveExtraImage(tx, bmp, CWProject.EXTRA_IMAGE_TEASER_ID));
            if (result.hasErr()) {
                // Turns an error result into an exception for the catch below, so it ends in false
                // like any other failure.
                throw result.getErr().asException();
            }
            Id id = Path.create(CWProject.EXTRA_IMAGE_FOLDER_ID, CWProject.EXTRA_IMAGE_TEASER_ID).toId("data" + project.getId());
            // Refreshes the cache entry of the teaser's id for the project's data; a failure here
            // is only logged and the method still returns true.
            DataSourceCache.updateId(VFS.getCache(), project.getData(), id).logErr();
            return true;
        } catch (Throwable e) {
            // Interrupt.rethrow sees the throwable first; what it lets through is logged and
            // answered with false.
            Interrupt.rethrow(e);
            Log.e(UtilProject.class, "cannot save the preview", e);
            return false;
        }
    }
}
