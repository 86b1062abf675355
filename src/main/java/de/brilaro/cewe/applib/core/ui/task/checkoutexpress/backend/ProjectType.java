package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;

/**
 * The kinds of projects as the order and project lists tell them apart; besides the kinds of the
 * workspace there are damaged projects (that cannot be read).
 */
public enum ProjectType {
    PHOTOBOOK(PhotoworldProjectType.PHOTOBOOK.getId()),
    PUREBOOK(PhotoworldProjectType.PUREBOOK.getId()),
    CALENDAR(PhotoworldProjectType.CALENDAR.getId()),
    ADVENT_CALENDAR(PhotoworldProjectType.ADVENT_CALENDAR.getId()),
    CARD(PhotoworldProjectType.GREETING_CARD.getId()),
    POSTCARD(PhotoworldProjectType.POSTCARD.getId()),
    POSTER(PhotoworldProjectType.POSTER.getId()),
    PHOTOSCREEN(PhotoworldProjectType.PHOTOSCREEN.getId()),
    WALLDECO(PhotoworldProjectType.WALLDECO.getId()),
    PRINT_CREATIVE(PhotoworldProjectType.PRINTCREATIVE.getId()),
    MOBILECASE(PhotoworldProjectType.MOBILECASE.getId()),
    PHOTODESK_XTCI(PhotoworldProjectType.PHOTODESK_XTCI.getId()),
    PHOTODESK_OMS(PhotoworldProjectType.PHOTODESK_OMS.getId()),
    DAMAGED("damaged");

    private final String mId;

    ProjectType(String id) {
        mId = id;
    }

    /**
     * The project type id that a project's data holds.
     */
    public String getId() {
        return mId;
    }

    /**
     * @throws IllegalArgumentException for an unknown id
     */
    public static ProjectType fromId(String id) {
        for (ProjectType type : values()) {
            if (type.mId.equals(id)) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown project type " + id);
    }
}
