package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;

/**
 * A coupon checked by XTCI: its campaign and value in cent.
 */
@Root(name = "coupon")
public class CouponData implements Serializable
{
   @Element(name = "campaign")
   private CouponCampaign campaign;

   @Attribute(name = "value")
   private int value;

   @Attribute(name = "name")
   private String name;

   public CouponCampaign getCampaign()
   {
      return campaign;
   }

   public void setCampaign(CouponCampaign campaign)
   {
      this.campaign = campaign;
   }

   public int getValue()
   {
      return value;
   }

   public void setValue(int value)
   {
      this.value = value;
   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   /**
    * Coupons are the same by their campaign's code (the cart's coupon list is read anew on each
    * access, and its callers remove a coupon by an equal one).
    */
   @Override
   public boolean equals(Object o)
   {
      return o instanceof CouponData && java.util.Objects.equals(code(this), code((CouponData) o));
   }

   @Override
   public int hashCode()
   {
      return java.util.Objects.hashCode(code(this));
   }

   private static String code(CouponData coupon)
   {
      return coupon.campaign == null ? null : coupon.campaign.getCode();
   }
}
