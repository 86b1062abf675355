package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch;

import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Accepts areas of the given types (none given: any type). Areas whose id is blocked are
 * refused, and empty placeholders only while they are allowed.
 */
public class SelectionFilterArea implements ISelectionFilter {
    private final AreaType[] mAreaTypes;
    private final Set<String> mBlockedIds = new HashSet<>();
    private boolean mEmptyPlaceholderAllowed = true;

    public SelectionFilterArea(AreaType... areaTypes) {
        mAreaTypes = areaTypes == null ? new AreaType[0] : areaTypes.clone();
    }

    public AreaType[] getAreaTypes() {
        return mAreaTypes;
    }

    public SelectionFilterArea setIsEmptyPlaceholderAllowed(boolean allowed) {
        mEmptyPlaceholderAllowed = allowed;
        return this;
    }

    public boolean isEmptyPlaceholderAllowed() {
        return mEmptyPlaceholderAllowed;
    }

    public SelectionFilterArea blockId(String areaId) {
        mBlockedIds.add(areaId);
        return this;
    }

    public boolean isIdBlocked(String areaId) {
        return mBlockedIds.contains(areaId);
    }

    /**
     * True for an area that is not blocked and has one of the types (or any type if none given).
     */
    public boolean appliesTo(Area area) {
        if (area == null || isIdBlocked(area.getId())) {
            return false;
        }
        return mAreaTypes.length == 0 || Arrays.asList(mAreaTypes).contains(area.getType());
    }
}
