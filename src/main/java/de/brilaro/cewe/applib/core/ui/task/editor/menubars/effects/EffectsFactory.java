/*
 * Translates effect types into the string ids used to look up image filters, and into localized
 * titles for display. effectType2Id feeds createEffectProperties, which fetches the filter
 * registered under that id and returns the modifiable settings of its first template. getStrEffect
 * starts from a stored effect name instead of an enum value and also covers the border types,
 * which have no filter id here.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.res.Resources;

import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.ImageFilterFactory;
import com.brilaro.wdg.filter.Template;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.wdyppm.v1.EffectType;

public class EffectsFactory {

    /**
     * Covers only the fourteen filter effects. Any other constant, such as FilmStrip or the Border
     * types, leaves the switch and reaches the RuntimeException. A null argument fails already at
     * the switch with a NullPointerException.
     */
    public static String effectType2Id(EffectType effectType) {
        switch (effectType) {
            case Grayscale:
                return "grayscale";
            case WeightedGrayscale:
                return "weightedgrayscale";
            case Sepia:
                return "sepia";
            case SepiaNew:
                return "sepianew";
            case Vignette:
                return "vignette";
            case WhiteBalance:
                return "whitebalance";
            case Hue:
                return "hue";
            case BoostUp:
                return "boostup";
            case PerfectlyClearDefault:
                return "perfectlycleardefault";
            case PerfectlyClearFixDark:
                return "perfectlyclearfixdark";
            case PerfectlyClearFixTint:
                return "perfectlyclearfixtint";
            case VignetteNew:
                return "vignettenew";
            case TuneImage:
                return "tuneimage";
            case SepiaACV:
                return "sepiaacv";
        }
        // Reached by every effect type without an id above. The exception message carries the enum
        // name, so the failing type shows in the log.
        throw new RuntimeException("Failed to create Properties to effect: "+effectType.name());
    }

    /**
     * Throws whenever effectType2Id does, for example for border types. The filter must have at
     * least one template, because get(0) is used without a check. Only that first template's
     * settings are returned, so any later templates are ignored here.
     */
    public static FilterSettings createEffectProperties(EffectType effect){
        final String idStringEffect = effectType2Id(effect);
        Template template = ImageFilterFactory.getFilter(idStringEffect).getTemplates().get(0);
        return template.modifiableSettings();
    }

    /**
     * Several variants share one label: WeightedGrayscale shows the grayscale text, SepiaNew and
     * SepiaACV show sepia, VignetteNew shows vignette, and all three PerfectlyClear types show the
     * same "fix" text. The method never throws for an unknown name. It returns a fallback text
     * instead.
     */
    public static String getStrEffect(final Resources res, String sEffect) {
        try {
            switch (EffectType.fromString(sEffect)) {
                case Grayscale:
                    return res.getString(R.string.pb_effect_grayscale);
                case WeightedGrayscale:
                    return res.getString(R.string.pb_effect_grayscale);
                case Sepia:
                    return res.getString(R.string.pb_effect_sepia);
                case SepiaNew:
                    return res.getString(R.string.pb_effect_sepia);
                case Vignette:
                    return res.getString(R.string.pb_effect_vignette);
                case WhiteBalance:
                    return res.getString(R.string.pb_effect_white_balance);
                case Hue:
                    return res.getString(R.string.pb_effect_hue);
                case BoostUp:
                    return res.getString(R.string.pb_effect_boostup);
                case PerfectlyClearDefault:
                    return res.getString(R.string.pb_effect_fix);
                case PerfectlyClearFixDark:
                    return res.getString(R.string.pb_effect_fix);
                case PerfectlyClearFixTint:
                    return res.getString(R.string.pb_effect_fix);
                case VignetteNew:
                    return res.getString(R.string.pb_effect_vignette);
                case TuneImage:
                    return res.getString(R.string.pb_effect_tune_image);
                case SepiaACV:
                    return res.getString(R.string.pb_effect_sepia);
                    /* Border */
                case FilmStrip:
                    return res.getString(R.string.pb_effect_filmstrip);
                case Border4x9:
                    return res.getString(R.string.pb_border_4_x_9);
                case BorderSolid:
                    return res.getString(R.string.pb_border_black);
                case BorderAlternative:
                    return res.getString(R.string.pb_border_alternative);
                case BorderArtistic:
                    return res.getString(R.string.pb_border_artistic);
                case BorderRounded:
                    return res.getString(R.string.pb_border_rounded_black);
                case BorderBrush:
                    return res.getString(R.string.pb_border_brush);
                case BorderTape:
                    return res.getString(R.string.pb_border_tape);
            }
        } catch (IllegalArgumentException e) {
            // Taken when fromString rejects the name with IllegalArgumentException. The raw name
            // is echoed so the bad value stays visible in the UI.
            return "Failed to get title to: " + sEffect;
        }
        // Reached for an enum constant that parsed fine but has no case above.
        return "Title to this effect not defined";
    }
}
