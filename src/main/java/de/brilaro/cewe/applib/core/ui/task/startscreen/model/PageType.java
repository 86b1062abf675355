package de.brilaro.cewe.applib.core.ui.task.startscreen.model;

/**
 * The pages (product categories) that the start screen can show, in no particular order.
 */
public enum PageType {
    WELCOME,
    BOOK,
    FOTO,
    WALL_ART,
    GREETING_CARDS,
    POSTCARD,
    CALENDAR,
    CASES,
    INSTANTPRINT,
    GIFT
}
