/*
 * Packs and splits ARGB ints with shifts and masks, turns "#RRGGBB" or "#AARRGGBB" text into such
 * an int, and converts the RGB part to HSV and back. colorToHSV and HSVToColor use the channel
 * helpers and argb, so alpha is handled apart from the HSV values; no state is shared.
 */
package com.brilaro.wdg;

/**
 * Helpers for colors packed as ARGB ints, 8 bits per channel.
 */
public final class Color {
    private Color() {
    }

    public static int alpha(int color) {
        // The unsigned shift keeps alpha in 0..255 when the top bit is set: 0xFF000000 gives 255,
        // not -1.
        return color >>> 24;
    }

    public static int red(int color) {
        return (color >> 16) & 0xFF;
    }

    public static int green(int color) {
        return (color >> 8) & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    public static int argb(int alpha, int red, int green, int blue) {
        // Channels are not masked, so a value above 255 spills into the channel to its left.
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Parses "#RRGGBB" or "#AARRGGBB".
     *
     * @throws IllegalArgumentException for other text
     */
    public static int parseColor(String text) {
        if (text != null && text.startsWith("#") && (text.length() == 7 || text.length() == 9)) {
            try {
                // Parsed as a long because "#FFFFFFFF" is out of int range; the cast below keeps
                // the low 32 bits.
                long v = Long.parseLong(text.substring(1), 16);
                // Without alpha digits the color is opaque: "#102030" gives 0xFF102030.
                return text.length() == 7 ? (int) (v | 0xFF000000L) : (int) v;
            } catch (NumberFormatException e) {
                // reported below
            }
        }
        throw new IllegalArgumentException("unknown color " + text);
    }

    /**
     * Converts the RGB part to hue (0..360), saturation and value (0..1).
     */
    public static void colorToHSV(int color, float[] hsv) {
        float r = red(color) / 255f, g = green(color) / 255f, b = blue(color) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        float d = max - min;
        float h;
        if (d == 0) {
            h = 0;
        } else if (max == r) {
            // Java's % keeps the sign, so this is negative when blue exceeds green: r=1, g=0,
            // b=0.5 gives -30, made 330 below.
            h = 60 * (((g - b) / d) % 6);
        } else if (max == g) {
            h = 60 * ((b - r) / d + 2);
        } else {
            h = 60 * ((r - g) / d + 4);
        }
        if (h < 0) {
            h += 360;
        }
        hsv[0] = h;
        hsv[1] = max == 0 ? 0 : d / max;
        hsv[2] = max;
    }

    public static int HSVToColor(int alpha, float[] hsv) {
        // Wraps any hue into 0..360, e.g. -30 becomes 330, and clamps saturation and value to
        // 0..1.
        float h = ((hsv[0] % 360) + 360) % 360, s = clamp(hsv[1]), v = clamp(hsv[2]);
        float c = v * s;
        float x = c * (1 - Math.abs((h / 60) % 2 - 1));
        float m = v - c;
        float r, g, b;
        // Picks one of six 60-degree sectors; since h is below 360, default is sector 5.
        switch ((int) (h / 60)) {
            case 0: r = c; g = x; b = 0; break;
            case 1: r = x; g = c; b = 0; break;
            case 2: r = 0; g = c; b = x; break;
            case 3: r = 0; g = x; b = c; break;
            case 4: r = x; g = 0; b = c; break;
            default: r = c; g = 0; b = x; break;
        }
        return argb(alpha, Math.round((r + m) * 255), Math.round((g + m) * 255), Math.round((b + m) * 255));
    }

    private static float clamp(float v) {
        return Math.max(0, Math.min(1, v));
    }
}
