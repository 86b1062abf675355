/*
 * Carries the settings of a single-colour border stroke: a position, three colour channels and a
 * width. Any of these may be absent. The accessors turn a null field into an empty Optional, so
 * readers handle a missing setting rather than checking for null.
 */
package de.brilaro.cewe.wdyppm.v1.border;

import std.Optional;

/**
 * A border stroked in one colour; its settings give position, colour channels (0..1) and width.
 */
public class BorderColorStroke
{
   /** Where the stroke lies relative to the area edge. */
   public enum Position
   {
      /**
       * Each constant carries an explicit int, so code that needs a number can use value instead
       * of the ordinal.
       */
      INSIDE(0), CENTERED(1), OUTSIDE(2);

      public final int value;

      Position(int value)
      {
         this.value = value;
      }
   }

   public static class BorderSettingsColorStroke extends BorderSettings
   {
      private Position mPosition;
      private Double mColorRed;
      private Double mColorGreen;
      private Double mColorBlue;
      private Double mWidth;

      /**
       * Any argument may be null, which marks that setting as not given.
       */
      public BorderSettingsColorStroke(Position position, Double colorRed, Double colorGreen, Double colorBlue, Double width)
      {
         mPosition = position;
         mColorRed = colorRed;
         mColorGreen = colorGreen;
         mColorBlue = colorBlue;
         mWidth = width;
      }

      public Optional<Position> position()
      {
         return mPosition == null ? Optional.<Position>none() : Optional.some(mPosition);
      }

      public Optional<Double> colorRed()
      {
         return mColorRed == null ? Optional.<Double>none() : Optional.some(mColorRed);
      }

      public Optional<Double> colorGreen()
      {
         return mColorGreen == null ? Optional.<Double>none() : Optional.some(mColorGreen);
      }

      public Optional<Double> colorBlue()
      {
         return mColorBlue == null ? Optional.<Double>none() : Optional.some(mColorBlue);
      }

      public Optional<Double> width()
      {
         return mWidth == null ? Optional.<Double>none() : Optional.some(mWidth);
      }
   }
}
