package de.brilaro.cewe.applib.core.ui.task.workspace;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;

/**
 * The groups of project kinds that the project list shows as tabs.
 */
public enum ProjectCategory {
    PHOTOBOOK(ProjectType.PHOTOBOOK),
    PUREBOOK(ProjectType.PUREBOOK),
    PHOTO(ProjectType.PHOTODESK_XTCI, ProjectType.PHOTODESK_OMS, ProjectType.PRINT_CREATIVE),
    PHOTOSCREEN(ProjectType.PHOTOSCREEN, ProjectType.POSTER, ProjectType.WALLDECO),
    CARD(ProjectType.CARD),
    POSTCARD(ProjectType.POSTCARD),
    CALENDAR(ProjectType.CALENDAR, ProjectType.ADVENT_CALENDAR),
    MOBILECASE(ProjectType.MOBILECASE);

    private final ProjectType[] mTypes;

    ProjectCategory(ProjectType... types) {
        mTypes = types;
    }

    public ProjectType[] getTypes() {
        return mTypes.clone();
    }

    /**
     * @return the group of the kind, or null (damaged projects belong to none)
     */
    public static ProjectCategory fromType(ProjectType type) {
        for (ProjectCategory category : values()) {
            for (ProjectType t : category.mTypes) {
                if (t == type) {
                    return category;
                }
            }
        }
        return null;
    }
}
