/*
 * Brings the article and address-layout data stored by the resource factory in line with the live
 * XTCI service. On creation it compares the stored keyaccount, locale, server URL and
 * blocked-articles hash, and checks address-layout validity, against current values. Any mismatch,
 * or a missing stored keyaccount, triggers a synchronous forced update, and a failure there aborts
 * module creation. Otherwise an unforced update runs in the background and commits the
 * configuration afterwards. processUpdate refreshes articles, waits for the address-layout update
 * on the xtci-update thread group, then pushes address flags into the XTCI session arguments in a
 * fork it does not wait for.
 */
package de.brilaro.cewe.resources.module;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.internal.ImplArticleProvider;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.Country;
import de.brilaro.cewe.xtci.model.Language;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.log.Log;

import java.io.IOException;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.LoggerFactory;

public class CWMResourcesUpdateXTCIData extends CWModule
{


   public static final String ID = CWMResourcesUpdateXTCIData.class.getName();
   /**
    * Forked address-layout work runs in this group, which is parented to the uppermost thread
    * group instead of the caller's.
    */
   private ThreadGroup mThreads = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), "xtci-update");
   private CWResourcesFactory factory;
   private String blockedArticlesHash;

   public CWMResourcesUpdateXTCIData(ModuleDependency... dependencys)
   {
      // The caller's dependencies are merged with the three modules that cwModuleCreate fetches
      // from the manager.
      super(ID, ModuleDependency.mergeVar(dependencys, new ModuleDependency(CWMResources.ID),
                                          new ModuleDependency(CWMConfiguration.ID),
                                          new ModuleDependency(CWMXTCIService.ID)));
   }

   @Override
   protected void cwModuleCreate(CWModuleManager moduleManager) throws CriticalModuleException
   {
      final CWMConfiguration env = moduleManager.getModule(CWMConfiguration.class);
      final CWMResources res = moduleManager.getModule(CWMResources.class);
      final CWMXTCIService xtci = moduleManager.getModule(CWMXTCIService.class);
      final ImplArticleProvider articleProvider = res.getFactory().getArticleProvider();
      final AddressLayoutProvider addressLayoutProvider = res.getFactory().getAddressLayoutProvider();

      boolean mustRebuild;
      try
      {
         // An EntityNotFoundException escaping the check (for example a missing stored locale)
         // makes module creation fail, while a missing stored keyaccount only forces a rebuild.
         mustRebuild = mustRebuild(articleProvider, addressLayoutProvider, xtci.getXTCI());
      }
      catch (EntityNotFoundException e)
      {
         throw new CriticalModuleException(e);
      }
      if (mustRebuild)
      {
         // only if we must rebuild, we do an emergency synchronous update.
         try (Connection dbconn = res.getFactory().getConnectionPool().getConnection())
         {
            // forceRebuild is true here, so the provider is rebuilt from XTCI and the address
            // layouts are reset, whatever the saved ordering details say.
            processUpdate(moduleManager, dbconn, articleProvider, addressLayoutProvider, xtci, true);
         }
         catch (Exception e)
         {
            throw new CriticalModuleException("an update of the initial db was not possible", e);
         }
      }
      else
      {
         // if we don't have to rebuild anything, just check other data, especially the configuration and update that

         moduleManager.executeBackground("optional resource update", new Callable<Void>()
         {
            @Override
            public Void call() throws Exception
            {
               try (Connection dbconn = res.getFactory().getConnectionPool().getConnection())
               {
                  processUpdate(moduleManager, dbconn, articleProvider, addressLayoutProvider, xtci, false);
               }
               // The configuration is committed only after the update returned normally; an
               // exception from processUpdate skips the commit.
               env.commit();
               return null;
            }
         });
      }

   }

   public boolean mustRebuild(ImplArticleProvider provider, AddressLayoutProvider addressLayoutProvider, XTCIService xtci)
         throws EntityNotFoundException
   {
      // Every check below runs even after an earlier mismatch, so each differing value gets its
      // own log line before the combined result is returned.
      boolean mustRebuild = false;
      int keyAccount;
      try
      {
         keyAccount = provider.getKeyaccount();
      }
      catch (EntityNotFoundException e)
      {
         // With no stored keyaccount the provider is treated as empty and none of the other
         // comparisons run.
         return true;
      }

      int currentKeyaccount = xtci.getClientData().getKeyaccountId();
      if (currentKeyaccount != keyAccount)
      {
         LoggerFactory.getLogger(CWMResourcesUpdateXTCIData.class)
               .info("the current XTCIService keyaccount '{}' does not match the ArticleProvider's one '{}'",
                     currentKeyaccount, keyAccount);
         mustRebuild = true;
      }

      String currentLocale = xtci.getClientData().getLocale().toString();
      // Unlike the keyaccount, an EntityNotFoundException from the provider's locale is not caught
      // here and propagates to the caller.
      String oldLocale = provider.getLocale().toString();
      if (!currentLocale.equals(oldLocale))
      {
         LoggerFactory.getLogger(CWMResourcesUpdateXTCIData.class)
               .info("the current XTCIService locale '{}' does not match the ArticleProvider's one '{}'",
                     currentLocale, oldLocale);
         mustRebuild = true;
      }

      final String currentServerUrl = xtci.getServerData().getUrl().toString();
      final String serverUrl = provider.getServerUrl();
      if (!currentServerUrl.equals(serverUrl))
      {
         LoggerFactory.getLogger(CWMResourcesUpdateXTCIData.class)
               .info("the current XTCIService server url '{}' does not match the ArticleProvider's one '{}'",
                     currentServerUrl, serverUrl);
         mustRebuild = true;
      }

      // Both lists are reduced to a hash over their entries in list order, so only the hash
      // strings are compared, never the lists themselves.
      final String oldBlockedArticlesHash = calcHashFromList(provider.getBlockedArticles());
      final String currentBlockedArticlesHash = calcHashFromList(ImplArticleProvider.fetchDeactivatedArticles(provider.getConfiguration()));
      if (!oldBlockedArticlesHash.equals(currentBlockedArticlesHash))
      {
         LoggerFactory.getLogger(CWMResourcesUpdateXTCIData.class)
               .info("the current blocked Articles Hash '{}' does not match the ArticleProvider's one '{}'",
                     currentBlockedArticlesHash, oldBlockedArticlesHash);
         mustRebuild = true;
      }

      // An address layout provider that is not yet valid forces a rebuild even when all article
      // data matches.
      if (!addressLayoutProvider.isValid())
      {
         LoggerFactory.getLogger(CWMResourcesUpdateXTCIData.class)
               .info("AddressLayoutProvider has not yet been initialized with valid content");
         mustRebuild = true;
      }

      return mustRebuild;
   }

   public void processUpdate(CWModuleManager manager, Connection dbconn, ImplArticleProvider provider, AddressLayoutProvider addressLayoutProvider, CWMXTCIService xtci, boolean forceRebuild) throws Exception
   {
      // Check if the locale has changed
      OrderingDetailsResponse oldResp;

      try
      {
         oldResp = provider.getOrderingDetailsResponse();
      }
      catch (EntityNotFoundException e)
      {
         LoggerFactory.getLogger(getClass()).error("No saved response found!");
         // A null saved response always takes the full rebuild branch below.
         oldResp = null;
      }
      final OrderingDetailsResponse currentOrderingData = xtci.getXTCI().getOrderingDetails();

      // Starts as true so that an unreadable saved locale counts as a change and forces the full
      // rebuild.
      boolean localeHasChanged = true;
      try
      {
         localeHasChanged = !xtci.getXTCI().getClientData().getLocale().equals(provider.getLocale());
      }
      catch (EntityNotFoundException e)
      {
         LoggerFactory.getLogger(getClass()).error("No saved locale found!");
      }

      // Example: not forced, same locale, and a saved response equal in important aspects to the
      // current one gives the light path; any one differing condition gives the full rebuild.
      if (forceRebuild || localeHasChanged || oldResp == null || !oldResp.getContent().equalsInImportantAspects(currentOrderingData.getContent()))
      {
         // The cache is cleared and committed before provider.update so the rebuild fetches fresh
         // resources; a failed commit is only logged and the rebuild still goes ahead.
         xtci.getReloadableResourceCache().resetCache(); // make sure, that nothing is cached, in order to fetch real new resources
         try
         {
            xtci.getReloadableResourceCache().commit();
         }
         catch (IOException e)
         {
            LoggerFactory.getLogger(getClass()).error("Could not commit reloadable resource cache!", e);
         }

         LoggerFactory.getLogger(CWMResourcesUpdateXTCIData.class).info("orderingdetails has changed, rebuilding");
         // if our order data has changed, update
         provider.update(dbconn, xtci.getXTCI());
      }
      else
      {
         LoggerFactory.getLogger(CWMResourcesUpdateXTCIData.class).info("orderingdetails has not changed since last check, no rebuild needed");
         // Light path: the provider stores the already fetched ordering details without rebuilding
         // from the service.
         provider.update(dbconn, currentOrderingData);
      }

      if (forceRebuild)
      {
         // Old layouts are dropped only on a forced rebuild; otherwise updateFromXTCI works on top
         // of the existing ones.
         addressLayoutProvider.reset(); //Falls noch die alten drin sind im Layout
      }
      // This call blocks until the forked layout update finishes, so the session flags pushed next
      // are read from updated layouts.
      updateAddressLayouts(addressLayoutProvider, xtci.getXTCI()); // pull address layouts from XTCI

      setXTCIAddressParameters(addressLayoutProvider, xtci.getXTCI()); // push address layout into XTCI Session Config
   }

   private void setXTCIAddressParameters(final AddressLayoutProvider addressLayoutProvider, final XTCIService xtciService)
   {
      // Fire-and-forget: processUpdate returns without waiting, and any failure, including empty
      // country or language lists, is only logged.
      Forked.forkInto(mThreads, () -> {
         try
         {
            final OrderingDetailsResponse orderingDetails = xtciService.getOrderingDetails();
            // The locale is built from the first listed country and the first listed language;
            // only its country part is used to pick the layout.
            final Country country = orderingDetails.getContent()
                  .getCountries()
                  .getCountries()
                  .get(0);
            final Language language = orderingDetails.getContent()
                  .getLanguages()
                  .getLanguages()
                  .get(0);

            Locale locale = new Locale(language.getId(), country.getId());

            int currentKeyaccount = xtciService.getClientData().getKeyaccountId();
            // The private billing layout for that country and the current keyaccount supplies the
            // flags that replace the session creation arguments.
            xtciService.updateSessionCreationArgs(Arrays.asList(addressLayoutProvider.getAddressLayout(AddressLayoutProvider.LayoutType.BILLING_PRIVATE, locale.getCountry(), currentKeyaccount).gatherXTCIFlags()));
         }
         catch (Exception e)
         {
            Log.e(CWMResourcesUpdateXTCIData.class, "setXTCIAddressParameters failed", e);
         }
      });
   }

   private void updateAddressLayouts(final AddressLayoutProvider addressLayoutProvider, final XTCIService xtciService)
         throws IOException
   {
      // The condition and the reference carry completion and a possible IOException from the
      // forked thread back to this one.
      final SimpleCondition condition = new SimpleCondition();
      final AtomicReference<IOException> resultHolder = new AtomicReference<>();

      Forked.forkInto(mThreads, () -> {
         try
         {
            addressLayoutProvider.updateFromXTCI(xtciService);
         }
         catch (InterruptedException e)
         {
            // an interrupted update is silently dropped
         }
         catch (IOException e)
         {
            Log.e(CWMResourcesUpdateXTCIData.class, "updateAddressLayouts failed", e);
            resultHolder.set(e);
         }
         finally
         {
            // Signalling in finally wakes the waiter even when the update fails with an unchecked
            // exception, which is then neither stored nor rethrown.
            condition.signal();
         }
      });

      // Waiting ignores interrupts of the calling thread, so this method returns only after the
      // forked update has ended.
      condition.awaitUninterruptibly();

      if (resultHolder.get() != null)
      {
         // Rethrows the worker's IOException on the calling thread, so processUpdate fails as if
         // the update had run inline.
         throw resultHolder.get();
      }
   }

   @Override
   protected void cwModuleDestroy(CWModuleManager moduleManager)
   {
      if (this.factory != null)
      {
         this.factory.destroy();
      }
   }

   public CWResources getFactory()
   {
      return factory;
   }

   /**
    * Feeds every entry into one hash calculator in iteration order; an empty list gives the hash
    * of no input.
    */
   private static String calcHashFromList(List<String> list)
   {
      HashCalculator l_hash = Objects.getHashCalculator();

      for (String item : list)
      {
         l_hash.update(item);
      }

      return l_hash.getHash();
   }
}
