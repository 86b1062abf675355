/*
 * Builds the default slider and checkbox models for photo effects and borders from a numeric
 * effect ID, and reads a packed color back out of a configured effect. getDefaultKVModel switches
 * on the ID and returns a fresh list of Kveffect.ModelScalar and ModelBoolean entries. It hands
 * borders to createBorderDefaultModelKV and the fix effect to
 * createPerfectClearListDefaultModelKV, which it feeds with default-preset PerfectlyClearSettings.
 * getColor reads either three positional entries or a keyed Color entry, using getKeyValue for the
 * lookup and rgb to pack the components. Every member is static, and the only shared state is
 * constants.
 */
package de.brilaro.cewe.mcfwdyV47;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides default configurations for Kveffect or Border effects
 *
 */
public class KVEffectHelper {
    /**
     * These IDs are the values that getDefaultKVModel switches on and getColor compares against;
     * EFFECT_TINY_PLANET has no case in the switch, so getDefaultKVModel returns null for it.
     */
    public static final int EFFECT_TUNE_PHOTO = 0;
    public static final int EFFECT_FIX = 1;
    public static final int EFFECT_GRAYSCALE = 4;
    public static final int EFFECT_SEPIA = 5;
    public static final int EFFECT_BOOST_UP = 10;
    public static final int EFFECT_WHITE_BALANCE = 13;
    public static final int EFFECT_VIGNETTE = 14;
    public static final int EFFECT_HUE = 15;
    public static final int EFFECT_TINY_PLANET = 16;

    /**
     * All seven border IDs, 51 to 57, fall through to the same border defaults, and getColor reads
     * their color by key rather than by position.
     */
    public static final int BORDER_4_x_9 = 51;
    public static final int BORDER_SOLID = 52;
    public static final int BORDER_BRUSH = 53;
    public static final int BORDER_ALTERNATIVE = 54;
    public static final int BORDER_ROUNDED = 55;
    public static final int BORDER_ARTISTIC = 56;
    public static final int BORDER_TAPE = 57;

    /**
     * KEY_BORDER_COLOR is set on the default border color model and looked up again by getColor,
     * so both sides depend on this one string.
     */
    public static final String KEY_BORDER_COLOR = "Color";
    public static final String KEY_BORDER_ROTATION = "Rotation";
    public static final String KEY_AUTO_CONTRAST = "AutoContrast";

    //Perfectly Clear
    public static final String KEY_PC_PRE_DEFINED = "iPreDefined";
    /**
     * KEY_PC_BASS names the hidden boolean in the fix list and is also the link key on that list's
     * exposure slider.
     */
    public static final String KEY_PC_BASS = "bAss";

    /**
     * Get the color of the Kveffect instance as an RGB int.
     *
     * @param kveffect Instance of {@link Kveffect} to get color from.
     * @return RGB int of the color of {@code kveffect}.
     */
    public static int getColor(Kveffect kveffect) {
        // Boost-up colors are read by position: entries 0, 1 and 2 are red, green and blue, in the
        // order getDefaultKVModel adds them. With the defaults 244, 144 and 127, the result is
        // rgb(244, 144, 127) = 0xFFF4907F.
        if (kveffect.getId() == EFFECT_BOOST_UP) {
            KeyValue redColor = kveffect.getEntries().get(0);
            KeyValue greenColor = kveffect.getEntries().get(1);
            KeyValue blueColor = kveffect.getEntries().get(2);
            // Each stored value is text parsed as a float and then truncated, so "244.0" gives 244
            // and "127.9" gives 127, while non-numeric text throws NumberFormatException.
            return rgb((int) Float.parseFloat(redColor.get(redColor.getKey())),
                    (int) Float.parseFloat(greenColor.get(greenColor.getKey())),
                    (int) Float.parseFloat(blueColor.get(blueColor.getKey())));
        } else if (kveffect.isBorder()) {
            // A border keeps the whole packed color as one number. Any value with alpha 0xFF lies
            // between -16777216 and -1, which a float holds exactly, so the parse and cast give
            // back the same int. getKeyValue throws if there is no Color entry.
            EffectKeyValue color = KVEffectHelper.getKeyValue(kveffect, KVEffectHelper.KEY_BORDER_COLOR);
            return (int) Float.parseFloat(color.get(color.getKey()));
        }
        // Any effect that is neither boost-up nor a border gives -1, the same int that rgb(255,
        // 255, 255) produces.
        return -1;
    }

