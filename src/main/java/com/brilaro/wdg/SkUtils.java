package com.brilaro.wdg;

/**
 * Extrahiert Tabelle und Methoden, um PM Bitmaps zu unpremultiplicieren
 */
final class SkUtils {
    /**
     * Callers pass the alpha already masked to 8 bits by SkGetPackedA32. The value is used
     * directly as a table index, with no range check.
     */
    public static final int SkUnPreMultiply__GetScale(int a) {
        return SkUnPreMultiply__gTable[a];
    }

    /**
     * return unpremultiplied pm (aka pm^-1)
     */
    public static final int SkUnPreMultiply__PMColorToColor(int c) {
        // The packed input keeps alpha in the low byte (SK_A32_SHIFT is 0), with red, green and
        // blue in the bytes above it.
        final int a = SkGetPackedA32(c);
        final int scale = SkUnPreMultiply__GetScale(a);
        // The result uses the other layout: SkColorSetARGB puts alpha in the top byte, so input
        // and output ints are not interchangeable. Alpha itself passes through unscaled.
        return SkColorSetARGB(a, ApplyScale(scale, SkGetPackedR32(c)), ApplyScale(scale, SkGetPackedG32(c)),
                ApplyScale(scale, SkGetPackedB32(c)));
    }

    /**
     * Fixed-point multiply with 24 fraction bits; adding 1 << 23 rounds to nearest before the
     * shift. With scale 1 << 24, component 200 gives (200 * 2^24 + 2^23) >> 24 = 200.
     */
    public static final int ApplyScale(int scale, int component) {
        return ((component * scale + (1 << 23)) >> 24) & 0xFF;
    }

    // scale factors indexed by alpha, used to undo the premultiplication
    private static final int[] SkUnPreMultiply__gTable = new int[] { 0, -16777216, 2139095040, 1426063360, 1069547520,
            855638016, 713031680, 611170011, 534773760, 475354453, 427819008, 388926371, 356515840, 329091545, 305585006,
            285212672, 267386880, 251658240, 237677227, 225167899, 213909504, 203723337, 194463185, 186008264,
            178257920, 171127603, 164545772, 158451484, 152792503, 147523796, 142606336, 138006132, 133693440,
            129642124, 125829120, 122234002, 118838613, 115626759, 112583949, 109697182, 106954752, 104346100,
            101861669, 99492793, 97231593, 95070891, 93004132, 91025321, 89128960, 87310002, 85563802, 83886080,
            82272886, 80720568, 79225742, 77785274, 76396251, 75055966, 73761898, 72511696, 71303168, 70134264,
            69003066, 67907779, 66846720, 65818309, 64821062, 63853583, 62914560, 62002755, 61117001, 60256198,
            59419307, 58605344, 57813379, 57042534, 56291975, 55560910, 54848591, 54154305, 53477376, 52817161,
            52173050, 51544459, 50930834, 50331648, 49746396, 49174599, 48615796, 48069551, 47535445, 47013078,
            46502066, 46002044, 45512660, 45033580, 44564480, 44105052, 43655001, 43214041, 42781901, 42358318,
            41943040, 41535826, 41136443, 40744667, 40360284, 39983085, 39612871, 39249450, 38892637, 38542253,
            38198126, 37860089, 37527983, 37201653, 36880949, 36565727, 36255848, 35951177, 35651584, 35356943,
            35067132, 34782033, 34501533, 34225521, 33953890, 33686536, 33423360, 33164264, 32909154, 32657940,
            32410531, 32166843, 31926792, 31690297, 31457280, 31227665, 31001377, 30778346, 30558501, 30341774,
            30128099, 29917413, 29709653, 29504759, 29302672, 29103334, 28906690, 28712685, 28521267, 28332385,
            28145987, 27962027, 27780455, 27601226, 27424295, 27249618, 27077152, 26906856, 26738688, 26572609,
            26408581, 26246565, 26086525, 25928425, 25772229, 25617905, 25465417, 25314734, 25165824, 25018655,
            24873198, 24729422, 24587299, 24446800, 24307898, 24170565, 24034776, 23900503, 23767723, 23636409,
            23506539, 23378088, 23251033, 23125352, 23001022, 22878022, 22756330, 22635926, 22516790, 22398901,
            22282240, 22166788, 22052526, 21939436, 21827500, 21716701, 21607021, 21498443, 21390950, 21284528,
            21179159, 21074828, 20971520, 20869220, 20767913, 20667585, 20568222, 20469809, 20372334, 20275782,
            20180142, 20085399, 19991542, 19898559, 19806436, 19715162, 19624725, 19535115, 19446319, 19358326,
            19271126, 19184709, 19099063, 19014178, 18930045, 18846652, 18763992, 18682053, 18600826, 18520303,
            18440474, 18361331, 18282864, 18205064, 18127924, 18051435, 17975589, 17900377, 17825792, 17751826,
            17678471, 17605720, 17533566, 17462000, 17391017, 17320608, 17250766, 17181486, 17112760, 17044582,
            16976945, 16909842, 16843268, 16777216
    };

