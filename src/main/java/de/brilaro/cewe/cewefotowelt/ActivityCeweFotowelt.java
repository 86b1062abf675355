/*
 * Main activity setup. It declares service modules for the app's UIController, its URI parser and
 * the start screen categories, and adds the app's bundled Android resources as a data source once
 * the pool is running. Then it chains one-shot callbacks that each wait for certain services to
 * reach Running. Those callbacks set up a waiting screen, hook the internet error dialog, set up
 * and prefetch DLC content in a forked task, and run library setup. Once resource compacting is
 * done, they choose the first real screen. Along the way, the configuration's global orientation
 * flags are synced with the activity's locked orientation.
 */
package de.brilaro.cewe.cewefotowelt;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.brilaro.datasource.androidresource.DataSourceAndroidRes;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.app2.service.ServiceAndroidCrashUI;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.IActivityCewe;
import de.brilaro.cewe.applib.core.dlc.DLCManagerFactory;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMFinish;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.modules.CeweUriParser;
import de.brilaro.cewe.applib.core.modules.ResourcesWizCompacter;
import de.brilaro.cewe.applib.core.ui.dialog.CWInternetErrorCallback;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.appsetup.SetupProgress;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_Wait;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.googlePhotosMigration.GooglePhotosMigrationUI;
import de.brilaro.cewe.applib.postcard.ui.task.style.UIS_Style;
import de.brilaro.cewe.applib.print.applib_print;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.DfmOrderManager;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.UIS_DfmStickyCode;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.cewe.applib_book.applib_book;
import de.brilaro.cewe.cewefotowelt.modules.CeweUriParserFotowelt;
import de.brilaro.cewe.cewefotowelt.service.ServicePrefetchDLC;
import de.brilaro.cewe.cewefotowelt.service.ServiceStartScreenCategories;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.ProjectSpecificsFotowelt;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWMResourcesUpdateXTCIData;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.concurrent.Forked;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

import std.Procedure;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.datasource.DataSourcePool;
import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.Services;

public class ActivityCeweFotowelt extends AbsActivityCewe<ApplicationCeweFotowelt> implements IActivityCewe {

