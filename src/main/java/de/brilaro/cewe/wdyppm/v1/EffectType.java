package de.brilaro.cewe.wdyppm.v1;

import java.util.Locale;

/**
 * The image effects and borders that an image area can have. An effect is named by its name in
 * any case (the filter ids are the lowercase names).
 */
public enum EffectType
{
   Grayscale, WeightedGrayscale, Sepia, SepiaNew, SepiaACV, Vignette, VignetteNew, WhiteBalance, Hue, BoostUp,
   PerfectlyClearDefault, PerfectlyClearFixDark, PerfectlyClearFixTint, TuneImage,
   FilmStrip, Border4x9, BorderSolid, BorderAlternative, BorderArtistic, BorderRounded, BorderBrush, BorderTape;

   /**
    * @throws IllegalArgumentException for an unknown name
    */
   public static EffectType fromString(String name)
   {
      if (name != null)
      {
         for (EffectType t : values())
         {
            if (t.name().equalsIgnoreCase(name.trim()))
            {
               return t;
            }
         }
      }
      throw new IllegalArgumentException("unknown effect " + name);
   }

   /**
    * True when the filter id names the effect.
    */
   public static boolean isSameEffect(EffectType type, String filterId)
   {
      return filterId != null && type.name().toLowerCase(Locale.ROOT).equals(filterId.trim().toLowerCase(Locale.ROOT));
   }
}
