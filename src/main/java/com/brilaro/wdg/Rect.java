/*
 * Keeps a mutable integer rectangle in four public edges that callers may also write directly;
 * width, height, center and containment are derived from the edges on every call.
 */
package com.brilaro.wdg;

/**
 * An integer rectangle given by its edges; right and bottom are exclusive.
 */
public final class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Rect() {
    }

    public Rect(int left, int top, int right, int bottom) {
        set(left, top, right, bottom);
    }

    public Rect(Rect r) {
        set(r.left, r.top, r.right, r.bottom);
    }

    public void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void set(Rect r) {
        set(r.left, r.top, r.right, r.bottom);
    }

    public int width() {
        return right - left;
    }

    public int height() {
        return bottom - top;
    }

    public int centerX() {
        // The shift rounds down, also for negatives: edges 1 and 4 give 2, edges -3 and 0 give -2.
        return (left + right) >> 1;
    }

    public int centerY() {
        return (top + bottom) >> 1;
    }

    public boolean isEmpty() {
        return left >= right || top >= bottom;
    }

    public boolean contains(int x, int y) {
        // Rect(0,0,10,10) contains 9,9 but not 10,10; an empty or inverted rectangle contains no
        // point.
        return left < right && top < bottom && x >= left && x < right && y >= top && y < bottom;
    }

    public void offset(int dx, int dy) {
        left += dx;
        right += dx;
        top += dy;
        bottom += dy;
    }

    /**
     * Moves the rectangle so that its top left corner is at x,y, keeping its size.
     */
    public void offsetTo(int x, int y) {
        // Right and bottom are moved first because they need the old left and top: Rect(2,3,6,8)
        // moved to 10,10 becomes Rect(10,10,14,15).
        right += x - left;
        bottom += y - top;
        left = x;
        top = y;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Rect)) {
            return false;
        }
        Rect r = (Rect) o;
        return left == r.left && top == r.top && right == r.right && bottom == r.bottom;
    }

    @Override
    public int hashCode() {
        return ((left * 31 + top) * 31 + right) * 31 + bottom;
    }

    @Override
    public String toString() {
        return "Rect(" + left + ", " + top + " - " + right + ", " + bottom + ")";
    }
}