    /**
     * Linear scan in entry order, so when keys repeat the first match wins. A missing key throws
     * an unchecked RuntimeException instead of returning null, which is why getColor uses the
     * result without a null check.
     */
    public static EffectKeyValue getKeyValue(Kveffect kveffect, String keyName) {
        for (EffectKeyValue keyValue : kveffect.getEntries()) {
            if (keyValue.getKey().equals(keyName)) {
                return keyValue;
            }
        }

        throw new RuntimeException("Doesnt exist a keyvalue for this key:" + keyName);
    }

    /**
     * Get the default model values of a given effect.
     *
     * @param effectId ID of the {@link Kveffect}. Possible IDs are: <ul>
     *                 <li>Border: 51 - 57
     *                 <li>EFFECT_TUNE_PHOTO = 0
     *                 <li>EFFECT_FIX = 1
     *                 <li>EFFECT_GRAYSCALE = 4
     *                 <li>EFFECT_SEPIA = 5
     *                 <li>EFFECT_BOOST_UP = 10
     *                 <li>EFFECT_WHITE_BALANCE = 13
     *                 <li>EFFECT_VIGNETTE = 14
     *                 <li>EFFECT_HUE = 15
     *                 </ul>
     * @return List with elements of type {@link Kveffect.ModelScalar}
     * or {@link Kveffect.ModelBoolean}, or {@code null} for any other ID.
     */

