package de.brilaro.cewe.xtci.enums;

/**
 * Enumerations around the addresses stored with an XTCI user.
 */
public class AddressEnums
{
   /**
    * The role of an address.
    */
   public enum Type
   {
      Billing, Delivery
   }
}
