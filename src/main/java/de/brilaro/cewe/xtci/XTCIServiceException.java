package de.brilaro.cewe.xtci;

/**
 * The XTCI server answered a call with an error code.
 */
public class XTCIServiceException extends XTCIException
{
   private final int code;

   public XTCIServiceException(int code, String message)
   {
      super("XTCI error " + code + ": " + message);
      this.code = code;
   }

   public int getCode()
   {
      return code;
   }
}
