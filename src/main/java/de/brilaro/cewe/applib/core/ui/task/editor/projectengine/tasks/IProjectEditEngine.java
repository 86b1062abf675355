package de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks;

import com.brilaro.wdg.RectF;

import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.math.Vec2f;

import std.Optional;

/**
 * Changes the project: sets dropped content into areas, removes content and objects, changes
 * the z order, and draws the edit tools of the selected object.
 */
public interface IProjectEditEngine<Canvas, PrjGrpId> extends IAbsProjectEngineTask<PrjGrpId> {

    /**
     * Dropped data together with the kind it was dragged as (e.g. picture or video).
     */
    class VirtualDataObjectWithType {
        private final Object mData;
        private final DataFlavor mFlavor;

        public VirtualDataObjectWithType(Object data, DataFlavor flavor) {
            mData = data;
            mFlavor = flavor;
        }

        public Object getData() {
            return mData;
        }

        public DataFlavor getFlavor() {
            return mFlavor;
        }
    }

    interface OnSetContentListener {
        /**
         * @param newContentId the id of the area (or content) that got the new content, if any
         * @param action       the kind of change, for the undo snapshot
         */
        void onSetContent(Optional<?> newContentId, HistoryAction action);
    }

    interface ListenerOnDirtyObjects {
        void onDirtyObjectsAll();

        void onPreviewInvalidated(GroupId gid);

        void onRedraw();
    }

    void setListenerOnDirtyObjects(ListenerOnDirtyObjects listener);

    void select(String id);

    void remSelect(String id);

    void clearSelection();

    void mark(String id);

    void remMark(String id);

    /**
     * Sets the content at the given view position (into the marked or the hit area).
     */
    boolean setContent(Object content, Vec2f viewPos, OnSetContentListener done);

    /**
     * Sets the content into an area that passes the filter.
     */
    boolean setContent(Object content, ISelectionFilter selectionFilter, OnSetContentListener done);

    /**
     * The part of the page a dropped layout or background is meant for; null for all.
     */
    void setContentSection(ViewDragTargets.DropSection section);

    /**
     * Removes the content of the selected area.
     *
     * @return the id of the area, null if nothing was removed
     */
    String removeContent();

    void removeContent(String areaId);

    /**
     * Removes the selected area.
     */
    void delete();

    boolean changeZUp();

    boolean changeZDown();

    boolean canChangeZUp();

    boolean canChangeZDown();

    void showSelection();

    void hideSelection();

    void showEditTools();

    void hideEditTools();

    /**
     * @return the bounds of the selected area in window coordinates
     */
    RectF getBoundsWnd();
}