    public static List<Kveffect.AbsDefaultModelKV<?>> getDefaultKVModel(int effectId) {
        // A new list is built on every call, so a caller can change it without affecting later
        // calls.
        List<Kveffect.AbsDefaultModelKV<?>> defaultKVModels = new ArrayList<>();
        // Reused as a cursor: each model is added before the variable is reassigned, so later
        // assignments never change models that are already in the list.
        Kveffect.ModelScalar modelValue = null;
        switch (effectId) {
            // Four sliders: two centered at 0 in the range -1 to 1, the second with its checkbox
            // shown and enabled, then two in the range 0 to 1 whose snap equals their start value.
            case EFFECT_TUNE_PHOTO:
                modelValue = new Kveffect.ModelScalar();
                modelValue.setMin(-1);
                modelValue.setMax(1);
                modelValue.setValue(0f);
                modelValue.setSnap(0f);
                defaultKVModels.add(modelValue);

                modelValue = new Kveffect.ModelScalar();
                modelValue.setMin(-1);
                modelValue.setMax(1);
                modelValue.setValue(0f);
                modelValue.setSnap(0f);
                modelValue.setEnabled(true);
                modelValue.setUseCheckbox(true);
                defaultKVModels.add(modelValue);

                modelValue = new Kveffect.ModelScalar();
                modelValue.setMin(0);
                modelValue.setMax(1);
                modelValue.setValue(0.5f);
                modelValue.setSnap(0.5f);
                defaultKVModels.add(modelValue);

                modelValue = new Kveffect.ModelScalar();
                modelValue.setMin(0);
                modelValue.setMax(1);
                modelValue.setValue(0.75f);
                modelValue.setSnap(0.75f);
                defaultKVModels.add(modelValue);
                break;

            // Only values are set, with no min, max or snap; the three entries are the red, green
            // and blue components that getColor reads back by position.
            case EFFECT_BOOST_UP:
                modelValue = new Kveffect.ModelScalar();
                modelValue.setValue(244f);
                defaultKVModels.add(modelValue);

                modelValue = new Kveffect.ModelScalar();
                modelValue.setValue(144f);
                defaultKVModels.add(modelValue);

                modelValue = new Kveffect.ModelScalar();
                modelValue.setValue(127f);
                defaultKVModels.add(modelValue);
                break;

            case BORDER_4_x_9:
            case BORDER_SOLID:
            case BORDER_BRUSH:
            case BORDER_ALTERNATIVE:
            case BORDER_ROUNDED:
            case BORDER_ARTISTIC:
            case BORDER_TAPE:
                defaultKVModels.addAll(createBorderDefaultModelKV());
                break;
            case EFFECT_SEPIA:
                modelValue = new Kveffect.ModelScalar();
                modelValue.setMin(0);
                modelValue.setMax(1);
                modelValue.setValue(0.31f);
                modelValue.setSnap(0.31f);
                defaultKVModels.add(modelValue);

                modelValue = new Kveffect.ModelScalar();
                modelValue.setMin(0);
                modelValue.setMax(1);
                modelValue.setValue(0.75f);
                modelValue.setSnap(0.75f);
                defaultKVModels.add(modelValue);
                break;

            // The three weights 0.3, 0.59 and 0.11 add up to 1.0 and have no snap point; the
            // boolean that follows is identified by id, not by key.
            case EFFECT_GRAYSCALE:
                modelValue = new Kveffect.ModelScalar();
                modelValue.setMin(0);
                modelValue.setMax(1);
                modelValue.setValue(0.3f);
                defaultKVModels.add(modelValue);

                modelValue = new Kveffect.ModelScalar();
                modelValue.setMin(0);
                modelValue.setMax(1);
                modelValue.setValue(0.59f);
                defaultKVModels.add(modelValue);

                modelValue = new Kveffect.ModelScalar();
                modelValue.setMin(0);
                modelValue.setMax(1);
                modelValue.setValue(0.11f);
                defaultKVModels.add(modelValue);

                Kveffect.ModelBoolean modelBoolean = new Kveffect.ModelBoolean();
                modelBoolean.setValue(true);
                modelBoolean.setId(KEY_AUTO_CONTRAST);
                defaultKVModels.add(modelBoolean);
                break;

            // The single slider starts at 0.3 but snaps to 0.
            case EFFECT_VIGNETTE:
                modelValue = new Kveffect.ModelScalar();
                modelValue.setMin(-1);
                modelValue.setMax(1);
                modelValue.setValue(0.3f);
                modelValue.setSnap(0f);
                defaultKVModels.add(modelValue);
                break;
            case EFFECT_HUE:
                modelValue = new Kveffect.ModelScalar();
                modelValue.setMin(0);
                modelValue.setMax(1);
                modelValue.setValue(0.5f);
                modelValue.setSnap(0.5f);
                // The hue slider hides its numeric values; value and snap are both 0.5, the middle
                // of the range.
                modelValue.setShowValues(false);
                defaultKVModels.add(modelValue);
                break;
            case EFFECT_FIX:
                // The default preset is turned into models by the same public converter that
                // callers can use to pass their own settings.
                PerfectlyClearSettings pcSettings = new PerfectlyClearSettings();
                pcSettings.setPresetDefault();
                defaultKVModels.addAll(createPerfectClearListDefaultModelKV(pcSettings));
                break;
            // Three sliders in the range 0 to 1, none with a snap point.
            case EFFECT_WHITE_BALANCE:
                modelValue = new Kveffect.ModelScalar();
                modelValue.setMin(0);
                modelValue.setMax(1);
                modelValue.setValue(-1.0f);
                defaultKVModels.add(modelValue);

                modelValue = new Kveffect.ModelScalar();
                modelValue.setMin(0);
                modelValue.setMax(1);
                modelValue.setValue(-1.0f);
                defaultKVModels.add(modelValue);

                modelValue = new Kveffect.ModelScalar();
                modelValue.setMin(0);
                modelValue.setMax(1);
                modelValue.setValue(-1.0f);
                defaultKVModels.add(modelValue);
                break;
            default:
                // Unmatched IDs, EFFECT_TINY_PLANET included, return null rather than an empty
                // list, so callers must check for null.
                return null;
        }

        return defaultKVModels;
    }

    /**
     * Order matters: a slider from -1 to 1 at 0.3, a rotation slider identified by id, then a
     * hidden color entry identified by key.
     */
    private static List<Kveffect.AbsDefaultModelKV<?>> createBorderDefaultModelKV() {
        List<Kveffect.AbsDefaultModelKV<?>> borderKVModels = new ArrayList<>();
        Kveffect.ModelScalar modelValue = new Kveffect.ModelScalar();
        modelValue.setMin(-1);
        modelValue.setMax(1);
        modelValue.setValue(0.3f);
        modelValue.setSnap(0.3f);
        borderKVModels.add(modelValue);

        modelValue = new Kveffect.ModelScalar();
        modelValue.setMin(0);
        modelValue.setMax(1);
        modelValue.setValue(0.0f);
        modelValue.setSnap(0.0f);
        modelValue.setId(KVEffectHelper.KEY_BORDER_ROTATION);
        borderKVModels.add(modelValue);

        // opaque black
        modelValue = new Kveffect.ModelScalar();
        // rgb(0, 0, 0) is 0xFF000000, or -16777216 as an int, which getColor parses back
        // unchanged.
        modelValue.setValue(rgb(0, 0, 0));
        // The color model is named by key and not by id, because getKeyValue matches on getKey.
        modelValue.setKey(KVEffectHelper.KEY_BORDER_COLOR);
        modelValue.setVisible(false);
        borderKVModels.add(modelValue);

        return borderKVModels;
    }

