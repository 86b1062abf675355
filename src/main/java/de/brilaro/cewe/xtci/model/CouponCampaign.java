/*
 * Maps the id, code and name attributes of a "coupon_campaign" element onto fields with plain
 * getters and setters.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;

/**
 * The campaign of a coupon code.
 */
@Root(name = "coupon_campaign")
public class CouponCampaign implements Serializable
{
   /**
    * An int, so a campaign whose id was never set reads as 0.
    */
   @Attribute(name = "id")
   private int id;

   /**
    * CouponData compares coupons by this code.
    */
   @Attribute(name = "code")
   private String code;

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

   public String getCode()
   {
      return code;
   }

   public void setCode(String code)
   {
      this.code = code;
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
