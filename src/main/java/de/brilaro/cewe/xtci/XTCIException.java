package de.brilaro.cewe.xtci;

/**
 * A failure while talking to the XTCI order server.
 */
public class XTCIException extends CodeException
{
   public XTCIException(String message)
   {
      super(message);
   }

   public XTCIException(Throwable cause)
   {
      super(cause);
   }

   public XTCIException(String message, Throwable cause)
   {
      super(message, cause);
   }

   /**
    * The server's error code; for failures to reach the server -10002 (unknown host) or -10004
    * (network unreachable), else 0.
    */
   public int getErrorcode()
   {
      for (Throwable c = getCause(); c != null && c.getCause() != c; c = c.getCause())
      {
         if (c instanceof XTCIException)
         {
            return ((XTCIException) c).getErrorcode();
         }
         if (c instanceof java.net.UnknownHostException)
         {
            return -10002;
         }
         if (c instanceof java.net.ConnectException || c instanceof java.net.NoRouteToHostException
               || c instanceof java.net.SocketTimeoutException)
         {
            return -10004;
         }
      }
      return 0;
   }

   /**
    * The coupon code that the server rejected, or null when the error is not about a coupon.
    */
   public String getCouponCode()
   {
      return null;
   }

   /**
    * The error codes of the server that reject a coupon (negative: the check of the whole cart).
    */
   private static final int[] COUPON_ERRORS = {64, 65, 66, 67, 70, 71, 72, 73, -73, 74, -74, 75, 77, 78, 79};

   /**
    * True when the throwable is an error answer of the server rejecting a coupon.
    */
   public static boolean isCouponException(Throwable t)
   {
      return t instanceof XTCIException && (((XTCIException) t).getCouponCode() != null || isException(t, COUPON_ERRORS));
   }

   /**
    * The response that the server sent along with an error answer of the given code (found in the
    * throwable or its causes), or null.
    */
   public static de.brilaro.cewe.xtci.model.OrderDeclarationResponse getResponseFromThrowable(Throwable t, int code)
   {
      for (Throwable c = t; c != null; c = c.getCause())
      {
         if (c instanceof XTCIServiceException && ((XTCIServiceException) c).getCode() == code
               && ((XTCIServiceException) c).getDetails() != null)
         {
            try
            {
               return new de.brilaro.xml.serializer.reflection.XMLUnmarshaller().unmarshal(((XTCIServiceException) c).getDetails(),
                     de.brilaro.cewe.xtci.model.OrderDeclarationResponse.class);
            }
            catch (Exception e)
            {
               return null;
            }
         }
         if (c.getCause() == c)
         {
            break;
         }
      }
      return null;
   }

   /**
    * True when the throwable or one of its causes is an error answer of the server with one of the
    * given codes.
    */
   public static boolean isException(Throwable t, int... codes)
   {
      for (Throwable c = t; c != null; c = c.getCause())
      {
         if (c instanceof XTCIServiceException)
         {
            for (int code : codes)
            {
               if (((XTCIServiceException) c).getCode() == code)
               {
                  return true;
               }
            }
         }
         if (c.getCause() == c)
         {
            break;
         }
      }
      return false;
   }

   /**
    * True when the throwable or one of its causes is a failure to reach the server (no network,
    * unknown host, refused or timed out connection).
    */
   public static boolean isNetworkException(Throwable t)
   {
      for (Throwable c = t; c != null; c = c.getCause())
      {
         if (c instanceof java.net.UnknownHostException || c instanceof java.net.ConnectException
               || c instanceof java.net.SocketTimeoutException || c instanceof java.net.NoRouteToHostException)
         {
            return true;
         }
         if (c.getCause() == c)
         {
            break;
         }
      }
      return false;
   }
}
