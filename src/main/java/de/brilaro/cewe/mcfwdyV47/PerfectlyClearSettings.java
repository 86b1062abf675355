/*
 * Holds the switches and strengths of the automatic photo correction. A new instance has every
 * switch false and every strength 0. setPresetDefault is the only method here that writes them: it
 * turns all six switches on and sets all five strengths to 0.5, and the getters read these values
 * back.
 */
package de.brilaro.cewe.mcfwdyV47;

/**
 * The settings of the automatic photo correction: which corrections are on and how strong they
 * are (0..1).
 */
public class PerfectlyClearSettings
{
   /**
    * The middle of the 0..1 strength range, used by the preset for all five strengths.
    */
   private static final float DEFAULT_STRENGTH = 0.5f;

   private boolean bASS;
   private boolean bExposure;
   private boolean bContrast;
   private boolean bVibrancy;
   private boolean bSharpen;
   private boolean bTint;
   private float strengthValue;
   private float contrastValue;
   private float vibrancyValue;
   private float sharpenValue;
   private float tintScaleValue;

   /**
    * The preset: automatic correction with every correction on at medium strength.
    */
   public void setPresetDefault()
   {
      bASS = true;
      bExposure = true;
      bContrast = true;
      bVibrancy = true;
      bSharpen = true;
      bTint = true;
      strengthValue = DEFAULT_STRENGTH;
      contrastValue = DEFAULT_STRENGTH;
      vibrancyValue = DEFAULT_STRENGTH;
      sharpenValue = DEFAULT_STRENGTH;
      tintScaleValue = DEFAULT_STRENGTH;
   }

   /**
    * Stays false on a new instance until setPresetDefault sets it to true.
    */
   public boolean isbASS()
   {
      return bASS;
   }

   public boolean isbExposure()
   {
      return bExposure;
   }

   public boolean isbContrast()
   {
      return bContrast;
   }

   public boolean isbVibrancy()
   {
      return bVibrancy;
   }

   public boolean isbSharpen()
   {
      return bSharpen;
   }

   public boolean isbTint()
   {
      return bTint;
   }

   public float getStrengthValue()
   {
      return strengthValue;
   }

   public float getContrastValue()
   {
      return contrastValue;
   }

   public float getVibrancyValue()
   {
      return vibrancyValue;
   }

   public float getSharpenValue()
   {
      return sharpenValue;
   }

   public float getTintScaleValue()
   {
      return tintScaleValue;
   }
}
