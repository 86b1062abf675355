/*
 * Builds the resource factory when the module is created. It reads resource settings from the
 * configuration module and prepares a "res" cache directory under the configuration's private
 * directory. It then constructs a CWResourcesFactory from the injected database descriptor and
 * DLCManager, and prefetches when configured to. sync and destroy pass through to the factory only
 * once it has been constructed, and getFactory returns null until then. ResourceDatabase is a
 * mutable holder for a database's name, zip name, hash and sizes, which is handed to the factory.
 */
package de.brilaro.cewe.resources.module;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.core.app.ModuleDependency;

import java.io.File;

public class CWMResources extends CWModule
{
   public static final String ID = CWMResources.class.getName();
   private CWCResources config;
   private CWResourcesFactory factory;
   private ResourceDatabase db;
   private DLCManager dlcManager;

   public CWMResources(ResourceDatabase db, DLCManager dlcManager, ModuleDependency... dependencys)
   {
      // CWMConfiguration is always added to the caller's dependencies, because cwModuleCreate
      // reads that module and would fail without it.
      super(ID, ModuleDependency.mergeVar(dependencys, new ModuleDependency(CWMConfiguration.ID)));
      this.db = db;
      this.dlcManager = dlcManager;
   }

   @Override
   protected void cwModuleCreate(CWModuleManager moduleManager)
   {
      CWMConfiguration env = moduleManager.getModule(CWMConfiguration.class);
      config = new CWCResources(env.getConfiguration());
      try
      {
         // The private directory itself must already exist; only the "res" subdirectory below it
         // is created here.
         File cacheDir = env.getConfigurationAbstraction().getPrivateDirectory();
         if (!cacheDir.exists())
         {
            throw new RuntimeException("cacheDir does not exist: " + cacheDir);
         }
         cacheDir = new File(cacheDir, "res");
         if (!cacheDir.isDirectory())
         {
            // The result of mkdirs is not checked; the exists test below is what turns a failed
            // creation into an error.
            cacheDir.mkdirs();
         }
         if (!cacheDir.exists())
         {
            throw new RuntimeException("not able to create/access cacheDir: " + cacheDir);
         }
         CWResourcesFactory.H2Filesystem filesystem = config.getH2Filesystem();
         String tweaks = config.getH2Tweaks();

         // The factory field is assigned only here, so a failure before this line leaves it null
         // for sync, destroy and getFactory.
         factory = new CWResourcesFactory(cacheDir, this.db, filesystem, tweaks, env.getConfiguration(), dlcManager);

         if (config.isPrefetch())
         {
            factory.prefetch();
         }
      }
      catch (Exception e)
      {
         // Every failure, including the two RuntimeExceptions above and any prefetch error, is
         // rewrapped into one RuntimeException with the cause attached.
         throw new RuntimeException("not able to init resource factory", e);
      }
   }

   public void sync()
   {
      // Skipped while no factory has been constructed, so sync is a no-op before creation or after
      // it failed early.
      if (factory != null)
      {
         factory.sync();
      }
   }

   @Override
   protected void cwModuleDestroy(CWModuleManager moduleManager)
   {
      if (factory != null)
      {
         factory.destroy();
      }
   }

   public CWResourcesFactory getFactory()
   {
      return factory;
   }

   /**
    * Fields left out by the shorter constructors keep their defaults: zipName stays null and
    * zippedSize stays 0.
    */
   public static class ResourceDatabase
   {
      private String zipName;
      private String databaseName;
      private String originalHash;
      private long originalSize;
      private long zippedSize;

      public ResourceDatabase(String databaseName, String originalHash, long originalSize)
      {
         this.databaseName = databaseName;
         this.originalHash = originalHash;
         this.originalSize = originalSize;
      }

      public ResourceDatabase(String databaseName, String originalHash, long originalSize, long zippedSize)
      {
         this(databaseName, originalHash, originalSize);
         this.zippedSize = zippedSize;
      }

      public ResourceDatabase(String zipName, String databaseName, String originalHash, long originalSize, long zippedSize)
      {
         this(databaseName, originalHash, originalSize, zippedSize);
         this.zipName = zipName;
      }

      public String getZipName()
      {
         return zipName;
      }

      public void setZipName(String zipName)
      {
         this.zipName = zipName;
      }

      public String getDatabaseName()
      {
         return databaseName;
      }

      public void setDatabaseName(String databaseName)
      {
         this.databaseName = databaseName;
      }

      public String getOriginalHash()
      {
         return originalHash;
      }

      public void setOriginalHash(String originalHash)
      {
         this.originalHash = originalHash;
      }

      public long getOriginalSize()
      {
         return originalSize;
      }

      public void setOriginalSize(long originalSize)
      {
         this.originalSize = originalSize;
      }

      public long getZippedSize()
      {
         return zippedSize;
      }

      public void setZippedSize(long zippedSize)
      {
         this.zippedSize = zippedSize;
      }
   }

}
