package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * What the user did in the storyboard (page overview) of the editor.
 */
public enum StoryboardAction {
    PAGE_MOVE, PAGE_DELETE, PHOTO_MOVE, GOTO_PREVIEW, GOTO_TAP
}
