/*
 * Maps a calendar style entry by its id attribute, with equality and hash code based on the id
 * alone so that collections treat styles with the same id as one.
 */
package de.brilaro.cewe.resources.designstyle;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.Objects;

/**
 * A calendar design style that an assistant offers, named by its id.
 */
@Root(name = "styles")
public class StyleCalendar implements Serializable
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

   /**
    * Two styles that both have a null id are equal, since Objects.equals treats two nulls as
    * equal.
    */
   @Override
   public boolean equals(Object o)
   {
      return o instanceof StyleCalendar && Objects.equals(id, ((StyleCalendar) o).id);
   }

   @Override
   public int hashCode()
   {
      return Objects.hashCode(id);
   }
}
