package de.brilaro.cewe.xtci.enums;

/**
 * The channel an order comes from; prices are given per input source.
 */
public enum InputSource
{
   MOBILE_APP(0), KIOSK(1), WEB(2);

   private final int id;

   InputSource(int id)
   {
      this.id = id;
   }

   public int getId()
   {
      return id;
   }

   /**
    * Returns the constant with the given XTCI id, or null for an unknown id.
    */
   public static InputSource fromId(int id)
   {
      for (InputSource v : values())
      {
         if (v.id == id)
         {
            return v;
         }
      }
      return null;
   }
}
