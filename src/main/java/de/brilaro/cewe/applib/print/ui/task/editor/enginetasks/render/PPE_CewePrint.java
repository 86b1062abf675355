/*
 * Renders the preview of a print project by drawing the production image of its first print,
 * centered in the requested width and height. Nothing is drawn when the project has no model or no
 * prints. Failures do not reach the caller: an interrupt is passed back on the thread flag, and
 * any other exception is logged, leaving the canvas as it was.
 */
package de.brilaro.cewe.applib.print.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.prints.util.UtilPrintProduction;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.math.Vec2f;

import java.util.List;

import org.slf4j.LoggerFactory;

import std.datasource.DataSourcePool;

/**
 * The preview of a print project: its first print as it will be produced, centered in the
 * requested size.
 */
public class PPE_CewePrint extends PPE_Cewe {
    private final UIController<?> mController;
    private final CWProject<PrintCollection> mProject;

    public PPE_CewePrint(UIController<?> controller, PRE_Cewe engineRender, CWProject<PrintCollection> project) {
        mController = controller;
        // mEngineRenderPreview is declared in PPE_Cewe, not here.
        mEngineRenderPreview = engineRender;
        mProject = project;
    }

    @Override
    public void render(ICanvas canvas, int width, int height, ProgressCallback<Float> progress) {
        if (!mProject.getModel().isPresent()) {
            return;
        }
        List<Print> prints = mProject.getModel().get().prints().get();
        if (prints == null || prints.isEmpty()) {
            return;
        }
        IGraphics graphics = mController.getGraphicsForEngines();
        // The merged pool lets the print's resources be looked up in both the project's pool and
        // the controller's global pool.
        DataSourcePool pool = DataSourcePool.merge(mProject.getDSPool(), mController.getGlobalVFSPool());
        try {
            IBitmap bitmap = UtilPrintProduction.getPrintPreviewBitmap(graphics, AbsApplicationCewe.getCeweResources(mController.getContext()),
                    pool, prints.get(0), new Vec2f(width, height));
            try {
                // Centers by splitting the leftover space evenly, e.g. width 400 and a bitmap 300
                // wide give x = 50.
                canvas.drawBitmap(bitmap, (width - bitmap.getWidth()) / 2f, (height - bitmap.getHeight()) / 2f, null);
            } finally {
                // In finally, so the bitmap is freed even when drawing throws.
                bitmap.destroy();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that code further up the thread can still see the
            // cancel.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error("Could not render the print preview", e);
        }
    }
}