    /**
     * Installs UIS_Style's template renderer as the management console's postcard hook. The field
     * is static, so each new instance writes the same reference again.
     */
    public ActivityCeweFotowelt() {
        ViewManagementConsole.sRenderPostcardStyles = UIS_Style::renderAllStyleTemplates;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void initModules() {
        // Declares the UIController service. The After annotation orders its creation after
        // ServiceAndroidCrashUI and DataSourcePool.
        getServiceContainer().declare(new ServiceDSL.Module(){
            ServiceDSL.require<ServiceActivityEvents<AbsActivityCewe>> activityEvents;
            ServiceDSL.require<ServicePermissions<AbsActivityCewe>> permissions;
            ServiceDSL.require<UIProperties> uiProperties;

            Executor looper =Exec.inMain();
            @ServiceDSL.After({ServiceAndroidCrashUI.class, DataSourcePool.class})
            ServiceDSL.export<UIController> create=()->{
                // The future manager and the controller refer to each other, so the manager
                // receives its controller only after the controller is built.
                DefaultFutureManager manager = new DefaultFutureManager();
                UIController controller = new UIController( activityEvents.require(), manager, permissions.require());
                manager.setUIController(controller);
                // Errors that reach the controller are shown in an exception dialog and reported
                // as handled by returning true.
                controller.setErrorHandler((ex)->{
                    DefaultFutureManager.showExceptionDialog(controller,ex,null,null,null);
                    return true;
                });
                return controller;
            };
        });

        // Runs once DataSourcePool is running. It wraps the app's drawable and raw resources,
        // keyed by the build version code, into one data source. That source is added to the pool
        // and also handed to ArtworkDrawer.
        Services.runOnce(this,
                ServiceDSL.ifExport(DataSourcePool.class, ServiceContainer.ServiceStatus.Running),
                ()->{
                    DataSourceAndroidRes res = new DataSourceAndroidRes(getApplicationContext(),BuildConfig.VERSION_CODE,String.valueOf(BuildConfig.VERSION_CODE), R.drawable.class, R.raw.class);
                    SourceManager.getDSP().add(res);
                    ArtworkDrawer.setAppResources(res);
                });
        // Exports this app's parser variant under the CeweUriParser type, which the final setup
        // callback below looks up.
        getServiceContainer().declare(new ServiceDSL.Module() {
            ServiceDSL.require<ServiceActivityEvents<AbsActivityCewe>> events;
            ServiceDSL.export<CeweUriParser> parser = ()->new CeweUriParserFotowelt(events.require());
        });
        // Superclass modules are declared after the UIController and the parser. The start screen
        // module and initEventHandler follow once all of those are declared.
        super.initModules();
        getServiceContainer().declare(new ServiceDSL.Module() {
            ServiceDSL.require<ServiceActivityEvents<ActivityCeweFotowelt>> events;
            ServiceDSL.require<UIController> uiController;
            // ServiceStartScreenCategories is built only after CWMResourcesUpdateXTCIData. The
            // application publishes that module as a service when the module is created.
            @ServiceDSL.After(CWMResourcesUpdateXTCIData.class)
            ServiceDSL.export<ServiceStartScreenCategories> serviceStartScreenCategories = ()->
                    new ServiceStartScreenCategories(uiController.require());
        });
        initEventHandler();
    }

    @Override
    protected void initEventHandler() {
        // When UIController and CWModuleManager are both available, a forward move to a UIS_Wait
        // screen is prepared and the SetupProgress operation is started. That progress is stopped
        // later, when a screen is chosen from an intent URI.
        UIStates.setGoingForward(this,UIController.class, CWModuleManager.class,(controller,manager)->{
            SetupProgress.setModuleManager(manager);
            SetupProgress.startOperation(false);
            return new UIS_Wait(controller,false);
        });
        EventHandlerInitializer eventHandlerInitializer = new EventHandlerInitializer();
        eventHandlerInitializer.init(this);


        // Nested waits: first for the lifecycle UIController, then for CWMAnalytics running. Only
        // then is the default internet error callback installed. The cast requires the lifecycle
        // controller to be the app library's UIController.
        Services.runOnce(this,
                de.brilaro.android.core.ui.lifecycle.UIController.class,
                (de.brilaro.android.core.ui.lifecycle.UIController controller)->
                        Services.runOnce(this, ServiceDSL.ifExport(CWMAnalytics.class, ServiceContainer.ServiceStatus.Running), CWMAnalytics.class, (analytics)->
                                Dlg.setDefaultInternetErrorCallback(new CWInternetErrorCallback((de.brilaro.cewe.applib.core.ui.UIController)controller))));
        // Waits for the app's UIController to run, then for CWMXTCIService. After that, DLC
        // manager creation and prefetch run inside a forked task.
        Services.runOnce(this,
                ServiceDSL.ifExport(UIController.class, ServiceContainer.ServiceStatus.Running),
                ()-> Services.runOnce(this,
                        ServiceDSL.ifExport(CWMXTCIService.class,ServiceContainer.ServiceStatus.Running),
                        UIController.class,
                        (con)->{
                Forked.fork(()->{
                    DLCManager dlcManager = DLCManagerFactory.createDLCManager(con);
                    // The resources factory is given the DLC manager before prefetch, which
                    // receives that same factory and manager.
                    con.getCEWE().getModule(CWMResources.class).getFactory().setDlcManager(dlcManager);
                    ServicePrefetchDLC.prefetch(
                        con.getContext(), con.getCEWE().getModule(CWMResources.class).getFactory(),dlcManager);
                });
            }));
        // After CWMFinish runs, GooglePhotosMigrationUI prepares in a forked task. An interruption
        // simply ends that work.
        Services.runOnce(this,
                ServiceDSL.ifExport(CWMFinish.class, ServiceContainer.ServiceStatus.Running),
                ()-> Forked.fork(()->{
                    try {
                        GooglePhotosMigrationUI.doBackgroundPreparation(this);
                    } catch (InterruptedException e) {
                        /* we are done*/
                    }
                })
        );
        Services.runOnce(this,
                ServiceDSL.ifExport(CWMFinish.class, ServiceContainer.ServiceStatus.Running),
                CWMFinish.class,
                (m)->{
                    // Print and book library setup happens once CWMFinish is running.
                    applib_print.setup(this);
                    applib_book.setup();
                });

        // Final setup step. It waits for CWMFinish, then for resource compacting to be done, with
        // the parser, controller, configuration and finish module in hand. The screen choice then
        // runs as a background task.
        Services.runOnce(this,
                ServiceDSL.ifExport(CWMFinish.class, ServiceContainer.ServiceStatus.Running),
                CWMFinish.class,
                (m)->{
                    // An IllegalStateException from registering the inner wait is logged at info
                    // level, because the activity may already be gone.
                    try {
                            Services.runOnce(this,
                                ServiceDSL.ifExport(ResourcesWizCompacter.ResourcesWizCompactingDone.class, ServiceContainer.ServiceStatus.Running),
                                CeweUriParser.class,UIController.class, CWMConfiguration.class,CWMFinish.class, (parser, con,configuration, finish) ->
                            Task.create(Exec.inBackground(),()->{
                                // A saved start intent becomes the activity's intent and is then
                                // cleared, so later runs of this block do not restore it again.
                                if(mOriginalStartIntent.get() != null){
                                    setIntent(mOriginalStartIntent.get());
                                    mOriginalStartIntent.set(null);
                                }
                                con.notifySetupCeweIsDone();
                                configureGlobalLandscape(configuration);

                                // URIs that arrive later through this callback take the same path
                                // as a custom first state: stop the setup progress and switch the
                                // UI state from the intent URI.
                                parser.registerCallback(new Procedure<Uri>() {
                                    @Override
                                    @NotNull
                                    public void apply(@NotNull Uri uri1) {
                                        SetupProgress.stopOperation();
                                        parser.switchUIStateFromIntentUri(UIStates.UIDirection.Forward, con);
                                    }
                                });
                                // A custom first UI state from the intent takes priority over the
                                // development and start screens, and the sticky order check is
                                // skipped.
                                if (parser.hasCustomFirstUIS()) {
                                    SetupProgress.stopOperation();
                                    parser.switchUIStateFromIntentUri(UIStates.UIDirection.Forward, con);

                                } else {
                                    // Development mode in the photoworld configuration sends the
                                    // user to the development screen instead of the start screen.
                                    if (configuration.getPhotoworldConfiguration().isDevelopmentMode()) {
                                        ProjectSpecifics.switchToUISDevelopment(UIStates.UIDirection.Forward, con);
                                    } else {
                                        ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Forward, con);
                                    }
                                    DfmOrder sticky = DfmOrderManager.getLastStickyOrder(con.getContext());
                                    // A stored sticky order adds a UIS_DfmStickyCode screen,
                                    // moving forward past the start or development screen.
                                    if (sticky != null) {
                                        UIStates.setGoing(UIStates.UIDirection.Forward, con, () ->
                                                new UIS_DfmStickyCode(con, sticky));
                                    }
                                }
                            return Result.none();
                        }));
                    } catch (IllegalStateException ise) {
                        LoggerFactory.getLogger(getClass()).info("activity is already gone, which may be normal: ", ise);
                    }
                });
    }

