/*
 * Maps a card brand's id and name attributes from a "credit_card" element onto fields with plain
 * getters and setters.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;

/**
 * A credit card brand accepted by the keyaccount.
 */
@Root(name = "credit_card")
public class CreditCard implements Serializable
{
   /**
    * An int, so an unset id reads as 0.
    */
   @Attribute(name = "id")
   private int id;

   @Attribute(name = "name")
   private String name;

   public int getId()
   {
      return id;
   }

   public void setId(int id)
   {
      this.id = id;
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
