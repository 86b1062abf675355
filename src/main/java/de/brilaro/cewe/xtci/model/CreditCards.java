/*
 * Wraps the brands of a "credit_cards" element in a list, one CreditCard per "credit_card" child.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

@Root(name = "credit_cards")
public class CreditCards implements Serializable
{
   @ElementList(entry = "credit_card")
   private List<CreditCard> creditCards;

   /**
    * Returns the list itself, not a copy, so edits by callers change this object.
    */
   public List<CreditCard> getCreditCards()
   {
      return creditCards;
   }

   public void setCreditCards(List<CreditCard> creditCards)
   {
      this.creditCards = creditCards;
   }
}