    /**
     * Aligns the GLOBAL_LANDSCAPE and GLOBAL_PORTRAIT entries with the locked orientation. For
     * example, if the lock is LANDSCAPE and GLOBAL_LANDSCAPE is not true, landscape is set true
     * and portrait false. Flags that already match, or any other orientation value, cause no
     * change. The configuration is committed only when an entry changed, and a failed commit is
     * only logged.
     */
    private void configureGlobalLandscape(CWMConfiguration configuration) {
        boolean isGlobalLandscapeSet = configuration.getConfigurationAbstraction().getTypedMap().getEntry("GLOBAL_LANDSCAPE").getBoolean().equals(Boolean.TRUE);
        boolean isGlobalPortraitSet = configuration.getConfigurationAbstraction().getTypedMap().getEntry("GLOBAL_PORTRAIT").getBoolean().equals(Boolean.TRUE);
        AbsActivityCewe.LOCKED_ORIENTATION orientation = getLockedOrientation();
        boolean needsCommitAfterChanges = false;

        if(!isGlobalLandscapeSet && orientation == LOCKED_ORIENTATION.LANDSCAPE){
            configuration.getConfigurationAbstraction().getTypedMap().getEntry("GLOBAL_LANDSCAPE").setBoolean(true);
            configuration.getConfigurationAbstraction().getTypedMap().getEntry("GLOBAL_PORTRAIT").setBoolean(false);
            needsCommitAfterChanges = true;
        }

        if(!isGlobalPortraitSet && orientation == LOCKED_ORIENTATION.PORTRAIT){
            configuration.getConfigurationAbstraction().getTypedMap().getEntry("GLOBAL_PORTRAIT").setBoolean(true);
            configuration.getConfigurationAbstraction().getTypedMap().getEntry("GLOBAL_LANDSCAPE").setBoolean(false);
            needsCommitAfterChanges = true;
        }

        if (needsCommitAfterChanges) {
            try {
                configuration.commit();
            } catch (IOException e) {
                Log.e(this.getClass().getSimpleName(), "Could not commit configuration!");
            }
        }
    }

    @Override
    protected ProjectSpecifics.IProjectSpecifics getProjectSpecifics() {
        return new ProjectSpecificsFotowelt();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }



    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * Prefix that tags this app's crash reports.
     */
    @Override
    public String getPrefixForCrashReporter() {
        return "CFWA";
    }

}
