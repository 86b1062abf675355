/*
 * Models the touch engine's current tool as a value made of a type and an optional area id. Tools
 * without an area are shared constants built through the one-argument constructor, which leaves
 * the id empty. Only the ANY_AREA_INFO factory attaches an id, and it builds a new instance on
 * every call. equals and hashCode combine type and id, so code comparing tools should use equals:
 * two info tools for the same area are equal but are not the same object.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks;

import std.Optional;

/**
 * The tool the touch engine currently works with. Fixed tools are shared constants; an area info
 * tool carries the id of the area whose info badge was hit.
 */
public final class ToolMode {

    public enum TMType {
        NONE, UNDECIDED, VIEW_VIEW, VIEW_CUSTOM, SEL_AREA_MOVE, SEL_AREA_ROTATE, SEL_AREA_INNER_MATRIX,
        SEL_AREA_SWAP_CONTENT, SEL_AREA_CUSTOM, SEL_AREA_SCALE_TOP, SEL_AREA_SCALE_BOTTOM, SEL_AREA_SCALE_LEFT,
        SEL_AREA_SCALE_RIGHT, SEL_AREA_SCALE_TOPLEFT, SEL_AREA_SCALE_TOPRIGHT, SEL_AREA_SCALE_BOTTOMLEFT,
        SEL_AREA_SCALE_BOTTOMRIGHT, ANY_AREA_INFO
    }

    public static final ToolMode NONE = new ToolMode(TMType.NONE);
    public static final ToolMode UNDECIDED = new ToolMode(TMType.UNDECIDED);
    public static final ToolMode VIEW_VIEW = new ToolMode(TMType.VIEW_VIEW);
    public static final ToolMode VIEW_CUSTOM = new ToolMode(TMType.VIEW_CUSTOM);
    public static final ToolMode SEL_AREA_MOVE = new ToolMode(TMType.SEL_AREA_MOVE);
    public static final ToolMode SEL_AREA_ROTATE = new ToolMode(TMType.SEL_AREA_ROTATE);
    public static final ToolMode SEL_AREA_INNER_MATRIX = new ToolMode(TMType.SEL_AREA_INNER_MATRIX);
    public static final ToolMode SEL_AREA_SWAP_CONTENT = new ToolMode(TMType.SEL_AREA_SWAP_CONTENT);
    public static final ToolMode SEL_AREA_CUSTOM = new ToolMode(TMType.SEL_AREA_CUSTOM);
    public static final ToolMode SEL_AREA_SCALE_TOP = new ToolMode(TMType.SEL_AREA_SCALE_TOP);
    public static final ToolMode SEL_AREA_SCALE_BOTTOM = new ToolMode(TMType.SEL_AREA_SCALE_BOTTOM);
    public static final ToolMode SEL_AREA_SCALE_LEFT = new ToolMode(TMType.SEL_AREA_SCALE_LEFT);
    public static final ToolMode SEL_AREA_SCALE_RIGHT = new ToolMode(TMType.SEL_AREA_SCALE_RIGHT);
    public static final ToolMode SEL_AREA_SCALE_TOPLEFT = new ToolMode(TMType.SEL_AREA_SCALE_TOPLEFT);
    public static final ToolMode SEL_AREA_SCALE_TOPRIGHT = new ToolMode(TMType.SEL_AREA_SCALE_TOPRIGHT);
    public static final ToolMode SEL_AREA_SCALE_BOTTOMLEFT = new ToolMode(TMType.SEL_AREA_SCALE_BOTTOMLEFT);
    public static final ToolMode SEL_AREA_SCALE_BOTTOMRIGHT = new ToolMode(TMType.SEL_AREA_SCALE_BOTTOMRIGHT);

    /**
     * Exactly one of the tool kinds, fixed for the instance's lifetime.
     */
    public final TMType type;
    /**
     * Present only for tools made by ANY_AREA_INFO; empty for every shared constant.
     */
    public final Optional<String> id;

    /**
     * Private constructors mean instances come only from the constants above and the ANY_AREA_INFO
     * factory.
     */
    private ToolMode(TMType type) {
        this(type, Optional.<String>none());
    }

    private ToolMode(TMType type, Optional<String> id) {
        this.type = type;
        this.id = id;
    }

    /**
     * The info tool of the area with the given id.
     */
    public static ToolMode ANY_AREA_INFO(String areaId) {
        // A new object is returned each time, so callers must use equals rather than == to compare
        // info tools, e.g. when checking whether the same area's badge is hit again.
        return new ToolMode(TMType.ANY_AREA_INFO, Optional.some(areaId));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ToolMode)) {
            return false;
        }
        ToolMode other = (ToolMode) o;
        // Both parts must match: two info tools whose ids name different areas are not equal, even
        // though their type is the same.
        return type == other.type && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal tools always produce equal
        // hashes.
        return type.hashCode() * 31 + id.hashCode();
    }

    @Override
    public String toString() {
        // An info tool prints as its type followed by the area id in brackets, e.g.
        // "ANY_AREA_INFO(a7)". Every other tool prints only its type name, e.g. "SEL_AREA_MOVE".
        return id.isPresent() ? type + "(" + id.get() + ")" : type.name();
    }
}
