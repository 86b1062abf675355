/*
 * Application object for the app. It gives build metadata to its base class and assembles the list
 * of modules the module manager runs, each naming its dependencies by module ID. Two of those
 * modules, the XTCI service and the XTCI data update, also publish themselves in the service
 * container when created; the activity's waits depend on those registrations. On creation it
 * installs management console hooks and cheat codes, then sets up the MAIC enabled flag from the
 * configuration. The MaicService is stored in a ConditionalValue, filled by setMaicService and
 * read by getMaicService.
 */
package de.brilaro.cewe.cewefotowelt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.calendar.ui.task.assistent.UIS_AssistentStyleCAL;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.IApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCache;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMFinish;
import de.brilaro.cewe.applib.core.modules.CWMFonts;
import de.brilaro.cewe.applib.core.modules.CWMFulfillment;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.modules.ServiceCacheObserver;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.utils.push.PushNotificationManager;
import de.brilaro.cewe.applib_book.MaicApplication;
import de.brilaro.cewe.applib_book.maic.model.MaicService;
import de.brilaro.cewe.applib_book.utils.UtilPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.DesignTests;
import de.brilaro.cewe.resources.Version;
import de.brilaro.cewe.resources.module.CWMResourcesUpdateXTCIData;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.core.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.Services;

public class ApplicationCeweFotowelt extends AbsApplicationCewe implements IApplicationCewe, MaicApplication {

    /**
     * Written by setMaicService and read through get in getMaicService.
     */
    ConditionalValue<MaicService> mMaicService = new ConditionalValue<>();

    @Override
    public int getAppNameResource() {
        return R.string.app_name;
    }

    @Override
    public String getCEWEVersionName() {
        return GlobalConfig.getCEWE_VERSION_NAME();
    }

    @Override
    protected int getBlobStoreVersion() {
        return GlobalConfig.BLOB_STORE_VERSION;
    }

    @Override
    public String getBuildAppstore() {
        return BuildConfig.APPSTORE;
    }

    @Override
    public String getBuildFlavor() {
        return BuildConfig.FLAVOR;
    }

    @Override
    public String getBuildPackageName() {
        return BuildConfig.APPLICATION_ID;
    }

    /**
     * Build metadata as JSON for the base class. Each key is a snake_case name for a BuildConfig
     * field, for example repoversion and shortrepoversion for REPOREVISION and SHORTREPOREVISION.
     */
    @Override
    protected JSONObject describeBuildConfig() {
        JSONObject o = new JSONObject();
        o.put("debug", BuildConfig.DEBUG);
        o.put("application_id", BuildConfig.APPLICATION_ID);
        o.put("build_type", BuildConfig.BUILD_TYPE);
        o.put("flavor", BuildConfig.FLAVOR);
        o.put("version_code", BuildConfig.VERSION_CODE);
        o.put("version_name", BuildConfig.VERSION_NAME);
        o.put("appstore", BuildConfig.APPSTORE);

        o.put("branch", BuildConfig.BRANCH);
        o.put("build_date", BuildConfig.BUILDDATE);
        o.put("build_repoid", BuildConfig.BUILDREPOID);
        o.put("host", BuildConfig.HOST);
        o.put("projects_folder", BuildConfig.PROJECTS_FOLDER);
        o.put("repoversion", BuildConfig.REPOREVISION);
        o.put("shortrepoversion", BuildConfig.SHORTREPOREVISION);

        return o;
    }

    @Override
    protected CWMAnalytics createAnalytics(ServiceCacheObserver obs) {
        // Analytics reads the same configuration file that configureCEWE hands to
        // CWMConfiguration.
        File configurationFile = getConfigurationFile();
        return new CWMAnalytics(obs, GlobalConfig.BUILD, this, configurationFile);
    }

