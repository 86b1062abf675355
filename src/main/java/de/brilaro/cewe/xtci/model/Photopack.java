package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * A photo pack the customer bought: prints of an article paid in advance, and how many are left.
 */
@Root(name = "photopack")
public class Photopack implements Serializable
{
   @Attribute(name = "art_id")
   private int artId;

   @Attribute(name = "residual_amount")
   private int residualAmount;

   public int getArtId()
   {
      return artId;
   }

   public int getResidualAmount()
   {
      return residualAmount;
   }
}
