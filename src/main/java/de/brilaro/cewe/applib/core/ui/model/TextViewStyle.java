/*
 * Holds optional styling values for a TextView and copies them onto a view in apply. Each field
 * may be null, meaning "leave this property of the view unchanged", so a style built with the
 * no-argument constructor changes nothing until setters fill it in.
 */
package de.brilaro.cewe.applib.core.ui.model;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Represents a few useful parts of a TextView style
 */
public class TextViewStyle {

   /**
    * All five fields are nullable; apply checks each one separately, so any subset can be set.
    */
   private Typeface typeface;
   private Rect paddings;
   private Integer drawableResourceBackground;
   private Integer textColor;
   private Float textSize;

   public TextViewStyle(Integer drawableResourceBackground, Integer textColor, Float textSize, Typeface typeface,
                        Rect paddings) {
      this.typeface = typeface;
      this.paddings = paddings;
      this.textColor = textColor;
      this.textSize = textSize;
      this.drawableResourceBackground = drawableResourceBackground;
   }

   public TextViewStyle() {

   }

   /**
    * Sets only the non-null properties, so values already on the view survive for unset fields.
    * The text size is read as density-independent pixels, not scaled pixels: a size of 14f becomes
    * 14dp whatever the user's font scale. The padding Rect is used as four insets (left, top,
    * right, bottom), not as a rectangle.
    */
   public void apply(TextView textview) {
      if (drawableResourceBackground != null) textview.setBackgroundResource(drawableResourceBackground);
      if (textColor != null) textview.setTextColor(textColor);
      if (textSize != null) textview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
      if (typeface != null) textview.setTypeface(typeface);
      if (paddings != null) textview.setPadding(paddings.left, paddings.top, paddings.right, paddings.bottom);
   }

   public Integer getDrawableResourceBackground() {
      return drawableResourceBackground;
   }

   public void setDrawableResourceBackground(Integer drawableResourceBackground) {
      this.drawableResourceBackground = drawableResourceBackground;
   }

   public Integer getTextColor() {
      return textColor;
   }

   public void setTextColor(Integer textColor) {
      this.textColor = textColor;
   }

   public Float getTextSize() {
      return textSize;
   }

   public void setTextSize(Float textSize) {
      this.textSize = textSize;
   }

   public Typeface getTypeface() {
      return typeface;
   }

   public void setTypeface(Typeface typeface) {
      this.typeface = typeface;
   }

   public Rect getPaddings() {
      return paddings;
   }

   public void setPaddings(Rect paddings) {
      this.paddings = paddings;
   }
}
