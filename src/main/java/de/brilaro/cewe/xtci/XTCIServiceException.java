package de.brilaro.cewe.xtci;

/**
 * The XTCI server answered a call with an error code.
 */
public class XTCIServiceException extends XTCIException
{
   private final int code;
   private final String couponCode;
   private final org.w3c.dom.Element details;

   public XTCIServiceException(int code, String message)
   {
      this(code, message, null, null);
   }

   /**
    * @param couponCode the coupon the error is about, or null
    * @param details the response the server sent along with the error, or null
    */
   public XTCIServiceException(int code, String message, String couponCode, org.w3c.dom.Element details)
   {
      super("XTCI error " + code + ": " + message);
      this.code = code;
      this.couponCode = couponCode;
      this.details = details;
   }

   public int getCode()
   {
      return code;
   }

   @Override
   public int getErrorcode()
   {
      return code;
   }

   @Override
   public String getCouponCode()
   {
      return couponCode;
   }

   /**
    * The response the server sent along with the error (e.g. the previous order of a duplicate),
    * or null.
    */
   public org.w3c.dom.Element getDetails()
   {
      return details;
   }
}
