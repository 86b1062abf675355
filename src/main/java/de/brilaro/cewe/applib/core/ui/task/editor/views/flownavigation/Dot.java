/*
 * Holds the mutable state of one storyboard dot, with plain getters and setters that do no checks.
 * copy takes over every field from another dot, and clear resets every field to the values the
 * field initialisers give, so a dot can be reused instead of created anew.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views.flownavigation;

import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;

/**
 * One page dot of the storyboard: position, radius, draw flags and the fill state of its group.
 * A position or size of -1 means "not set yet".
 */
public class Dot {
    private float mX = -1;
    private float mY = -1;
    private float mSize = -1;
    private int mAngle;
    private boolean mSelected;
    private boolean mVisible = true;
    private boolean mDrawBitmap;
    /**
     * Null until a state is set, and null again after clear.
     */
    private UIS_Editor.IProjectNavigation.GroupState mGroupState;

    public float getxPosition() {
        return mX;
    }

    public void setxPosition(float x) {
        mX = x;
    }

    public float getyPosition() {
        return mY;
    }

    public void setyPosition(float y) {
        mY = y;
    }

    public float getSize() {
        return mSize;
    }

    public void setSize(float size) {
        mSize = size;
    }

    public int getAngle() {
        return mAngle;
    }

    public void setAngle(int angle) {
        mAngle = angle;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isDrawBitmap() {
        return mDrawBitmap;
    }

    public void setDrawBitmap(boolean drawBitmap) {
        mDrawBitmap = drawBitmap;
    }

    public UIS_Editor.IProjectNavigation.GroupState getGroupState() {
        return mGroupState;
    }

    public void setGroupState(UIS_Editor.IProjectNavigation.GroupState groupState) {
        mGroupState = groupState;
    }

    /**
     * The group state is copied by reference, so both dots then share the same object.
     */
    public void copy(Dot other) {
        mX = other.mX;
        mY = other.mY;
        mSize = other.mSize;
        mAngle = other.mAngle;
        mSelected = other.mSelected;
        mVisible = other.mVisible;
        mDrawBitmap = other.mDrawBitmap;
        mGroupState = other.mGroupState;
    }

    /**
     * Back to the "not set" state.
     */
    public void clear() {
        // These values must match the field initialisers, otherwise a cleared dot would differ
        // from a new one.
        mX = -1;
        mY = -1;
        mSize = -1;
        mAngle = 0;
        mSelected = false;
        mVisible = true;
        mDrawBitmap = false;
        mGroupState = null;
    }
}
