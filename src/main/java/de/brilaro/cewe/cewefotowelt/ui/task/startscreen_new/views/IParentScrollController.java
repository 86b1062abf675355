package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

/**
 * A scrolling parent that its children can ask to scroll.
 */
public interface IParentScrollController {

    void scrollToPosition(int scrollXPosition, int scrollYPosition, boolean animated);
}
