/*
 * Holds the countries of a "countries" XML element, one Country object per "country" child, in a
 * list that the serializer maps by reflection.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

@Root(name = "countries")
public class Countries implements Serializable
{
   @ElementList(entry = "country")
   private List<Country> countries;

   public List<Country> getCountries()
   {
      return countries;
   }

   public void setCountries(List<Country> countries)
   {
      this.countries = countries;
   }
}
