package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch;

import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

/**
 * Accepts the planes of the given types; without types, every plane type.
 */
public class SelectionFilterPlane implements ISelectionFilter {
    private final PlaneType[] mPlaneTypes;

    public SelectionFilterPlane(PlaneType... planeTypes) {
        mPlaneTypes = planeTypes == null || planeTypes.length == 0 ? PlaneType.values() : planeTypes.clone();
    }

    public PlaneType[] getPlaneTypes() {
        return mPlaneTypes;
    }
}
