/*
 * Describes a touch engine that is fed raw MotionEvents through onTouch and reports results
 * through two listeners: one for marking, selection and clicks beside the project, one for changes
 * of the view matrix. Callers can also set the selection directly, read the selected and marked
 * object by object or by id, reset the view matrix with or without animation, and set padding.
 * They can switch between a normal touch mode and a drag-and-drop mode that takes an
 * ISelectionFilter. The three area-info methods are the same ones IProjectRenderEngine declares.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks;

import android.view.MotionEvent;

import com.brilaro.wdg.IMatrix;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.IAreaInfoProvider;
import de.brilaro.cewe.wdyppm.v1.Area;

/**
 * Turns touches into selection, marking, view matrix changes (zoom, pan) and the tool
 * gestures on the selected object.
 */
public interface IProjectTouchEngine<ObjType, PrjGrpId> extends IAbsProjectEngineTask<PrjGrpId> {

    interface ListenerTouchEngine {
        void onMark(String id);

        void onRemMark(String lastMarkedId);

        void onSelect(String id);

        void onRemSelect(String lastSelIdRemoved);

        void onClickSelected(String id);

        void onClickLeftOfPrj();

        void onClickRightOfPrj();
    }

    interface ListenerViewMatrix {
        void onViewMatrixStart();

        void onViewMatrixChanged(IMatrix matrix);

        void onViewMatrixEnd();
    }

    void setListenerTouchEngine(ListenerTouchEngine listener);

    void setListenerViewMatrix(ListenerViewMatrix listener);

    boolean onTouch(MotionEvent me);

    void select(String objId);

    void clearSelection();

    ObjType getObjSelected();

    String getObjSelectedId();

    ObjType getObjMarked();

    String getObjMarkedId();

    /**
     * A separate getter for the last marked id lets callers read it apart from the current mark.
     */
    String getObjMarkedLastId();

    void remMark();

    /**
     * The object the selected one would be swapped with, null if none.
     */
    ObjType getSwapArea();

    float getLastXView();

    float getLastYView();

    void resetViewMatrix(boolean animated);

    void resetViewMatrix(boolean animated, boolean ignoreViewFullscreen);

    void resetViewMatrix(boolean animated, ObjType obj, Float padding);

    int getViewportWidth();

    int getViewportHeight();

    float getFullViewportScale(boolean zoomOffset);

    void setPadding(float paddingLeft, float paddingTop, float paddingRight, float paddingBottom);

    void setTouchModeNormal();

    /**
     * Drag-and-drop mode needs a filter that chooses the allowed targets; isTouchModeDnD tells
     * which of the two modes is active.
     */
    void setTouchModeDnD(ISelectionFilter selectionFilter);

    boolean isTouchModeDnD();

    void addAreaInfo(Area area, IAreaInfoProvider.IAreaInfo info);

    void remAreaInfo(String id);

    void clearAreaInfos();
}
