/*
 * Maps an element's text onto one String; DebitInfo, FormBasedPaymentInfo and Location wrap their
 * child elements in it.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.Text;
import java.io.Serializable;

/**
 * An element whose text is one string.
 */
@Root(name = "value")
public class InnerElementString implements Serializable
{
   /**
    * Null until set; the equals methods of those classes unwrap it and treat a null here the same
    * as a missing wrapper.
    */
   @Text
   private String value;

   public String getValue()
   {
      return value;
   }

   public void setValue(String value)
   {
      this.value = value;
   }
   public InnerElementString()
   {
   }

   public InnerElementString(String value)
   {
      this.value = value;
   }
}
