/*
 * Keeps a mutable float rectangle in four public edges and changes it in place: intersect shrinks
 * it, union grows it, offset, offsetTo and inset move edges, and sort orders them. A rectangle
 * with an equal or inverted edge pair counts as empty, which contains, intersect and union test
 * before using the edges.
 */
package com.brilaro.wdg;

/**
 * A float rectangle given by its edges.
 */
public class RectF {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public RectF() {
    }

    public RectF(float left, float top, float right, float bottom) {
        set(left, top, right, bottom);
    }

    public RectF(RectF r) {
        set(r.left, r.top, r.right, r.bottom);
    }

    public void set(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void set(RectF r) {
        set(r.left, r.top, r.right, r.bottom);
    }

    public final float width() {
        return right - left;
    }

    public final float height() {
        return bottom - top;
    }

    public final float centerX() {
        // Multiplying by 0.5 keeps the exact midpoint, so edges 1 and 4 give 2.5 where Rect would
        // give 2.
        return (left + right) * 0.5f;
    }

    public final float centerY() {
        return (top + bottom) * 0.5f;
    }

    public final boolean isEmpty() {
        return left >= right || top >= bottom;
    }

    public void setEmpty() {
        left = top = right = bottom = 0;
    }

    public boolean contains(float x, float y) {
        // Right and bottom are excluded here too, so 10,10 lies outside RectF(0,0,10,10).
        return left < right && top < bottom && x >= left && x < right && y >= top && y < bottom;
    }

    /**
     * @return true if r is inside of or equal to this rectangle; an empty rectangle contains nothing
     */
    public boolean contains(RectF r) {
        return left < right && top < bottom && left <= r.left && top <= r.top && right >= r.right
                && bottom >= r.bottom;
    }

    /**
     * Shrinks this rectangle to the overlap with the given edges.
     *
     * @return false (and unchanged) if they do not overlap
     */
    public boolean intersect(float l, float t, float r, float b) {
        // The tests are strict, so rectangles that only touch, such as 0 to 5 and 5 to 10, do not
        // overlap.
        if (left < r && l < right && top < b && t < bottom) {
            // E.g. this 0,0,10,10 with edges 5,-5,20,5 becomes 5,0,10,5.
            left = Math.max(left, l);
            top = Math.max(top, t);
            right = Math.min(right, r);
            bottom = Math.min(bottom, b);
            return true;
        }
        return false;
    }

    public boolean intersect(RectF r) {
        return intersect(r.left, r.top, r.right, r.bottom);
    }

    /**
     * Grows this rectangle to enclose r. An empty r changes nothing; an empty this becomes r.
     */
    public void union(RectF r) {
        if (r.left >= r.right || r.top >= r.bottom) {
            return;
        }
        // Only a non-empty this is merged by min and max, since the edges of an empty one, such as
        // all zeros, would stretch the union; r is copied instead.
        if (left < right && top < bottom) {
            left = Math.min(left, r.left);
            top = Math.min(top, r.top);
            right = Math.max(right, r.right);
            bottom = Math.max(bottom, r.bottom);
        } else {
            set(r);
        }
    }

    public void offset(float dx, float dy) {
        left += dx;
        right += dx;
        top += dy;
        bottom += dy;
    }

    public void offsetTo(float x, float y) {
        // Right and bottom are shifted first because they need the old left and top.
        right += x - left;
        bottom += y - top;
        left = x;
        top = y;
    }

    /**
     * Positive values shrink from both sides and negative ones grow: RectF(0,0,10,10) inset by 2,3
     * gives 2,3,8,7.
     */
    public void inset(float dx, float dy) {
        left += dx;
        top += dy;
        right -= dx;
        bottom -= dy;
    }

    /**
     * Swaps edges so that left <= right and top <= bottom.
     */
    public void sort() {
        // Each axis is ordered on its own, so RectF(5,0,1,4) becomes 1,0,5,4.
        if (left > right) {
            float t = left;
            left = right;
            right = t;
        }
        if (top > bottom) {
            float t = top;
            top = bottom;
            bottom = t;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RectF)) {
            return false;
        }
        RectF r = (RectF) o;
        return left == r.left && top == r.top && right == r.right && bottom == r.bottom;
    }

    @Override
    public int hashCode() {
        return ((Float.floatToIntBits(left) * 31 + Float.floatToIntBits(top)) * 31 + Float.floatToIntBits(right)) * 31
                + Float.floatToIntBits(bottom);
    }

    @Override
    public String toString() {
        return "RectF(" + left + ", " + top + ", " + right + ", " + bottom + ")";
    }
}
