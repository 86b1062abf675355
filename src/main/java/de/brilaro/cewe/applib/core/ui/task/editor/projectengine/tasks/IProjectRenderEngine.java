package de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.IAreaInfoProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.AbsProjectEngineController;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.wdyppm.v1.Area;

/**
 * Draws the current group of the project.
 */
public interface IProjectRenderEngine<Canvas, PrjGrpId> extends IAbsProjectEngineTask<PrjGrpId> {

    /**
     * How the selected area is drawn.
     */
    enum RenderMode {RENDER_CLIPPED, RENDER_AS_OVERLAY}

    interface ListenerOnInvalidated {
        /**
         * The engine has something new to show; the view should be drawn again.
         */
        void onInvalidated();
    }

    /**
     * @return true if the drawing is complete
     */
    boolean draw(Canvas canvas);

    void select(String areaId);

    void clearSelection();

    void setSelectedAreaRenderMode(RenderMode mode);

    void setListenerOnInvalidated(ListenerOnInvalidated listener);

    void setListenerOnRender(AbsProjectEngineController.ListenerOnRender listener);

    void setArtworkDrawer(IArtworkDrawer drawer);

    void updateEntangledAreas(String areaId);

    void addAreaInfo(Area area, IAreaInfoProvider.IAreaInfo info);

    void remAreaInfo(String id);

    void clearAreaInfos();
}