    /**
     * The list order is: the hidden bAss boolean, a hidden preset scalar, then exposure, contrast,
     * vibrancy, sharpen and tint sliders, each running from 0 to 1. Each slider takes its value
     * and snap from docValues and its enabled state from the matching boolean, and docValues must
     * not be null.
     */
    public static List<Kveffect.AbsDefaultModelKV<?>> createPerfectClearListDefaultModelKV(PerfectlyClearSettings docValues) {
        List<Kveffect.AbsDefaultModelKV<?>> perfectClearKVModels = new ArrayList<>();
        Kveffect.ModelBoolean modelValueBoolean = new Kveffect.ModelBoolean();
        modelValueBoolean.setValue(docValues.isbASS());
        modelValueBoolean.setKey(KEY_PC_BASS);
        modelValueBoolean.setVisible(false);
        perfectClearKVModels.add(modelValueBoolean);


        Kveffect.ModelScalar modelValue = new Kveffect.ModelScalar();
        // The preset entry is always 1, whatever docValues holds.
        modelValue.setValue(1);
        modelValue.setKey(KEY_PC_PRE_DEFINED);
        modelValue.setVisible(false);
        perfectClearKVModels.add(modelValue);

        //Exposure
        modelValue = new Kveffect.ModelScalar();
        modelValue.setMin(0);
        modelValue.setMax(1);
        modelValue.setValue(docValues.getStrengthValue());
        modelValue.setSnap(docValues.getStrengthValue());
        modelValue.setEnabled(docValues.isbExposure());
        // Exposure is the only slider linked to the bAss key.
        modelValue.setKeyLinked(KEY_PC_BASS);
        perfectClearKVModels.add(modelValue);

        //Contrast
        modelValue = new Kveffect.ModelScalar();
        modelValue.setMin(0);
        modelValue.setMax(1);
        modelValue.setValue(docValues.getContrastValue());
        modelValue.setSnap(docValues.getContrastValue());
        modelValue.setEnabled(docValues.isbContrast());
        perfectClearKVModels.add(modelValue);

        //Vibrancy
        modelValue = new Kveffect.ModelScalar();
        modelValue.setMin(0);
        modelValue.setMax(1);
        modelValue.setValue(docValues.getVibrancyValue());
        modelValue.setSnap(docValues.getVibrancyValue());
        modelValue.setEnabled(docValues.isbVibrancy());
        perfectClearKVModels.add(modelValue);

        //Sharpen
        modelValue = new Kveffect.ModelScalar();
        modelValue.setMin(0);
        modelValue.setMax(1);
        modelValue.setValue(docValues.getSharpenValue());
        modelValue.setSnap(docValues.getSharpenValue());
        modelValue.setEnabled(docValues.isbSharpen());
        perfectClearKVModels.add(modelValue);

        //Tint
        modelValue = new Kveffect.ModelScalar();
        modelValue.setMin(0);
        modelValue.setMax(1);
        modelValue.setValue(docValues.getTintScaleValue());
        modelValue.setSnap(docValues.getTintScaleValue());
        modelValue.setEnabled(docValues.isbTint());
        perfectClearKVModels.add(modelValue);

        return perfectClearKVModels;
    }

    /**
     * Get the RGB color representation.
     *
     * @param r the red component.
     * @param g the green component.
     * @param b the blue component.
     * @return the RGB representation.
     */
    public static int rgb(int r, int g, int b) {
        // Shift binds tighter than OR, and alpha is always forced to 0xFF. Each component must be
        // between 0 and 255, because the components are not masked: g = 256 would set bit 16 and
        // spill into red. rgb(255, 255, 255) gives 0xFFFFFFFF, which is -1.
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

}
