package de.brilaro.cewe.resources.dlp;

import java.util.List;

import std.concurrent.Task;

/**
 * Downloadable content (fonts, cliparts, backgrounds, layout collections, designs): content the
 * projects use that is not part of the installation. Each get/ensure call gives a task that ends
 * once the content is present locally, or with an error.
 */
public interface DLCManager
{
   enum DLCType
   {
      FONT, CLIPART, BACKGROUND, LAYOUT_COLLECTION, DESIGN, DESIGN_STYLE
   }

   /**
    * The content of the type that every project may need; empty when it cannot be determined.
    */
   List<String> getDefault(DLCType type);

   /**
    * All content of the type that is available; empty when it cannot be determined.
    */
   List<String> getAvailable(DLCType type);

   Task<String> ensureFont(String family);

   Task<String> getClipart(String id);

   Task<String> getBackground(String id);

   /**
    * Returns once the layout collection is present locally.
    */
   void getLayoutCollection(String id) throws DLCManagerException, InterruptedException;

   boolean isClipartPresentLocally(String id);

   /**
    * Content that is not available.
    */
   class DLCManagerException extends Exception
   {
      public DLCManagerException(String message)
      {
         super(message);
      }

      public DLCManagerException(Throwable cause)
      {
         super(cause);
      }
   }
}
