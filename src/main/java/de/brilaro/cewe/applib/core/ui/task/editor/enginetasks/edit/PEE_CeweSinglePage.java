package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit;

import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.UtilInnerMatrix;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Edit engine of products made of one page whose format (size) the user can change, like posters,
 * wall decorations and advent calendars. When the page gets a new size (width x height, in page
 * units), called while the page still has its old size:
 * resizeContentIfNeeded makes the areas that cover the whole page cover the new page;
 * computeAreaPositions keeps every other area at its relative place, uniformly scaled, and works
 * out the photo matrices that keep its crop; saveMatrices stores those in the areas.
 */
public class PEE_CeweSinglePage extends PEE_Cewe {
    private static final float EPS = 0.5f;

    private final UtilInnerMatrix mInnerMatrix = new UtilInnerMatrix();
    private final IMatrix mTmpMatrix;
    private final Map<String, float[]> mPendingMatrices = new LinkedHashMap<>();
    private final Set<String> mResizedAreas = new HashSet<>();

    public PEE_CeweSinglePage(UIController controller, ImageController imageController, int maxFragmentSize,
                              float density, AreaHelper areaHelper, SnapController snapController,
                              ImagePreviewsCallbacks imagePreviewsCallbacks) {
        super(controller, controller.getGraphicsForEngines(), imageController, maxFragmentSize, density, areaHelper,
                snapController, imagePreviewsCallbacks);
        mTmpMatrix = mGraphics.createMatrix();
    }

    /**
     * Makes the areas that cover the whole page cover a page of the new size; with fitContent
     * their photos are fitted again so that they leave no empty space.
     */
    public void resizeContentIfNeeded(float width, float height, boolean fitContent) {
        RectF page = getFullRectCut();
        for (Area a : getGroup().getSortedAreas()) {
            if (!coversPage(a, page)) {
                continue;
            }
            a.setLeft(page.left - (page.left - a.getLeft()) * width / page.width());
            a.setTop(page.top - (page.top - a.getTop()) * height / page.height());
            a.setWidth(a.getWidth() * width / page.width());
            a.setHeight(a.getHeight() * height / page.height());
            mResizedAreas.add(a.getId());
            if (fitContent && a.hasAbstraction(AreaImage.class) && !a.getAbstraction(AreaImage.class).isEmpty()) {
                mInnerMatrix.fitMatrix(a.getAbstraction(AreaImage.class), mImagePreviewsCallbacks.getImageSizeOf(a));
            }
        }
        dispatchOnDirtyObjectsAll();
    }

    private static boolean coversPage(Area a, RectF page) {
        return a.getLeft() <= page.left + EPS && a.getTop() <= page.top + EPS
                && a.getLeft() + a.getWidth() >= page.right - EPS && a.getTop() + a.getHeight() >= page.bottom - EPS;
    }

    /**
     * Moves the other areas (not resized by resizeContentIfNeeded) to the same relative place on
     * the new page, scaled by the smaller of the two size ratios so that they keep their shape.
     */
    public void computeAreaPositions(float width, float height) {
        RectF page = getFullRectCut();
        float sx = width / page.width();
        float sy = height / page.height();
        float s = Math.min(sx, sy);
        float[] values = new float[9];
        for (Area a : getGroup().getSortedAreas()) {
            if (mResizedAreas.contains(a.getId())) {
                continue;
            }
            float cx = page.left + (a.getLeft() + a.getWidth() / 2 - page.left) * sx;
            float cy = page.top + (a.getTop() + a.getHeight() / 2 - page.top) * sy;
            a.setWidth(a.getWidth() * s);
            a.setHeight(a.getHeight() * s);
            a.setLeft(cx - a.getWidth() / 2);
            a.setTop(cy - a.getHeight() / 2);
            if (a.hasAbstraction(AreaImage.class) && !a.getAbstraction(AreaImage.class).isEmpty()) {
                a.getAbstraction(AreaImage.class).getImageMatrix(values);
                mTmpMatrix.setValues(values);
                mTmpMatrix.postScale(s, s);
                float[] scaled = new float[9];
                mTmpMatrix.getValues(scaled);
                mPendingMatrices.put(a.getId(), scaled);
            }
        }
        dispatchOnDirtyObjectsAll();
    }

    /**
     * Stores the photo matrices worked out by computeAreaPositions, fitted so that the photos
     * leave no empty space in their areas.
     */
    public void saveMatrices() {
        for (Map.Entry<String, float[]> e : mPendingMatrices.entrySet()) {
            if (!getData().hasArea(e.getKey())) {
                continue;
            }
            Area a = getData().getArea(e.getKey());
            mInnerMatrix.fitMatrix(a.getAbstraction(AreaImage.class), e.getValue(), mImagePreviewsCallbacks.getImageSizeOf(a));
        }
        mPendingMatrices.clear();
        mResizedAreas.clear();
        dispatchOnDirtyObjectsAll();
    }
}
