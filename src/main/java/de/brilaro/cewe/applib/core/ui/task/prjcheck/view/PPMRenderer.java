package de.brilaro.cewe.applib.core.ui.task.prjcheck.view;

import android.content.Context;
import android.graphics.Bitmap;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.wdg.android.AndroidBitmap;

import std.datasource.DataSourcePool;

/**
 * Draws pages of a project for the check screen, with empty placeholders shown (they are what
 * the check warns about).
 */
public class PPMRenderer {
    private static final int LOW_RES_FACTOR = 3;
    protected final Context mContext;
    protected final CWProject mProject;
    protected final UIController mController;

    public PPMRenderer(Context context, CWProject project) {
        mContext = context;
        mProject = project;
        mController = UIController.getInstance(context);
    }

    /**
     * Draws the page so that it fits into the size.
     *
     * @param highRes false draws at a third of the size (fast, for a first look), true at the full size
     */
    public Bitmap renderGroup(GroupId groupId, int maxWidth, int maxHeight, boolean highRes) throws InterruptedException {
        Interrupt.check();
        IGraphics graphics = mController.getGraphicsForEngines();
        PRE_Cewe pre = createEngine(graphics);
        try {
            int scale = highRes ? 1 : LOW_RES_FACTOR;
            IBitmap bitmap = pre.drawGroupPreviewIntoBmp(Math.max(1, maxWidth / scale), Math.max(1, maxHeight / scale), groupId,
                    PlaneCategory.CUT, null, null);
            Interrupt.check();
            return AndroidBitmap.createAndroidBitmap(bitmap).getPlatformBitmap();
        } finally {
            pre.destroy();
        }
    }

    /**
     * The render engine of the project (made for each page drawn).
     */
    protected PRE_Cewe createEngine(IGraphics graphics) {
        ImageController images = ImageController.create(graphics,
                DataSourcePool.merge(mController.getGlobalVFSPool(), mProject.getDSPool()));
        PRE_Cewe pre = new PRE_Cewe(mController, images, AreaHelper.CreateWithProject(mProject), null);
        pre.setProject(mProject);
        pre.setEmptyPlaceholdersEnabled(true);
        pre.setEmptyBordersEnabled(true);
        return pre;
    }
}
