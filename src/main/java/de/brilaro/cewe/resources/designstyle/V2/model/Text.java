package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import java.io.Serializable;

/**
 * A text rule of a design style: the font and look the texts of a page get.
 */
@Root(name = "text")
public class Text implements Serializable
{
   @Attribute(name = "font")
   private String font;

   @Attribute(name = "size")
   private float size;

   @Attribute(name = "color")
   private String color;

   @Attribute(name = "bold")
   private boolean bold;

   @Attribute(name = "italic")
   private boolean italic;

   @Attribute(name = "alignment")
   private String alignment;

   public String getFont()
   {
      return font;
   }

   public void setFont(String font)
   {
      this.font = font;
   }

   public float getSize()
   {
      return size;
   }

   public void setSize(float size)
   {
      this.size = size;
   }

   public String getColor()
   {
      return color;
   }

   public void setColor(String color)
   {
      this.color = color;
   }

   public boolean isBold()
   {
      return bold;
   }

   public void setBold(boolean bold)
   {
      this.bold = bold;
   }

   public boolean isItalic()
   {
      return italic;
   }

   public void setItalic(boolean italic)
   {
      this.italic = italic;
   }

   public String getAlignment()
   {
      return alignment;
   }

   public void setAlignment(String alignment)
   {
      this.alignment = alignment;
   }

   /**
    * The font size in density-independent pixels (the size is given in points: 72 per inch, 160
    * dp per inch).
    */
   public float getFontSizeDp()
   {
      return size * 160f / 72f;
   }

   /**
    * The rule in its XML form; two rules of the same values give the same text.
    */
   public String getXml()
   {
      try
      {
         return XMLMarshaller.marshallToString(this);
      }
      catch (Exception e)
      {
         throw new IllegalStateException("cannot write the text rule", e);
      }
   }
}
