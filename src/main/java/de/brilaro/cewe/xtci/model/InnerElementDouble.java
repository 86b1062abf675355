/*
 * Maps the text of an element onto one double, for parents whose child element carries a number as
 * text.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.Text;
import java.io.Serializable;

/**
 * An element whose text is one floating point number.
 */
@Root(name = "value")
public class InnerElementDouble implements Serializable
{
   /**
    * Starts at 0.0 when the object is made with the no-argument constructor.
    */
   @Text
   private double value;

   public double getValue()
   {
      return value;
   }

   public void setValue(double value)
   {
      this.value = value;
   }
   public InnerElementDouble()
   {
   }

   public InnerElementDouble(double value)
   {
      this.value = value;
   }
}
