/*
 * Wraps the "currency" children of a "currencies" element as a list of Currency objects.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

@Root(name = "currencies")
public class Currencies implements Serializable
{
   @ElementList(entry = "currency")
   private List<Currency> currencies;

   /**
    * Returns the stored list itself, which stays null until something sets it.
    */
   public List<Currency> getCurrencies()
   {
      return currencies;
   }

   public void setCurrencies(List<Currency> currencies)
   {
      this.currencies = currencies;
   }
}
