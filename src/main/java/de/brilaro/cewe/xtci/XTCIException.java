package de.brilaro.cewe.xtci;

/**
 * A failure while talking to the XTCI order server.
 */
public class XTCIException extends Exception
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
