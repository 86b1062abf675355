package de.brilaro.cewe.applib.core.ui.task.editor.views.flownavigation;

import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * The fill state of one group, as fetched in the background for the storyboard.
 */
public class GetGroupStateResult {
    public final GroupId groupId;
    public final UIS_Editor.IProjectNavigation.GroupState groupState;

    public GetGroupStateResult(GroupId groupId, UIS_Editor.IProjectNavigation.GroupState groupState) {
        this.groupId = groupId;
        this.groupState = groupState;
    }
}
