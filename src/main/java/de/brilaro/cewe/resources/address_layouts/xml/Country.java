/*
 * Maps one country entry of the overrides XML, its iso code and its field overrides. The nested
 * Countries holds all entries, so a caller goes from iso code to country to the override of one
 * field.
 */
package de.brilaro.cewe.resources.address_layouts.xml;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

/**
 * A country's overrides of the address field definitions (address-layouts-INT.xml).
 */
@Root(name = "country")
public class Country implements Serializable
{
   @Attribute(name = "iso")
   private String iso;

   @ElementList(entry = "field")
   private List<Field> overrides;

   public String getIso()
   {
      return iso;
   }

   /**
    * The override of the named field, or null.
    */
   public Field getOverride(String fieldName)
   {
      if (overrides != null)
      {
         for (Field f : overrides)
         {
            // Names are matched exactly and with case, unlike the iso lookup in getCountry; the
            // first matching override wins.
            if (f.getName().equals(fieldName))
            {
               return f;
            }
         }
      }
      return null;
   }

   @Root(name = "countries")
   public static class Countries implements Serializable
   {
      @ElementList(entry = "country")
      private List<Country> countries;

      /**
       * The country with this iso code (case ignored), or null.
       */
      public Country getCountry(String iso)
      {
         if (countries != null)
         {
            for (Country c : countries)
            {
               // The case-insensitive comparison lets "de" find the country whose iso is "DE";
               // with duplicate codes the first in file order is returned.
               if (c.iso.equalsIgnoreCase(iso))
               {
                  return c;
               }
            }
         }
         return null;
      }
   }
}
