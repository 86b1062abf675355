package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recommends removing a coupon the order server rejected; the code is null when the server named
 * no coupon (then all coupons go).
 */
public class CouponRecommendation extends Recommendation
{
   private static final Pattern NUMBER = Pattern.compile("\\d+");

   private final String couponCode;
   private final String message;

   public CouponRecommendation(RecommendationType type, String couponCode)
   {
      this(type, couponCode, null);
   }

   /**
    * @param message the server's text about the rejection, or null
    */
   public CouponRecommendation(RecommendationType type, String couponCode, String message)
   {
      super(type);
      this.couponCode = couponCode;
      this.message = message;
   }

   public String getCouponCode()
   {
      return couponCode;
   }

   /**
    * How many discount coupons may be combined, as the server's text about coupons that cannot be
    * combined states it; null when it states no number.
    */
   public Integer getMaxAllowedDiscountCoupons()
   {
      if (message != null)
      {
         Matcher m = NUMBER.matcher(message.replaceFirst("^XTCI error -?\\d+: ", ""));
         if (m.find())
         {
            return Integer.valueOf(m.group());
         }
      }
      return null;
   }
}
