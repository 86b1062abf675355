package de.brilaro.cewe.xtci;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.xtci.internal.ReloadableResourcesCache;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.cewe.xtci.internal.XTCIServiceImpl;
import de.brilaro.core.app.ModuleDependency;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Provides the {@link XTCIService} of the configured server and client. Each create binds a new
 * service to the configuration as it is then.
 */
public class CWMXTCIService extends CWModule
{
   public static final String ID = CWMXTCIService.class.getName();

   private final ReloadableResourcesCache reloadableResourceCache;
   private CWCXTCIService config;
   private volatile XTCIService xtci;
   private ExecutorService executor;

   public CWMXTCIService(File reloadableResourceCacheFile, ModuleDependency... dependencies)
   {
      super(ID, ModuleDependency.mergeVar(dependencies, new ModuleDependency(CWMConfiguration.ID)));
      reloadableResourceCache = new ReloadableResourcesCache(reloadableResourceCacheFile);
   }

   @Override
   protected void cwModuleCreate(CWModuleManager manager)
   {
      CWMConfiguration env = manager.getModule(CWMConfiguration.class);
      config = new CWCXTCIService(env.getConfiguration());
      if (executor == null)
      {
         executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "xtci");
            t.setDaemon(true);
            return t;
         });
      }
      xtci = new XTCIServiceImpl(new XTCIImpl(), config.getXTCIServerData(), config.getXTCIClientData(), getInitialPushToken(), executor);
   }

   @Override
   protected void cwModuleDestroy(CWModuleManager manager)
   {
      xtci = null;
      if (executor != null)
      {
         executor.shutdownNow();
         executor = null;
      }
   }

   /**
    * The service of the last create; null before the first create.
    */
   public XTCIService getXTCI()
   {
      return xtci;
   }

   public CWCXTCIService getConfigurationAbstraction()
   {
      return config;
   }

   public ReloadableResourcesCache getReloadableResourceCache()
   {
      return reloadableResourceCache;
   }

   /**
    * The push token to register the client with; null when there is none.
    */
   public String getInitialPushToken()
   {
      return null;
   }
}
