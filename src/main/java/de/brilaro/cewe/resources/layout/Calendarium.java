package de.brilaro.cewe.resources.layout;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;

/**
 * The calendarium (the month grid) a calendar layout names.
 */
@Root(name = "calendarium")
public class Calendarium implements Serializable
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
