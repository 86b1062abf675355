/*
 * Maps an element's text onto one int, for parents that hold a numeric child element.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.Text;
import java.io.Serializable;

/**
 * An element whose text is one integer.
 */
@Root(name = "value")
public class InnerElementInt implements Serializable
{
   /**
    * A primitive, so it starts at 0 and can never be null.
    */
   @Text
   private int value;

   public int getValue()
   {
      return value;
   }

   public void setValue(int value)
   {
      this.value = value;
   }
   public InnerElementInt()
   {
   }

   public InnerElementInt(int value)
   {
      this.value = value;
   }
}
