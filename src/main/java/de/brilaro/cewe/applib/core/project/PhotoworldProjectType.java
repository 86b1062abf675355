package de.brilaro.cewe.applib.core.project;

/**
 * The kinds of projects of the app, by the project type id that a project's data holds.
 */
public enum PhotoworldProjectType {
    PHOTOBOOK("cwbook"),
    PUREBOOK("cwpurebook"),
    CALENDAR("cwcalendar"),
    ADVENT_CALENDAR("cwadventcalendar"),
    GREETING_CARD("cwcard"),
    POSTCARD("cwpostcard"),
    POSTER("cwposter"),
    PHOTOSCREEN("cwphotoscreen"),
    WALLDECO("cwwalldeco"),
    PRINTCREATIVE("cwprintcreative"),
    MOBILECASE("cwmobilecase"),
    PHOTODESK_XTCI("PHOTO_DESK_XTCI"),
    PHOTODESK_OMS("PHOTO_DESK_OMS");

    private final String mId;

    PhotoworldProjectType(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    /**
     * @return the kind of this project type id, or null for an unknown one
     */
    public static PhotoworldProjectType fromId(String id) {
        for (PhotoworldProjectType type : values()) {
            if (type.mId.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