    /**
     * Shift count to get the A32 color component.
     * <p/>
     */
    public static final int SK_A32_SHIFT = 0;
    /**
     * Shift count to get the B32 color component.
     * <p/>
     */
    public static final int SK_B32_SHIFT = 8;
    /**
     * Shift count to get the G32 color component.
     * <p/>
     */
    public static final int SK_G32_SHIFT = SK_B32_SHIFT + 8;
    /**
     * Shift count to get the R32 color component.
     * <p/>
     */
    public static final int SK_R32_SHIFT = SK_G32_SHIFT + 8;

    /**
     * Similar to SkColorSetARGB, but this expects bytes in this order: r,g,b,a
     * <p/>
     */
    public static final int SkPackARGB32(int a, int r, int g, int b) {
        // Components are shifted without masking, so each must already be 0..255 or it spills into
        // its neighbours. The layout is R, G, B from the top byte down, with alpha in the low
        // byte.
        return (a << SK_A32_SHIFT) | (r << SK_R32_SHIFT) | (g << SK_G32_SHIFT) | (b << SK_B32_SHIFT);
    }

    /**
     * create a 32bit value used to represent the specified argb value. The values are transformed to internal values (sotred
     * in 32bit unsigned int).
     *
     * @param  a 8-bit a component
     * @param  r 8-bit r component
     * @param  g 8-bit g component
     * @param  b 8-bit b component
     * @return   computed 32-bit arg-packed color value
     */
    public static final int SkColorSetARGB(int a, int r, int g, int b) {
        // Same rule here: inputs must be 0..255 because nothing is masked. Example: (255, 16, 32,
        // 48) packs to 0xFF102030.
        return (a << 24) | (r << 16) | (g << 8) | (b << 0);
    }

    /**
     * Return the alpha component of a 32bit packed color value.
     * <p/>
     *
     * @param  c 32-bit arg-packed color value
     * @return   8-bit a component
     */
    public static final int SkGetPackedA32(int c) {
        return (c >> SK_A32_SHIFT) & 0xFF;
    }

    /**
     * Return the red component of a 32bit packed color value.
     * <p/>
     *
     * @param  c 32-bit arg-packed color value
     * @return   8-bit r component
     */
    public static final int SkGetPackedR32(int c) {
        // The mask drops the sign bits that the arithmetic shift copies in when red is 128 or
        // more.
        return (c >> SK_R32_SHIFT) & 0xFF;
    }

    /**
     * Return the green component of a 32bit packed color value.
     * <p/>
     *
     * @param  c 32-bit arg-packed color value
     * @return   8-bit g component
     */
    public static final int SkGetPackedG32(int c) {
        return (c >> SK_G32_SHIFT) & 0xFF;
    }

    /**
     * Return the blue component of a 32bit packed color value.
     * <p/>
     *
     * @param  c 32-bit arg-packed color value
     * @return   8-bit b component
     */
    public static final int SkGetPackedB32(int c) {
        return (c >> SK_B32_SHIFT) & 0xFF;
    }

    /**
     * Multiplies the value by alpha and divides the product by 256.
     */
    public static final int SkAlphaMul(int value, int alpha) {
        // Dividing by 256 instead of 255 loses a little. Value 200 with alpha 255 gives 51000 >> 8
        // = 199, not 200.
        return (value * alpha) >> 8;
    }
}
