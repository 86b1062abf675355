package de.brilaro.cewe.resources.address_layouts.xml;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

/**
 * An address field definition (field-definitions.xml); a country can override whether it is
 * required and its maximum length.
 */
@Root(name = "field")
public class Field implements Serializable
{
   @Attribute(name = "name")
   private String name;

   @Attribute(name = "required")
   private boolean required;

   @Attribute(name = "max_length")
   private int maxLength;

   public Field()
   {
   }

   public Field(Field other)
   {
      name = other.name;
      required = other.required;
      maxLength = other.maxLength;
   }

   public String getName()
   {
      return name;
   }

   public boolean isRequired()
   {
      return required;
   }

   public int getMaxLength()
   {
      return maxLength;
   }

   /**
    * Takes over the country's override of this field, if it has one; null changes nothing.
    */
   public void overrideWith(Country country)
   {
      Field o = country == null ? null : country.getOverride(name);
      if (o != null)
      {
         required = o.required;
         if (o.maxLength > 0)
         {
            maxLength = o.maxLength;
         }
      }
   }

   /**
    * All field definitions.
    */
   @Root(name = "fields")
   public static class Fields implements Serializable
   {
      @ElementList(entry = "field")
      private List<Field> fields;

      public List<Field> getFields()
      {
         return fields;
      }

      /**
       * The definition of the named field, or null.
       */
      public Field getField(String name)
      {
         if (fields != null)
         {
            for (Field f : fields)
            {
               if (f.name.equals(name))
               {
                  return f;
               }
            }
         }
         return null;
      }
   }
}
