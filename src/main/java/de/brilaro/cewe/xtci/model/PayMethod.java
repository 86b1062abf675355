package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;

/**
 * A payment method accepted by the keyaccount.
 */
@Root(name = "paymethod")
public class PayMethod implements Serializable
{
   @Attribute(name = "id")
   private int id;

   @Attribute(name = "name")
   private String name;

   /**
    * Whether the server may block the method for a customer (see the user's defaulting flag).
    */
   @Attribute(name = "blockable")
   private boolean blockable;

   public int getId()
   {
      return id;
   }

   public void setId(int id)
   {
      this.id = id;
   }

   public boolean getBlockable()
   {
      return blockable;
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
