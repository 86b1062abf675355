/*
 * Holds one named colour style of a calendar design style: background colour, first text colour,
 * the font families for pages and cover, and a default flag. All values come from the attributes
 * of a style element and are stored as read. The class does not parse colours or check font names.
 */
package de.brilaro.cewe.resources.designstyle.calendar;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;

/**
 * A colour style of a calendar design style: background colour, fonts, and whether it is a default style.
 */
@Root(name = "style")
public class DS_CalendarStyleV1 implements Serializable
{
   @Attribute(name = "name")
   private String name;

   /**
    * Kept as the attribute's string; no colour format is parsed or checked here.
    */
   @Attribute(name = "color_bg")
   private String colorBg;

   @Attribute(name = "color_text1")
   private String colorText1;

   @Attribute(name = "font_family_page")
   private String fontFamilyPage;

   @Attribute(name = "font_family_cover")
   private String fontFamilyCover;

   /**
    * Read from the default attribute; when the attribute is never set it stays false, by Java's
    * field default.
    */
   @Attribute(name = "default")
   private boolean defaultValue;

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public String getColorBg()
   {
      return colorBg;
   }

   public void setColorBg(String colorBg)
   {
      this.colorBg = colorBg;
   }

   /**
    * The first text colour of the style; null when the style names none.
    */
   public String getColorText1()
   {
      // Unlike the other attributes, this one has no setter in this class, so its value comes only
      // from the parsed attribute.
      return colorText1;
   }

   public String getFontFamilyPage()
   {
      return fontFamilyPage;
   }

   public void setFontFamilyPage(String fontFamilyPage)
   {
      this.fontFamilyPage = fontFamilyPage;
   }

   public String getFontFamilyCover()
   {
      return fontFamilyCover;
   }

   public void setFontFamilyCover(String fontFamilyCover)
   {
      this.fontFamilyCover = fontFamilyCover;
   }

   public boolean isDefaultValue()
   {
      return defaultValue;
   }

   public void setDefaultValue(boolean defaultValue)
   {
      this.defaultValue = defaultValue;
   }
}
