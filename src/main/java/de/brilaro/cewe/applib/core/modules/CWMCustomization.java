/*
 * Decides which customization the running build uses and drives first-run setup from it as an
 * application module. On create it reads the active entry of a raw XML resource into a
 * PhotoworldCustomization, fills the XTCI client identity and device statistics into the
 * configuration, and returns early once setup is already complete. Otherwise it tries to finish
 * setup from the first referral (CREF) a provider chain yields, then from a lone non-generic
 * keyaccount of the group, then from a legacy setup file. Configuration changes go through mConfig
 * and are written by CWMConfiguration.commit(). The module is registered as a service at the end
 * of creation and unregistered on reset or destroy.
 */
package de.brilaro.cewe.applib.core.modules;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.brilaro.wdg.MemoryManager;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ReferralReceiver;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.AnalyticsAdjust;
import de.brilaro.cewe.applib.core.analytics.actions.RetailerAction;
import de.brilaro.cewe.applib.core.modules.cref.CREFProvider;
import de.brilaro.cewe.applib.core.modules.cref.CREF_Adjust;
import de.brilaro.cewe.applib.core.modules.cref.CREF_PlaystoreBroadcast;
import de.brilaro.cewe.applib.core.modules.cref.CREF_StubInstallerTelekom;
import de.brilaro.cewe.applib.core.modules.cref.CREF_Telekom;
import de.brilaro.cewe.applib.core.modules.cref.CREF_Type;
import de.brilaro.cewe.applib.core.modules.setup.legacy.AppSetupData;
import de.brilaro.cewe.applib.core.modules.setup.legacy.RewritingObjectInputStream;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.xtci.CREF;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.enums.KeyaccountsVisibility;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.cewe.xtci.model.Country;
import de.brilaro.cewe.xtci.model.Keyaccount;
import de.brilaro.cewe.xtci.model.Language;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.SessionStatistics;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.i18n.CountryCode;
import de.brilaro.core.i18n.UtilI8N;
import de.brilaro.core.text.UtilText;
import de.brilaro.core.xml.dom.FormatException;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLDocument;
import de.brilaro.core.xml.dom.XMLElement;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import std.services.ServiceContainer;
import std.services.Services;

/**
 * Must be created after CWMConfiguration, CWMResources and CWMAnalytics are available from the
 * module manager, since cwModuleCreate and getCREF fetch all three.
 */
public class CWMCustomization extends CWModule {
   public static final String ID = CWMCustomization.class.getName();
   /**
    * Null until cwModuleCreate has parsed the customization resource; getCustomization returns
    * whatever is stored here.
    */
   private PhotoworldCustomization mCustomization;

   private AbsApplicationCewe mContext;
   private Logger mLogger = LoggerFactory.getLogger(getClass());
   /**
    * Service registration made in the finally block of cwModuleCreate, even when creation fails;
    * reset and cwModuleDestroy remove it when present.
    */
   private ServiceContainer.DeclaredModule mRef;
   /**
    * Build flavor string that every isCust method lowercases and compares against fixed names.
    */
   private String mCustomer;
   private CWCCustomization mConfig;