    /**
     * Builds the module list for the module manager. Dependencies are declared through
     * ModuleDependency IDs. CWMFinish depends on fonts, cart and fulfillment, and the activity's
     * final setup waits for CWMFinish to be running.
     */
    @Override
    protected List<CWModule> configureCEWE(ServiceCacheObserver obs) {
        final File configurationFile = getConfigurationFile();
        List<CWModule> modules = new ArrayList<>();
        modules.add(createAnalytics(obs));
        modules.add( new CWMConfiguration(this, configurationFile));
        modules.add(new CWMCache(obs, new ModuleDependency(CWMConfiguration.ID)));
        // The resources module receives the bundled database's zip name, file name, MD5 and both
        // sizes, all taken from Version.
        modules.add(new CWMResources(this, new de.brilaro.cewe.resources.module.CWMResources.ResourceDatabase(Version.getZipFilename(),
                                                                 Version.getDatabaseFilename(),
                                                                 Version.getDatabaseMD5(),
                                                                 Version.getDatabaseSize(),
                                                                 Version.getDatabaseCompressedSize()), null));

        modules.add(new CWMCustomization(getApplicationContext(), new ModuleDependency(de.brilaro.cewe.resources.module.CWMResources.ID), new ModuleDependency(CWMAnalytics.ID)));
        modules.add(new CWMFonts(this, new ModuleDependency(de.brilaro.cewe.resources.module.CWMResources.ID)));
        // Setup is bound to the PHOTOBOOK shipping group id and depends on configuration and
        // customization.
        modules.add(new CWMSetup(this, ShippingGroup.PHOTOBOOK.getId(), new ModuleDependency(CWMConfiguration.ID), new ModuleDependency(CWMCustomization.ID)));
        modules.add(new CWMCart(this, CWMWorkspace.class, CWMWorkspace.ID));
        // XTCI service variant that publishes itself as a container service on creation and
        // removes that registration on reset and on destroy. The activity waits for this service
        // before setting up DLC.
        modules.add(new CWMXTCIService(getReloadableResourceCache(), new ModuleDependency(CWMSetup.ID), new ModuleDependency(de.brilaro.cewe.resources.module.CWMResources.ID)) {
            ServiceContainer.DeclaredModule mService = null;

            @Override
            protected void cwModuleCreate(CWModuleManager man) {

                // The finally block gives this module to the article provider even when base
                // creation throws, so the provider holds the XTCI reference in either case.
                try {
                    super.cwModuleCreate(man);
                    // A registration left over from an earlier create is removed first, so at most
                    // one registration is held.
                    if (mService != null) {
                        mService.remove();
                        mService = null;
                    }
                    mService = Services.provide(ApplicationCeweFotowelt.this, this);
                    mService.start();
                } finally {
                    man.getModule(de.brilaro.cewe.resources.module.CWMResources.class).getFactory().getArticleProvider().setXTCI(this);

                }
            }

            @Override
            public void reset(CWModuleManager man) {
                super.reset(man);
                if (mService != null) {
                    mService.remove();
                    mService = null;
                }
            }

            @Override
            public void onModuleDestroy(CWModuleManager man) {
                super.onModuleDestroy(man);
                if (mService != null) {
                    mService.remove();
                    mService = null;
                }
            }

            @Override
            public XTCIService getXTCI() {
                return super.getXTCI();
            }

            // Push token for the service's first initialization. If fetching is interrupted or
            // fails, the error is logged and null is returned.
            @Override
            public String getInitialPushToken() {
                try {
                    return PushNotificationManager.getPushToken();
                } catch (InterruptedException | ExecutionException e) {
                    LoggerFactory.getLogger(PushNotificationManager.class).error("failed to init xtci service push token on first try", e);
                    return null;
                }
            }
        });
        modules.add(new CWMWorkspace(this, new ModuleDependency(de.brilaro.cewe.resources.module.CWMResources.ID), new ModuleDependency(CWMCustomization.ID),new ModuleDependency(CWMXTCIService.ID)));
        // registered as a service once created, like the XTCI module: the start screen's categories wait for it
        modules.add(new CWMResourcesUpdateXTCIData() {
            ServiceContainer.DeclaredModule mService = null;

            @Override
            protected void cwModuleCreate(CWModuleManager man) throws CriticalModuleException {
                // Base creation runs first, so a CriticalModuleException propagates before any
                // registration and no service is provided in that case.
                super.cwModuleCreate(man);
                if (mService != null) {
                    mService.remove();
                    mService = null;
                }
                mService = Services.provide(ApplicationCeweFotowelt.this, this);
                mService.start();
            }
        });
        modules.add(new CWMFulfillment(this));
        modules.add(new CWMFinish(this, new ModuleDependency(CWMFonts.ID), new ModuleDependency(CWMCart.ID), new ModuleDependency(CWMFulfillment.ID)));
        return modules;
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }


    @Override
    public void onCreate() {

        // Console hooks and cheat codes are set up after base creation. setupMaic then waits for
        // the configuration module.
        super.onCreate();
        UtilPhotobook.setupManagementConsole();
        UIS_AssistentStyleCAL.setupManagementConsole();
        DesignTests.initCheatCodes();
        setupMaic();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }


    /**
     * Throws IllegalStateException while MAIC is disabled for this context. Otherwise it returns
     * the value from mMaicService.get and passes its InterruptedException on to the caller.
     */
    @Override
    public synchronized MaicService getMaicService() throws InterruptedException {
        if(!MaicService.isMaicEnabled(this)){
            throw new IllegalStateException("maic service not enabled");
        }
        return mMaicService.get();
    }

    @Override
    public void setMaicService(MaicService service) {
        mMaicService.set(service);
    }

    @SuppressLint("MissingPermission")
    public synchronized void setupMaic(){
        // Once CWMConfiguration is running, the MAIC enabled flag is copied from the photoworld
        // configuration into MaicService.
        Services.runOnce(this, ServiceDSL.ifExport(CWMConfiguration.class, ServiceContainer.ServiceStatus.Running),
            ()-> MaicService.setMaicEnabled(this, getCEWEModuleManager().getModule(CWMConfiguration.class).getPhotoworldConfiguration().isMAICEventsEnabled())
        );

        // Console toggle. It flips the configuration flag, copies it to MaicService, then reads it
        // back to show a toast. For example, a flag that was off becomes on and the toast shows
        // "MAIC events ON".
        ViewManagementConsole.sToggleMaicEvents = controller -> {
            CWMConfiguration.CWCConfigPhotoworld configPhotoworld = controller.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration();
            configPhotoworld.setMAICEventsEnabled(!configPhotoworld.isMAICEventsEnabled());
            MaicService.setMaicEnabled(this, configPhotoworld.isMAICEventsEnabled());
            String message = "MAIC events " + (MaicService.isMaicEnabled(this) ? "ON" : "OFF");
            Toast.makeText(de.brilaro.cewe.cewefotowelt.ui.UIController.getInstance(this).getActivity(), message, Toast.LENGTH_SHORT).show();
        };
    }
}
