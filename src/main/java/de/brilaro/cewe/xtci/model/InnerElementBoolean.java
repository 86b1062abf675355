/*
 * Maps the text of a "value" element onto one boolean, so a parent can hold a typed text child.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.Text;
import java.io.Serializable;

/**
 * An element whose text is one boolean.
 */
@Root(name = "value")
public class InnerElementBoolean implements Serializable
{
   @Text
   private boolean value;

   public boolean isValue()
   {
      return value;
   }

   public void setValue(boolean value)
   {
      this.value = value;
   }
   public InnerElementBoolean()
   {
   }

   public InnerElementBoolean(boolean value)
   {
      this.value = value;
   }
}