   /**
    * Returns the install time in milliseconds since the epoch, or 0 when the package manager does
    * not know this package.
    */
   public static final long getAppFirstInstallTime(final Context c) {
      long ret = 0;
      try {
         // PackageInfo.firstInstallTime exists only from API 9 on, so older devices take the else
         // branch.
         if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            ret = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).firstInstallTime;
         } else {
            final ApplicationInfo appInfo = c.getPackageManager().getApplicationInfo(c.getPackageName(), 0);
            final String appFile = appInfo.sourceDir;
            // On old devices the APK file's modification time stands in, so this and
            // getAppLastUpdateTime return the same value there.
            ret = new File(appFile).lastModified();
         }
      } catch (final PackageManager.NameNotFoundException e) {
         // A missing package yields 0, which cwModuleCreate turns into the epoch date.
         ret = 0;
      }
      return ret;
   }

   /**
    * Same scheme as getAppFirstInstallTime, but reads lastUpdateTime; 0 when the package is not
    * found.
    */
   public static final long getAppLastUpdateTime(final Context c) {
      long ret = 0;
      try {
         if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            ret = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).lastUpdateTime;
         } else {
            final ApplicationInfo appInfo = c.getPackageManager().getApplicationInfo(c.getPackageName(), 0);
            final String appFile = appInfo.sourceDir;
            ret = new File(appFile).lastModified();
         }
      } catch (final PackageManager.NameNotFoundException e) {
         ret = 0;
      }
      return ret;
   }

   /**
    * Immutable-by-interface record of one customization entry, built by createActiveCustomization
    * and exposed through getCustomization.
    */
   public static class PhotoworldCustomization {

      private String id;
      private Set<Locale> deactivatedCountries;
      private boolean supportsCampaign;
      private int clientId;
      private String clientName;
      private Set<String> deactivatedProjectManagers;
      private String defaultDeactivatedArticles;

      public PhotoworldCustomization(String id, Set<Locale> deactivatedCountries, boolean supportsCampaign, int clientId,
                                     String clientName, Set<String> deactivatedProjectManagers, String defaultDeactivatedArticles) {
         this.id = id;
         // The country set is wrapped read-only; passing null throws NullPointerException here.
         this.deactivatedCountries = Collections.unmodifiableSet(deactivatedCountries);
         this.supportsCampaign = supportsCampaign;
         this.clientId = clientId;
         this.clientName = clientName;
         // Unlike the country set, the project manager set is kept as passed, without a read-only
         // wrapper.
         this.deactivatedProjectManagers = deactivatedProjectManagers;
         this.defaultDeactivatedArticles = defaultDeactivatedArticles;
      }

      /**
       * Reads the same field as isSupportsCampaign.
       */
      public boolean supportsCampaign() {
         return supportsCampaign;
      }


      public String getId() {
         return id;
      }

      public boolean isSupportsCampaign() {
         return supportsCampaign;
      }

      public int getClientId() {
         return clientId;
      }

      public String getClientName() {
         return clientName;
      }

      public Set<Locale> getDeactivatedCountries() {
         return deactivatedCountries;
      }

      public Set<String> getDeactivatedProjectManagers() {
         return deactivatedProjectManagers;
      }

      public String getDefaultDeactivatedArticles() {
         return defaultDeactivatedArticles;
      }
   }

   /**
    * The application context must be an AbsApplicationCewe, or the cast throws ClassCastException;
    * the build flavor is captured once here.
    */
   public CWMCustomization(Context context, ModuleDependency... moduleDependencies) {
      super(ID, moduleDependencies);
      mContext = (AbsApplicationCewe) context.getApplicationContext();
      mCustomer = mContext.getBuildFlavor();

   }

   @Override
   public void reset(CWModuleManager moduleManager) {
      // Drops the service registration so a later cwModuleCreate can register afresh.
      super.reset(moduleManager);
      if (mRef != null) {
         mRef.remove();
      }
   }

   /**
    * Stays true unless the first setup check in cwModuleCreate finds setup already complete, so it
    * is true on every run that performs or attempts setup.
    */
   private boolean mIsInitialSetup = true;

   public boolean isInitialSetup() {
      return mIsInitialSetup;
   }

   /**
    * Runs every setup path in order and stops at the first that finishes setup; any exception is
    * rethrown as CriticalModuleException, yet the service registration in finally still happens.
    */
   @Override
   protected void cwModuleCreate(CWModuleManager moduleManager) throws CriticalModuleException {
      try {
         CWMConfiguration cwmConfig = moduleManager.getModule(CWMConfiguration.class);

         CWMSetup.CWCSetup cfgSetup = new CWMSetup.CWCSetup(cwmConfig.getConfiguration());

         // mConfig has to be assigned before createActiveCustomization, which reads the override
         // group id from it.
         mConfig = new CWCCustomization(cwmConfig.getConfiguration());
         mCustomization = createActiveCustomization(cwmConfig.getConfiguration());
         // Stores the id of the chosen customization as the keyaccount group id in the
         // configuration.
         mConfig.setKeyaccountGroupId(mCustomization.getId());
         mConfig.isFancyStoryboardEnabled();

         // Client id and name come from the selected customization entry, so the XTCI identity
         // depends on the active XML entry.
         CWCXTCIService xtci = new CWCXTCIService(cwmConfig.getConfiguration());
         xtci.setClientId(mCustomization.getClientId());
         xtci.setClientName(mCustomization.getClientName());
         xtci.setSoftwareSource("MB");
         xtci.setClientVersion(mContext.getCEWEVersionName());

         // Install and update times of 0 become the epoch date.
         long firstInstall = getAppFirstInstallTime(getContext());
         xtci.setInstallDate(new Date(firstInstall));
         long lastUpdate = getAppLastUpdateTime(getContext());
         xtci.setLastUpdate(new Date(lastUpdate));

         // A stored keyaccount id is passed through rewriteKeyaccountId and written back; when
         // none is stored nothing changes.
         if (xtci.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger() != null) {
            xtci.setKeyaccount(rewriteKeyaccountId(xtci.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger()));
         }
         // Statistics are refreshed on every create, also when setup is already complete.
         updateStatistics(xtci);

         // whenever setup is complete, stop here
         if (cfgSetup.isSetupComplete()) {
            mLogger.info("nothing to do, setup is complete");
            // Only this early return marks the run as not initial; the later return paths leave
            // mIsInitialSetup true.
            mIsInitialSetup = false;
            return;
         }

         // whenever we have a campaign enabled build variant, maybe we get a cref
         if (mCustomization.supportsCampaign()) {

            // reset
            mConfig.setUTMKeyaccount(null);
            // Clears the previous UTM keyaccount and CREF type, so the values that remain are only
            // those set below by getCREF and a successful finishSetup.
            mConfig.setCREFType(null);

            // and possibly overwrite it with campaign data
            CREF cref = getCREF(moduleManager);
            // Campaign handling only applies when a provider delivered a CREF; otherwise control
            // falls through to the group and legacy fallbacks.
            if (cref != null) {

               // finish setup if possible
               if (finishSetup(moduleManager, cwmConfig.getConfiguration(), cref)) {

                  // if successful, remember the UTM keyaccount
                  mConfig.setUTMKeyaccount(cref.getKeyaccount());

                  // Setup is finished by the campaign, so the fallbacks below are skipped.
                  setCampaignData(moduleManager, cwmConfig, xtci, cref);
                  return;
               } else {

                  // else simply store the data, and let the next step setup the app
                  setCampaignData(moduleManager, cwmConfig, xtci, cref);
               }
            }
         }


         // whenever setup is complete, stop here
         if (cfgSetup.isSetupComplete()) {
            // Checked again before the fallbacks; when it holds, neither the group entry nor the
            // legacy file is consulted.
            return;
         }

         /*
          * So there is no setup and there is no campaign (and we do not know any details).
          * So we check for the important data for setup initialization and do the final setup.
          */
         KeyaccountGroupProvider.Entry entry = hasAlreadyEverythingForSetup(moduleManager.getModule(CWMResources.class));
         // A non-null entry means the group has exactly one non-generic keyaccount, so setup can
         // finish without asking the user.
         if (entry != null) {
            mLogger.warn("yeah, found out that I can already complete the whole setup thingy");
            // The country code is taken from the country part of the entry's locale.
            CWMSetup.finishSetup(getContext(), moduleManager, entry.getKeyaccountId(), CountryCode.getByCode(entry.getLocale().getCountry()), AbsAnalyticsCewe.PartnerSelectionType.AUTO);

         } else {
            // Eventuell die Legacy-Datei nutzen, zum Setup-Abschluss
            AppSetupData appSetupData = RewritingObjectInputStream.loadLegacy(mContext);
            // Null means no legacy setup data could be loaded, and setup stays unfinished for this
            // run.
            if (appSetupData != null) {
               mLogger.info("yeah, found out that I can already complete the whole setup thingy using legacy stuff");

               // Try to get keyaccount partner from existing setup pref
               Integer keyaccountId = appSetupData.getKeyaccountPartner();

               // In case nothing could be found, get "generic" keyaccount from setup pref
               if (keyaccountId == null) {
                  // The partner keyaccount is preferred; the general keyaccount is used only when
                  // no partner is stored.
                  keyaccountId = appSetupData.getKeyaccount();
               }
               CountryCode countryCode = CountryCode.getByCode(appSetupData.getCountryISOCode());

               CWMSetup.finishSetup(mContext, moduleManager, keyaccountId, countryCode, AbsAnalyticsCewe.PartnerSelectionType.AUTO);
               // The legacy file is deleted only after finishSetup returns normally; an exception
               // from it leaves the file for the next run.
               RewritingObjectInputStream.deleteLegacy(mContext);
            }
         }

      } catch (Exception e) {
         throw new CriticalModuleException(e);
      } finally {
         // Runs on success, early return and failure alike, so the module is provided as a service
         // in each case.
         mRef = Services.provide(mContext, this);
         mRef.start();
      }

   }

   /**
    * Writes the CREF text to the XTCI campaign entry, reports it as a campaign event, stores it in
    * mConfig and commits; a failed commit throws IOException to the caller.
    */
   private void setCampaignData(CWModuleManager moduleManager, CWMConfiguration cwmConfig, CWCXTCIService xtci, CREF cref) throws IOException {
      xtci.setCampaign(cref.toString());
      CWMAnalytics module = moduleManager.getModule(CWMAnalytics.class);
      module.getAnalytics().eventCampaign(cref.toString());

      mConfig.setCREF(cref.toString());
      cwmConfig.commit();
   }

   /**
    * Collects display, CPU, memory, disk and OS data into a SessionStatistics built from the
    * current XTCI statistics and writes the result back, overwriting the earlier values.
    */
   private void updateStatistics(CWCXTCIService xtci) {
      DisplayMetrics metrics;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
         WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
         metrics = new DisplayMetrics();
         // getRealMetrics reports the full display size on API 17 and later; older devices use the
         // resource metrics instead.
         windowManager.getDefaultDisplay().getRealMetrics(metrics);
      } else {
         metrics = mContext.getResources().getDisplayMetrics();
      }

      // Pixels are converted to density-independent points at 160 dpi per point; for example 1080
      // pixels at an xdpi of 480 gives 1080 / 3 = 360.
      int wdp = (int) (metrics.widthPixels / (metrics.xdpi / 160f));
      int hdp = (int) (metrics.heightPixels / (metrics.ydpi / 160f));


      XTCIClientData.Statistics statistics = xtci.getXTCIClientStatistics();
      SessionStatistics sessionStatistics = new SessionStatistics(statistics);
      // Reported DPI is the mean of both axes, e.g. xdpi 400 and ydpi 420 give 410.0.
      sessionStatistics.setScreenDPI((metrics.xdpi + metrics.ydpi) / 2.0);
      sessionStatistics.setScreenResolution(metrics.widthPixels, metrics.heightPixels);
      sessionStatistics.setScreenPoints(wdp, hdp);

      sessionStatistics.setCPUCores(Runtime.getRuntime().availableProcessors());
      sessionStatistics.setDevice(Build.MANUFACTURER + " " + Build.MODEL); // for example "Samsung GT-I9505"
      sessionStatistics.setDistributionChannel("PlayStore"); // hardcoded

      sessionStatistics.setRAM(MemoryManager.getPhysicalMemorySize());
      sessionStatistics.setFreeDiskSpace(mContext.getFilesDir().getFreeSpace());
      sessionStatistics.setSoftwareSource("MB"); // hardcoded
      sessionStatistics.setOS("Android");
      sessionStatistics.setOSVersion("" + Build.VERSION.SDK_INT);
      sessionStatistics.setOSArch(System.getProperty("os.arch"));

      // override
      xtci.setXTCIClientStatistics(sessionStatistics.asStatistics());
   }

   public boolean isCustPixum() {
      // One of two flavor names matches, compared after lowercasing, so mixed-case flavors such as
      // a capitalised variant still match.
      return (mCustomer.toLowerCase().equals("photoworldpixum") || mCustomer.toLowerCase().equals("photoworldpixum_huawei"));
   }

   public boolean isCustKruidvat() {
      return mCustomer.toLowerCase().equals("photoworldkruidvat");
   }

   public boolean isCustLeclerc() {
      return mCustomer.toLowerCase().equals("photoworldleclerc");
   }

   public boolean isCustHartlauer() {
      return mCustomer.toLowerCase().equals("photoworldhartlauer");
   }

   public boolean isCustSmartphoto() {
      return mCustomer.toLowerCase().equals("photoworldsmartphoto");
   }

   public boolean isCustDm() {
      return mCustomer.toLowerCase().equals("photoworlddm");
   }

   public boolean isCustFnac() {
      return mCustomer.toLowerCase().equals("photoworldfnac");
   }

   public boolean isCustPhooto() {
      return mCustomer.toLowerCase().equals("photoworldphooto");
   }

   public boolean isCustSmilebooks() {
      return mCustomer.toLowerCase().equals("photoworldsmilebooks");
   }

   public boolean isCustMigros() {
      return mCustomer.toLowerCase().equals("photoworldmigros");
   }

   public boolean isCustSystemeU() {
      return mCustomer.toLowerCase().equals("photoworldsysteme_u");
   }

   public boolean isCustCardiety() {
      return mCustomer.toLowerCase().equals("cardiety");
   }

   /**
    * True when the flavor matches any of the twelve single-customer checks above; false for every
    * other flavor.
    */
   public boolean isSingleCustomer() {
      return isCustDm()
              || isCustFnac()
              || isCustHartlauer()
              || isCustKruidvat()
              || isCustLeclerc()
              || isCustMigros()
              || isCustPhooto()
              || isCustPixum()
              || isCustSmartphoto()
              || isCustSmilebooks()
              || isCustSystemeU()
              || isCustCardiety();
   }

   /**
    * Determine whether exactly one non-generic keyaccount is available for the keyaccount group.
    *
    * @return the keyaccount that can be used or null
    */
   public KeyaccountGroupProvider.Entry hasAlreadyEverythingForSetup(CWMResources cwmResources) throws EntityNotFoundException {
      // Looks up the entries of the keyaccount group stored in mConfig, so cwModuleCreate must
      // have set mConfig first.
      KeyaccountGroupProvider keyaccountGroupProvider = cwmResources.getFactory().getKeyaccountGroupProvider();
      List<KeyaccountGroupProvider.Entry> entry = keyaccountGroupProvider.getEntries(mConfig.getKeyaccountGroup());
      // Exactly one entry, non-null and not generic, qualifies; zero, several or a generic entry
      // all give null.
      if (entry.size() == 1 && entry.get(0) != null && entry.get(0).isGeneric() == false) {
         return entry.get(0);
      } else {
         return null;
      }
   }

   /**
    * @param source may be pending, just use the raw config
    * @return true if setup could be finished
    */
   private boolean finishSetup(CWModuleManager moduleManager, TypedMap source, CREF cref) {
      // determine locale from xtci
      // determine matching keyacc. from cref
      // if yes, finish setup
      try {
         // prepare
         TypedMap config = TypedMap.copy(source);

         // The CREF keyaccount is set on a service built over TypedMap.copy(source) rather than on
         // source itself, so the ordering-details request uses the CREF keyaccount.
         CWCXTCIService xtciService = new CWCXTCIService(config);
         xtciService.setKeyaccount(cref.getKeyaccount());

         XTCIImpl xtci = new XTCIImpl();


         // determine country ...
         OrderingDetailsResponse orderingDetailsResponse = xtci.getOrderingDetails(
                 xtciService.getXTCIServerData(),
                 xtciService.getXTCIClientData());

         // Only the first country and first language of the response form the locale; if a list is
         // empty the exception lands in the catch below and the method returns false.
         Country country = orderingDetailsResponse.getContent().getCountries().getCountries().get(0);
         Language language = orderingDetailsResponse.getContent().getLanguages().getLanguages().get(0);
         Locale locale = new Locale(language.getId(), country.getId());
         // and keyaccount
         KeyaccountGroupProvider.Entry groupEntry =
                 moduleManager.getModule(CWMResources.class)
                         .getFactory()
                         .getKeyaccountGroupProvider()
                         .getEntry(mConfig.getKeyaccountGroup(), locale);

         // For these two flavors the CREF keyaccount must equal the group entry for the locale; a
         // mismatch falls through to the throw below.
         if (isCustKruidvat() || isCustPixum()) {
            if (groupEntry != null && groupEntry.getKeyaccountId() == cref.getKeyaccount()) {
               mLogger.warn("got Kruidvat keyaccount {} and verified it to {}", groupEntry, locale);
               CWMSetup.finishSetup(getContext(), moduleManager, groupEntry.getKeyaccountId(), CountryCode.getByCode(locale.getCountry()), AbsAnalyticsCewe.PartnerSelectionType.AUTO);
               return true;
            }

         } else {
            // check if the very keyaccount exists for that locale
            for (Keyaccount keyaccount : xtci.getKeyaccounts(
                    xtciService.getXTCIServerData(),
                    xtciService.getXTCIClientData(),
                    groupEntry.getKeyaccountId(),
                    1,
                    null,
                    KeyaccountsVisibility.ALL).getContent().getKeyaccounts()) {
               // Any keyaccount in the returned list whose id equals the CREF keyaccount finishes
               // setup; a null groupEntry above ends in the catch instead.
               if (keyaccount.getId() == cref.getKeyaccount()) {
                  mLogger.warn("got UTM keyaccount {} and verified it to {}", keyaccount, locale);
                  CWMSetup.finishSetup(getContext(), moduleManager, keyaccount.getId(), CountryCode.getByCode(locale.getCountry()), AbsAnalyticsCewe.PartnerSelectionType.AUTO);
                  return true;
               }

            }
         }

         // Reached when no match was found; the throw routes this case into the catch so it is
         // logged and reported as false.
         throw new RuntimeException("was not able to verify keyaccount " + cref.getKeyaccount());

      } catch (Exception e) {
         LoggerFactory.getLogger(getClass()).error("failed to finishSetup by cref", e);
         // Every failure, network or verification, becomes false, and cwModuleCreate then stores
         // the campaign data and tries the fallbacks.
         return false;
      }


   }


   public Context getContext() {
      return mContext;
   }

   public PhotoworldCustomization getCustomization() {
      return mCustomization;
   }

   @Override
   protected void cwModuleDestroy(CWModuleManager moduleManager) {
      if (mRef != null) {
         mRef.remove();
      }
   }

   public CWCCustomization getConfiguration() {
      return mConfig;
   }

   /**
    * Parses the raw customizations resource and returns the child whose keyaccountGroup attribute
    * equals the root's active attribute, or the override id from mConfig when one is set.
    */
   private PhotoworldCustomization createActiveCustomization(TypedMap config) throws IOException, ParserConfigurationException, SAXException, FormatException {
      String actC = mConfig.getOverrideKeyaccountGroupId();
      // A blank override such as "  " counts as no override.
      if (actC != null && actC.trim().length() == 0) {
         actC = null;
      }

      InputStream in = getContext().getResources().openRawResource(R.raw.customizations);
      try {
         XMLDocument doc = XML.load(in);
         String activeConfigurationId = doc.getDocumentElement().getAttribute("active");
         if (actC != null) {
            // dirty debug hack
            mLogger.warn("OVERRIDE ACTIVE CUSTOMIZATION FROM XML: {} instead of {}", actC, activeConfigurationId);
            activeConfigurationId = actC;
         }

         for (XMLElement e : doc.getDocumentElement().getChildElements()) {
            // Children are tried in document order and the first match wins, so duplicate group
            // ids after it are ignored.
            if (activeConfigurationId.equals(e.getAttribute("keyaccountGroup"))) {

               // Every matching entry needs xtci and etc children, and deactivatedCountries, for
               // these lookups to succeed.
               int clientId = e.getChildElement("xtci").getAttributeAsInt("clientId");
               String clientName = e.getChildElement("xtci").getAttribute("clientName");
               boolean supportsCampaign = e.getChildElement("etc").getAttributeAsBoolean("campaignBroadcast");

               Set<Locale> deactivatedCountries = new HashSet<Locale>();
               for (XMLElement countryElement : e.getChildElement("deactivatedCountries").getChildElements()) {
                  Locale locale = UtilI8N.getLocaleFromString(countryElement.getAttribute("locale"));
                  if (locale == null) {
                     // Any locale attribute that cannot be parsed aborts parsing, which
                     // cwModuleCreate turns into CriticalModuleException.
                     throw new RuntimeException("you misconfigured customizations.xml");
                  }
                  deactivatedCountries.add(locale);
               }

               String activeArticles = null;

               // get default articles from customization
               XMLElement defArtElement = e.getChildElement("deactivatedArticles");
               if (defArtElement != null) {

                  activeArticles = defArtElement.getAttribute("articles");
                  if (activeArticles != null) {

                     // When the entry lists deactivated articles, they replace the default of the
                     // disabledArticles entry in the passed configuration; the current value is
                     // only logged.
                     String currentConfig = config.getEntry("disabledArticles").getValue();
                     LoggerFactory.getLogger(getClass()).debug("currentConfig={} und buildtype={}", currentConfig, AppLibSpecificsFactory.getAppSpecifics().getBuildType());
                     // replace default value
                     config.getEntry("disabledArticles").setDefaultValue(activeArticles);
                  }
               }


               // get deactivated project managers
               TreeSet<String> deactivatedProjectManagers = new TreeSet<String>();
               String projectManagers = e.getChildElement("etc").getAttribute("deactivatedProjectManagers");
               if (projectManagers != null) {
                  // The attribute is split on '|', so "a|b|a" yields the sorted set {a, b}; a
                  // missing attribute gives an empty set.
                  String[] managers = UtilText.split(projectManagers, '|');
                  for (String manager : managers) {
                     deactivatedProjectManagers.add(manager);
                  }
               }

               return new PhotoworldCustomization(activeConfigurationId, deactivatedCountries, supportsCampaign, clientId, clientName, deactivatedProjectManagers, activeArticles);
            }
         }

         // No entry matched the chosen id, so there is no customization to return.
         throw new InternalError("active declaration from raw/customizations is undeclared: " + activeConfigurationId);
      } finally {
         // The resource stream is closed on every exit, including the throws above.
         in.close();
      }
   }


   /**
    * Asks the CREF providers in a fixed order and returns the first non-null CREF, recording its
    * type and a retailer event; returns null when no provider yields one.
    */
   private CREF getCREF(CWModuleManager moduleManager) throws InterruptedException, XTCIException {
      CWMAnalytics cwmAnalytics = (CWMAnalytics) moduleManager.getPendingModule(CWMAnalytics.ID);
      AnalyticsAdjust analyticsAdjust = cwmAnalytics.getAnalytics(AnalyticsAdjust.class);

      CWMConfiguration cwmConfig = moduleManager.getModule(CWMConfiguration.class);

      CREFProvider[] crefProviders;

      // The CREF_Telekom provider is only asked while the device is not yet marked by
      // isTelekomDevice.
      if (!mConfig.isTelekomDevice()) {
         CREF_Telekom crefTelekom = new CREF_Telekom(getContext(), mConfig, cwmConfig);

         crefProviders = new CREFProvider[]{
                 new CREF_PlaystoreBroadcast(getContext()),
                 new CREF_StubInstallerTelekom(getContext()),
                 new CREF_Adjust(getContext(), analyticsAdjust),
                 crefTelekom
         };
         // remember this device as Telekom device if the Telekom provider delivers a CREF
         setTelekomDevice(cwmConfig, crefTelekom);
      } else {
         crefProviders = new CREFProvider[]{
                 new CREF_PlaystoreBroadcast(getContext()),
                 new CREF_StubInstallerTelekom(getContext()),
                 new CREF_Adjust(getContext(), analyticsAdjust),
         };
         // reset a previously stored Telekom CREF
         if (mConfig.getCREF() != null && mConfig.getCREF().getCreativeInfo().equals("telekom")) {
            mConfig.setUTMKeyaccount(null);
            mConfig.setCREF(null);
            mConfig.setCREFType(null);
            try {
               cwmConfig.commit();
            } catch (IOException e) {
               LoggerFactory.getLogger(getClass()).error("Failed to commit CREF-reset!");
            }
         }
      }

      // A provider that throws is logged and skipped, so one failing source does not stop later
      // ones.
      for (CREFProvider cp : crefProviders) {
         try {
            CREF cref = cp.getCREF();
            if (cref != null) {

               if (cp instanceof CREF_PlaystoreBroadcast) {
                  mConfig.setCREFType(CREF_Type.UTM);
                  cwmAnalytics.getAnalytics().eventRetailer(RetailerAction.GOOGLEPLAY);

               } else if (cp instanceof CREF_Adjust) {
                  mConfig.setCREFType(CREF_Type.ADJUST);
                  cwmAnalytics.getAnalytics().eventRetailer(RetailerAction.ADJUST);

               } else if (cp instanceof CREF_StubInstallerTelekom) {
                  mConfig.setCREFType(CREF_Type.STUB);
                  // Special treatment for Telekom
                  setTelekomDevice(cwmConfig, cp);
                  cwmAnalytics.getAnalytics().eventRetailer(RetailerAction.STUB_TELEKOM);

               } else if (cp instanceof CREF_Telekom) {
                  mConfig.setCREFType(CREF_Type.TELEKOM_PREINST);
                  cwmAnalytics.getAnalytics().eventRetailer(RetailerAction.STUB_TELEKOM);

               }

               // The stub installer CREF file is deleted whichever provider succeeded, and the
               // CREF type change is committed.
               CREF_StubInstallerTelekom.deleteCREFFileIfExists(getContext());
               try {
                  cwmConfig.commit();
               } catch (IOException e) {
                  LoggerFactory.getLogger(getClass()).error("Failed to commit CREF-reset!");
               }
               return cref;
            } else {
               LoggerFactory.getLogger(getClass()).error("{} delivered no cref", cp);
            }
         } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error("failed to get data from crefprovider", e);
         }
      }
      return null;
   }

   /**
    * Clears every stored referral source: the receiver store, the Adjust fingerprint and the CREF
    * values in mConfig, then commits; a commit failure is only logged.
    */
   public void killallCREFs(CWModuleManager moduleManager) {
      CWMConfiguration cwmConfig = moduleManager.getModule(CWMConfiguration.class);

      ReferralReceiver.CREFStore cref = new ReferralReceiver.CREFStore(getContext());
      cref.clearCREF();

      CWMAnalytics.removeAdjustFingerPrint(getContext());

      mConfig.setUTMKeyaccount(null);
      mConfig.setCREF(null);
      mConfig.setCREFType(null);
      try {
         cwmConfig.commit();
      } catch (IOException e) {
         LoggerFactory.getLogger(getClass()).error("Failed to commit CREF-reset!");
      }
   }

   /**
    * Sets the device flag to true only when the provider yields a CREF; it never resets the flag,
    * and errors are logged, not thrown.
    */
   private void setTelekomDevice(CWMConfiguration cwmConfig, CREFProvider cp) {
      try {
         CREF cref = cp.getCREF();
         if (cref != null) {
            mConfig.setTelekomDevice(true);
            cwmConfig.commit();
         }
      } catch (Exception e) {
         LoggerFactory.getLogger(getClass()).error("failed to get data from crefprovider", e);
      }

   }

   private int rewriteKeyaccountId(int keyaccountId) {
      // One specific keyaccount id is mapped to another; every other id is returned unchanged.
      if (keyaccountId == 14695) {
         return 12611;
      }
      return keyaccountId;
   }
}
