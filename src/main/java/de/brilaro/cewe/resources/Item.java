package de.brilaro.cewe.resources;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;

/**
 * An entry of an assistant's choice list (e.g. a paper), named by its id.
 */
@Root(name = "item")
public class Item implements Serializable
{
   @Attribute(name = "id")
   private String id;

   public String getId()
   {
      return id;
   }

   public void setId(String id)
   {
      this.id = id;
   }
}
