/*
 * Contract between the editor and a page navigation view. The editor passes in the current group,
 * group additions and removals, the drag-and-drop mode, a preview engine and layout values. The
 * view reports user requests through ListenerNavBar, such as prev/next, jumping to a group,
 * swapping two groups or removing one. getView returns the Android view to place in the layout,
 * and getViewRectOfNavElement returns the rectangle of the element that stands for a group.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.view.View;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IGroupPreviewEngine;
import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * The page navigation of the editor: either plain prev/next buttons or the storyboard of page
 * dots.
 */
public interface IViewNavigation {

    /**
     * Receives the navigation requests of the user.
     */
    interface ListenerNavBar {
        void onPrev();

        void onNext();

        boolean trySwitchToNextSubgroup(boolean topPage, boolean rightPage);

        boolean trySwitchToPrevSubgroup(boolean topPage, boolean rightPage);

        void switchToMainSubgroup(boolean doAnimate);

        void onGroupIndexChange(GroupId id);

        void onSwapGroup(GroupId id, GroupId id2);

        void onRemoveGroup(GroupId id);
    }

    void setListener(ListenerNavBar listener);

    void setOnTouchListener(View.OnTouchListener listener);

    void setGroupId(GroupId grpId);

    int getSolidHeight();

    void setVisibility(int visibility);

    void show();

    void hide();

    boolean isVisible();

    void destroy();

    View getView();

    RectF getViewRectOfNavElement(GroupId grpId);

    void onGroupAdded(GroupId grpId);

    void onGroupRemoved(GroupId grpId);

    void enableDnDMode();

    void disableDnDMode();

    void setPreviewEngine(IGroupPreviewEngine engine);

    void setStartOfViewTools(int yStart);

    void updateAllGroupStates();

    void updateGroupState(GroupId grpId);

    boolean getRespectInLayout();

    void setRespectInLayout(boolean respect);

    void setPageDotsVisible(boolean visible);
}
