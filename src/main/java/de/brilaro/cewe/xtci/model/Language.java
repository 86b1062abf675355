/*
 * Maps a language's id and name attributes from a "language" element onto string fields with plain
 * getters and setters.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;

/**
 * A language of the keyaccount; the id is the ISO code.
 */
@Root(name = "language")
public class Language implements Serializable
{
   /**
    * A String, so an unset id is null.
    */
   @Attribute(name = "id")
   private String id;

   @Attribute(name = "name")
   private String name;

   public String getId()
   {
      return id;
   }

   public void setId(String id)
   {
      this.id = id;
   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }
}
