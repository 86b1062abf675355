/*
 * Maps only the id attribute of an element, so a reference can be read or written without the full
 * entity.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;

/**
 * A reference to another XTCI entity by its id.
 */
@Root(name = "id_object")
public class IDObject implements Serializable
{
   @Attribute(name = "id")
   private int id;

   public int getId()
   {
      return id;
   }

   public void setId(int id)
   {
      this.id = id;
   }
   /**
    * Leaves id at 0, while the int constructor sets it in one step.
    */
   public IDObject()
   {
   }

   public IDObject(int id)
   {
      this.id = id;
   }
}
