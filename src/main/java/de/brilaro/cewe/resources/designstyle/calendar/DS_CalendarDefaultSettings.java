/*
 * Holds the two default font sizes of a calendar design style, read from the attributes of its
 * default_settings element: one for inner pages and one for the cover.
 */
package de.brilaro.cewe.resources.designstyle.calendar;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;

/**
 * Default font sizes of a calendar design style.
 */
@Root(name = "default_settings")
public class DS_CalendarDefaultSettings implements Serializable
{
   /**
    * A float attribute that stays 0 when never set, by Java's field default, so a missing size and
    * a zero size look the same to readers.
    */
   @Attribute(name = "font_size_page")
   private float fontSizePage;

   @Attribute(name = "font_size_cover")
   private float fontSizeCover;

   public float getFontSizePage()
   {
      return fontSizePage;
   }

   public void setFontSizePage(float fontSizePage)
   {
      this.fontSizePage = fontSizePage;
   }

   public float getFontSizeCover()
   {
      return fontSizeCover;
   }

   public void setFontSizeCover(float fontSizeCover)
   {
      this.fontSizeCover = fontSizeCover;
   }
}
