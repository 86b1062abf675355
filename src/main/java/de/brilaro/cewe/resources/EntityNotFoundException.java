package de.brilaro.cewe.resources;

/**
 * A resource (e.g. an image of the resource store) that is not there.
 */
public class EntityNotFoundException extends de.brilaro.cewe.xtci.EntityNotFoundException
{
   public EntityNotFoundException(String message)
   {
      super(message);
   }

   public EntityNotFoundException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
