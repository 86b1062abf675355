package de.brilaro.cewe.resources.provider.keyaccountgroupprovider;

import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.List;
import java.util.Locale;

/**
 * The keyaccount groups of the product data: per group (e.g. "multicustomer") the keyaccount
 * that serves a locale.
 */
public interface KeyaccountGroupProvider
{
   /**
    * The entry of the group for the locale's country and language, or null.
    */
   Entry getEntry(String group, Locale locale) throws EntityNotFoundException;

   /**
    * All entries of the group.
    */
   List<Entry> getEntries(String group) throws EntityNotFoundException;

   class Entry
   {
      private final String group;
      private final Locale locale;
      private final int keyaccountId;
      private final boolean generic;

      public Entry(String group, Locale locale, int keyaccountId, boolean generic)
      {
         this.group = group;
         this.locale = locale;
         this.keyaccountId = keyaccountId;
         this.generic = generic;
      }

      /**
       * A generic entry names a parent keyaccount whose shops the user chooses from.
       */
      public boolean isGeneric()
      {
         return generic;
      }

      public String getGroup()
      {
         return group;
      }

      public Locale getLocale()
      {
         return locale;
      }

      public int getKeyaccountId()
      {
         return keyaccountId;
      }

      @Override
      public String toString()
      {
         return group + "/" + locale + ": " + keyaccountId;
      }
   }
}
