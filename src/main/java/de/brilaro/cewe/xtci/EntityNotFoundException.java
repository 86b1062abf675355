package de.brilaro.cewe.xtci;

/**
 * A requested XTCI entity (keyaccount, article, response) is not known.
 */
public class EntityNotFoundException extends Exception
{
   public EntityNotFoundException(String message)
   {
      super(message);
   }

   public EntityNotFoundException(Throwable cause)
   {
      super(cause);
   }

   public EntityNotFoundException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
