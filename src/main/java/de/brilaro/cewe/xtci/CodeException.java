package de.brilaro.cewe.xtci;

/**
 * A failure that the caller can handle as a whole after it was shown to the user; XTCIException
 * is one.
 */
public class CodeException extends Exception
{
   public CodeException(String message)
   {
      super(message);
   }

   public CodeException(Throwable cause)
   {
      super(cause);
   }

   public CodeException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
