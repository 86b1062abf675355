package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CDATA;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * The text of a text area: its HTML (formatting and text in one), serialized as element "text".
 */
@Root(name = "text")
public class Text implements Serializable, Cloneable
{
   @CDATA
   private String htmlFormattingWithText;

   /**
    * True for the text on a book's spine.
    */
   @Attribute(boolNumber = true)
   private boolean spineText;

   public Text()
   {
   }

   public String getHtmlFormattingWithText()
   {
      return htmlFormattingWithText;
   }

   public void setHtmlFormattingWithText(String html)
   {
      htmlFormattingWithText = html;
   }

   public boolean isSpineText()
   {
      return spineText;
   }

   @Override
   public Text clone()
   {
      Text t = new Text();
      t.htmlFormattingWithText = htmlFormattingWithText;
      t.spineText = spineText;
      return t;
   }
}
