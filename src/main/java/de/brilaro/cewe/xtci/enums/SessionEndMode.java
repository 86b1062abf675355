package de.brilaro.cewe.xtci.enums;

/**
 * How an XTCI session is ended.
 */
public enum SessionEndMode
{
   NORMAL(0), ABORT(1);

   private final int id;

   SessionEndMode(int id)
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
   public static SessionEndMode fromId(int id)
   {
      for (SessionEndMode v : values())
      {
         if (v.id == id)
         {
            return v;
         }
      }
      return null;
   }
}
