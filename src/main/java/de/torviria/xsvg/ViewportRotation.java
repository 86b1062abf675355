package de.torviria.xsvg;

/**
 * Possible rotations of the {@code &lt;ViewPort&gt;}.
 * They have an angle assigned in degrees.
 */

public enum ViewportRotation {
    NORMAL(0),
    CLOCKWISE(90),
    HALF(180),
    COUNTERCLOCKWISE(270);

    /**
     * Used to wrap the ordinal in next and previous.
     */
    private static int rotationCount = ViewportRotation.values().length;

    /**
     * Get a {@link ViewportRotation} from an angle
     *
     * @param angle
     *            the angle in degrees
     * @return the corresponding {@link ViewportRotation}, or null if angle is no multiple of {@code 90°}
     */
    public static ViewportRotation getViewportRotationFromAngle(int angle) {
        if (angle < 0) {
            // Shifts a negative angle into 0..360, e.g. -90 becomes 270 and -450 becomes 270.
            // Exactly -360 becomes 360, which the next step reduces to 0.
            angle -= (angle / 360 - 1) * 360;
        }
        if (angle >= 360) {
            angle = angle % 360;
        }
        ViewportRotation[] standardServerGeoRotationValues = ViewportRotation.values();
        for (ViewportRotation standardServerGeoRotation : standardServerGeoRotationValues) {
            if (standardServerGeoRotation.angle == angle) {
                return standardServerGeoRotation;
            }
        }
        // Only multiples of 90 match a constant.
        return null;
    }

    /**
     * Get a {@link ViewportRotation} from an angle.
     * Angle does not need to be a multiple of 90°.
     * The nearest rotation is chosen.
     * @param angle
     *        the angle in degrees
     * @return the corresponding {@link ViewportRotation} nearest to the given angle
     */
    public static ViewportRotation getNearestViewportRotationFromAngle(double angle) {
        // Rounds to the nearest quarter turn. The +4 keeps the floor argument positive for any
        // remainder, e.g. 46 gives 5.01, floor 5, mod 4 = 1, which is 90. The input -100 gives
        // 3.39, floor 3, which is 270.
        return getViewportRotationFromAngle(((int) Math.floor((angle % 360) / 90d + 4.5)) % 4 * 90);
    }

    /**
     * Get a {@link ViewportRotation} from a string.
     * The string must be convertible to int.
     * The angle is then used to determine the rotation.
     * @param rotation
     *            the rotation angle as a string
     * @return the corresponding {@link ViewportRotation} or NULL if cannot determine the rotation
     */
    public static ViewportRotation getViewportRotationFromString(String rotation) {
        try {
            int angle = Integer.parseInt(rotation);
            return getViewportRotationFromAngle(angle);
        } catch (NumberFormatException e) {
            // Non-numeric text and null both end here, because parseInt throws
            // NumberFormatException for null.
            return null;
        }
    }


    private int angle;

    /**
     * Internal constructor.
     * @param angle
     *            The corresponding angle in degrees.
     */

    ViewportRotation(int angle) {
        this.angle = angle;
    }

    /**
     * Get the angle in degrees.
     * @return the corresponding angle in degrees.
     */

    public int getAngle() {
        return angle;
    }

    /**
     * Generates the next value for the current instance.
     * The value increases clockwise by 90 degree.
     * @return
     *          The {@link ViewportRotation} with 90 degree clockwise difference
     */

    public ViewportRotation next() {
        ViewportRotation[] standardServerGeoRotationValues = ViewportRotation.values();
        // Relies on constants being declared in 90-degree steps; COUNTERCLOCKWISE wraps to NORMAL.
        return standardServerGeoRotationValues[(ordinal() + 1) % rotationCount];
    }

    /**
     * Generates the previous value for the current instance.
     * The value decreases counter-clockwise by 90 degree.
     * @return
     *          The {@link ViewportRotation} with 90 degree counter-clockwise difference
     */

    public ViewportRotation previous() {
        ViewportRotation[] standardServerGeoRotationValues = ViewportRotation.values();
        // Adding rotationCount keeps the index non-negative, e.g. NORMAL gives (0+4-1)%4 = 3,
        // which is COUNTERCLOCKWISE.
        return standardServerGeoRotationValues[(ordinal() + rotationCount - 1) % rotationCount];
    }

    /**
     * Determine if the width and height has to be switched for this rotation
     *
     * @return
     *          True if width and height of the view port has to be switched
     */
    public boolean isDimensionSwapping() {
        return this == CLOCKWISE || this == COUNTERCLOCKWISE;
    }

    /**
     * Returns reversed rotation for this rotation.
     * CLOCKWISE becomes COUNTERCLOCKWISE and vice versa.
     * @return
     *          The reversed rotation
     */

    public ViewportRotation getReverse() {
        switch (this) {
            case CLOCKWISE:
                return COUNTERCLOCKWISE;
            case COUNTERCLOCKWISE:
                return CLOCKWISE;
            default:
                return this;
        }
    }

    /**
     * Returns a new rotation with angle of this rotation plus the other rotation.
     * @param rotation
     *          The rotation which should be added
     * @return
     *          The new rotation
     */

    public ViewportRotation add(ViewportRotation rotation) {
        // Sums up to 540 are normalized, e.g. 270+180=450 gives 90. Both angles are multiples of
        // 90, so the result is never null.
        return getViewportRotationFromAngle(angle + rotation.angle);
    }

    /**
     * Returns a new rotation with angle of this rotation minus the other rotation.
     * @param rotation
     *          The rotation which should be subtracted
     * @return
     *          The new rotation
     */

    public ViewportRotation subtract(ViewportRotation rotation) {
        // A negative difference is normalized, e.g. 90-270=-180 gives 180.
        return getViewportRotationFromAngle(angle - rotation.angle);
    }
}
