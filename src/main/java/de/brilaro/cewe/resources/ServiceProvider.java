package de.brilaro.cewe.resources;

import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.internal.ReloadableResourcesCache;

import java.sql.Connection;

import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

/**
 * The keyaccount the app works for: its name and logos, refreshed from XTCI.
 */
public interface ServiceProvider
{
   void updateKeyaccountLogos(DataSource ds, XTCIService xtci, Connection pool, ReloadableResourcesCache cache);

   Id getKeyaccountLogo(LogoType logo) throws EntityNotFoundException, InterruptedException;

   Id getKeyaccountLogo(LogoType logo, boolean allowInteraction) throws EntityNotFoundException, InterruptedException;

   String getKeyaccountName() throws EntityNotFoundException;

   /**
    * The logos of a keyaccount; the id is the logotype column of logo_blobs.
    */
   enum LogoType
   {
      Landscape(0), Square(1), Menubar(2);

      private final int id;

      LogoType(int id)
      {
         this.id = id;
      }

      public int getId()
      {
         return id;
      }
   }
}
