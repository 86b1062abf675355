package com.brilaro.wdg;

/**
 * Contains all information which makes a font description complete, except the font name.
 */
public class FontStyle {
    /**
     * Default font style constant used to create a default font style
     */
    public static final FontStyle DEFAULT = new FontStyle(Weight.NORMAL_WEIGHT, Width.NORMAL_WIDTH, Slant.UPRIGHT_SLANT);

    /**
     * The visual weight of the glyph outlines, just like stroke widths.
     */
    public static enum Weight {
        /**
         * The weight is thin (100)
         */
        THIN_WEIGHT(100),

        /**
         * The weight is extra light (200)
         */
        EXTRALIGHT_WEIGHT(200),

        /**
         * The weight is light (300)
         */
        LIGHT_WEIGHT(300),

        /**
         * The weight is normal (400)
         */
        NORMAL_WEIGHT(400),

        /**
         * The weight is medium (500)
         */
        MEDIUM_WEIGHT(500),

        /**
         * The weight is semi bold (600)
         */
        SEMIBOLD_WEIGHT(600),

        /**
         * The weight is bold (700)
         */
        BOLD_WEIGHT(700),

        /**
         * The weight is extra bold (800)
         */
        EXTRABOLD_WEIGHT(800),

        /**
         * The weight is black bold (900)
         */
        BLACK_WEIGHT(900);


        /**
         * values() returns a new array on every call, so it is cached once.
         */
        private static final Weight TMP[] = values();

        private final int mWeight;

        Weight(int weight) {
            mWeight = weight;

        }

        public int getValue() {
            return mWeight;
        }

        /**
         * Returns the weight nearest to the given value
         */
        public static Weight getByValue(int value) {
            // Never returns null, since the array is not empty. Ties keep the earlier, lighter
            // weight because the comparison is strict: 450 gives NORMAL_WEIGHT, 550 gives
            // MEDIUM_WEIGHT, 1000 gives BLACK_WEIGHT.
            Weight nearest = null;
            for (Weight w : TMP) {
                if (nearest == null) {
                    nearest = w;
                } else if (Math.abs(nearest.mWeight - value) > Math.abs(w.mWeight - value)) {
                    nearest = w;
                }

            }
            return nearest;
        }

        /**
         * Accepts keywords or a number. A null or unparsable string such as "abc" yields
         * defaultWeight, and "bolder" always maps to EXTRABOLD_WEIGHT regardless of any base
         * weight.
         */
        public static Weight getByValue(String v, Weight defaultWeight) {
            if (v == null) {
                return defaultWeight;
            }

            if (v.equalsIgnoreCase("normal")) {
                return NORMAL_WEIGHT;
            } else if (v.equalsIgnoreCase("bold")) {
                return BOLD_WEIGHT;
            } else if (v.equalsIgnoreCase("bolder")) {
                return EXTRABOLD_WEIGHT;
            } else if (v.equalsIgnoreCase("lighter")) {
                return EXTRALIGHT_WEIGHT;
            } else {
                try {
                    // Any integer is snapped to the nearest weight, e.g. "450" gives
                    // NORMAL_WEIGHT.
                    Weight w = getByValue(Integer.parseInt(v));
                    if (w == null) {
                        return defaultWeight;
                    }
                    return w;
                } catch (NumberFormatException e) {
                    return defaultWeight;
                }
            }
        }
    }

    /**
     * The width of the glyph outlines, relative to the aspect of the font.
     */
    public static enum Width {
        /**
         * The width is ultra condensed (1)
         */
        ULTRACONDENSED_WIDTH(1),

        /**
         * The width is extra condensed (2)
         */
        EXTRACONDENSED_WIDTH(2),

        /**
         * The width is condensed (3)
         */
        CONDENSED_WIDTH(3),

        /**
         * The width is semi condensed (4)
         */
        SEMICONDENSED_WIDTH(4),

        /**
         * The width is normal (5)<br>
         * If the width is a relative modifier, normal serves as 100%.
         */
        NORMAL_WIDTH(5),

        /**
         * The width is semi expanded (6)
         */
        SEMIEXPANDED_WIDTH(6),

        /**
         * The width is expanded  (7)
         */
        EXPANDED_WIDTH(7),

        /**
         * The width is extra expanded (8)
         */
        EXTRAEXPANDED_WIDTH(8),

        /**
         * The width is ultra expanded (9)
         */
        ULTRAEXPANDED_WIDTH(9);

        private static final Width TMP[] = values();

        private final int mWidth;

        Width(int width) {
            mWidth = width;

        }

        public int getValue() {
            return mWidth;
        }

        /**
         * Exact match only; values outside 1..9 return null.
         */
        public static Width getByValue(int value) {
            for (Width w : TMP) {
                if (w.mWidth == value) {
                    return w;
                }
            }
            return null;
        }
    }

    /**
     * The slant of the font.
     */
    public static enum Slant {
        /**
         * Upright 0
         */
        UPRIGHT_SLANT(0),
        /**
         * Italic, but it needn't be different to normal.
         */
        ITALIC_SLANT(1);

        private static final Slant TMP[] = values();
        private final int mSlant;

        Slant(int slant) {
            mSlant = slant;
        }

        public int getValue() {
            return mSlant;
        }

        /**
         * Exact match only; anything but 0 or 1 returns null.
         */
        public static Slant getByValue(int value) {
            for (Slant s : TMP) {
                if (s.mSlant == value) {
                    return s;
                }
            }
            return null;
        }
    }

    private final Weight mWeight;
    private final Width mWidth;
    private final Slant mSlant;

    /**
     * Arguments are not checked, so fields may be null. hashCode copes with that, and equals
     * compares enum constants by identity.
     */
    @SuppressWarnings("SameParameterValue")
    public FontStyle(Weight weight, Width width, Slant slant) {
        mWeight = weight;
        mWidth = width;
        mSlant = slant;
    }

    public Weight getWeight() {
        return mWeight;
    }

    public Width getWidth() {
        return mWidth;
    }

    public Slant getSlant() {
        return mSlant;
    }

    public boolean isItalic() {
        return mSlant == Slant.ITALIC_SLANT;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes keeps a subclass instance from ever equaling a FontStyle.
        if (o == null || getClass() != o.getClass()) return false;

        FontStyle fontStyle = (FontStyle) o;

        if (mSlant != fontStyle.mSlant) return false;
        if (mWeight != fontStyle.mWeight) return false;
        if (mWidth != fontStyle.mWidth) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mWeight != null ? mWeight.hashCode() : 0;
        result = 31 * result + (mWidth != null ? mWidth.hashCode() : 0);
        result = 31 * result + (mSlant != null ? mSlant.hashCode() : 0);
        return result;
    }
}
