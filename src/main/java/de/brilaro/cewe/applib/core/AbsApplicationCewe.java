/*
 * Android Application base class that wires the app together at startup. onCreate sets up logging
 * and native crash tracing, and it runs global library switches and timeouts on a forked thread
 * while it parses address field mappings and builds UI properties. Only after that does
 * initModules declare service modules that lazily build the data source pool, the crash data
 * collector, the cache observer and the module manager. Shared values sit in condition and trigger
 * holders that block readers until a setter or a service supplies them, so getters such as
 * getAnalytics, getDatasourcePool and getMConfiguration may block. Subclasses supply the module
 * list, the analytics module and build details through the abstract methods. Inner collector
 * classes assemble crash reports.
 */
package de.brilaro.cewe.applib.core;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.brilaro.wdg.FeaturesWDG;
import com.brilaro.wdg.MemoryManager;
import com.brilaro.wdg.RuntimeContext;
import com.brilaro.wdg.ffmpeg.MediaFileFactory;
import com.brilaro.wdg.internal.Native;
import com.brilaro.wiz.compression.Snappy;

import de.brilaro.android.core.app2.FeaturesWDYApp;
import de.brilaro.android.core.app2.WDYApplication;
import de.brilaro.android.core.app2.collector.CollectorAndroid;
import de.brilaro.android.core.app2.service.ServiceAndroidCrashHandler;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.android.sourcemanager.BaseSources.SourceAlbums;
import de.brilaro.android.sourcemanager.BaseSources.SourceCameraRoll;
import de.brilaro.android.sourcemanager.BaseSources.SourceExplorer;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.dialogs.DefaultDialogBuilderArray;
import de.brilaro.c.Tracer;
import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.modules.ServiceCacheObserver;
import de.brilaro.cewe.applib.core.ui.task.developercfg.NativeCrashChecker;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.UnconfirmedOrdersToken;
import de.brilaro.cewe.applib.core.utils.AndroidVideoRecoderFactory;
import de.brilaro.cewe.applib.core.utils.MFont;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.address_layouts.xml.AddressFieldMappings;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.app.AbsModuleManager;
import de.brilaro.core.app.IModule;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.core.concurrent.ExceptionCallback;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.TriggerValue;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;
import de.brilaro.core.io.UtilIO;
import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.net.HTTPClient;
import de.brilaro.ds.mediastore.DataSourceMediaStore;
import de.brilaro.ds.mediastore.MediaStoreStaticInit;
import de.brilaro.ds.picasa.DataSourcePicasa;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.projectmanager.Workspaces;
import de.brilaro.slf4jandroidlogback.Logback;
import de.brilaro.snappy.go.GoSnappy;
import de.brilaro.wdg.android.AndroidGraphics;
import de.brilaro.wdg.android.AndroidMemoryInterceptor;
import de.brilaro.wdg.android.AndroidRuntimeContext;
import de.brilaro.wdg.android.BitmapPoolFactory;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

import std.Features;
import std.FeaturesLang;
import std.Procedure;
import std.annotations.NotInMain;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.Services;
import std.services.collectors.CollectorSystem;
import std.services.services.ServiceCrashDataCollector;
import std.services.services.ServiceCrashHandler;

public abstract class AbsApplicationCewe extends WDYApplication implements IApplicationCewe{
    /**
     * Static, so it outlives a single application instance in the process; onCreate starts the
     * Logback setup only while this is still null, and later startup steps block on it.
     */
    static             Future<Logback>          mLogback;
    /**
     * Name of the file under getFilesDir that Tracer writes native signal traces to;
     * CollectorSignals reads it back into crash reports.
     */
    public static final String                  nativeCrashLoggerFile = "signal.log";
    /**
     * Single thread executor created in onCreate; onModule queues its waits here so the caller
     * returns at once and the waits run one after another.
     */
    protected          ExecutorService          mModuleExec;
    /**
     * Assigned only when the service container builds the CFWModuleManager export in initModules;
     * until then getCEWEModuleManager returns null.
     */
    private            CFWModuleManager         mCeweModuleManager;
    /**
     * Pool of four threads created near the end of onCreate and handed to the CFWModuleManager
     * when the container builds it.
     */
    private            ExecutorService          mExec;
    /**
     * Filled by the DataSourcePool export in initModules and returned by getVFSPool; null until
     * that export has run.
     */
    private            DataSourcePool           mVFSPool;
    /**
     * A time stamp when this application instance was intially started and set up so the main things are done
     */
    private            long                     mStartElapsedTime;
    /**
     * Whoever first needs it we do it somewhere in the background to avoid UI blocking
     */
    Future<UIProperties>                mUiProperties;

    /**
     * Signaled if all non-module related injections are done
     */
    private SimpleCondition                               mMiscStuffInited = new SimpleCondition();
    /**
     * get blocks until a value is stored, either by setAnalytics or by the runOnce callback
     * declared in initModules.
     */
    ConditionalValue<AbsAnalyticsCewe>                    mAnalytics       = new ConditionalValue<>();
    /**
     * Once signaled, getAnalytics no longer declares an MAnalyticsInit module; setAnalytics(null)
     * resets it so the next getAnalytics starts a new creation.
     */
    SimpleCondition                                       mAnalyticsSetup  = new SimpleCondition();
    /**
     * Supplied from outside through setXtciService; getXtciService blocks until then, and
     * onXtciService registers callbacks through then; reset clears it again.
     */
    protected TriggerValue<XTCIService>                   mXtciService     = new TriggerValue<>();
    /**
     * getServicePermissions blocks until setServicePermissions stores a value.
     */
    ConditionalValue<ServicePermissions>                  mServicePermissions = new ConditionalValue<>();
    /**
     * Filled only through setDatasourcePool; getDatasourcePool first resolves the module manager
     * and then blocks here.
     */
    ConditionalValue<DataSourcePool>                      mDatasourcePool     = new ConditionalValue<>();
    /**
     * Read by the static getConfiguration(Context); the instance getConfiguration() reads the
     * configuration module instead, so the two can differ.
     */
    TriggerValue<TypedMap>                                mConfiguration       = new TriggerValue<>();
    /**
     * Resolves CWModuleManager through the service container on first use and keeps it; the module
     * getters below all go through it.
     */
    ModuleInitializer<CWModuleManager>                    miModuleManager     =
            new ModuleInitializer<>(this, CWModuleManager.class);

    protected NativeCrashChecker mNativeCrashChecker;

    /**
     * Thread group that the background setup work in onCreate is forked into.
     */
    protected ThreadGroup mThreads = new ThreadGroup(AbsAnalyticsCewe.class.getName());
    /**
     * Set by initVFSMediastore and returned by getVfsMediastore; null until that method has run.
     */
    private DataSourceMediaStore mVfsMediastore;
    private DataSource mVfsFilesystem;

    /**
     * Starts parsing on a forked thread and returns as soon as that thread holds the lock on the
     * mappings object, not when parsing ends; code that synchronizes on the same object afterwards
     * waits until the parse is complete.
     */
    private void setupAddressFieldMappings() {
        //parse it in bg thread, to gain some load time in main thread
        SimpleCondition cond = new SimpleCondition();

        Forked.fork(() -> {
            try {
                AddressFieldMappings mappings = AddressFieldMappings.get();
                // The lock is taken before signaling, so by the time the caller continues the
                // parse already owns the mappings object.
                synchronized (mappings) {
                    cond.signal();
                    mappings.parse(getResources().openRawResource(R.raw.address_field_mappings));
                }
            } catch (Exception e) {
                // A parse failure is rethrown on the main thread, where it surfaces as an uncaught
                // exception instead of ending only the worker.
                main.run(() -> {
                    throw new RuntimeException(e);
                });
            }
        });

        try {
            // An interrupt ends the wait early and is swallowed, so onCreate goes on whether or
            // not the parse thread has taken the lock yet.
            cond.await();
        } catch (InterruptedException e) {
        }
    }

    static {
        // The static block runs once when the class loads, before any instance exists.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "TRACE");

        DialogBuilderFactory.getInstance().setDialogBuilderArray(DefaultDialogBuilderArray.class);

        // Every executor Exec asks for becomes a ForkedExecutorService sized by maximumPoolSize,
        // in a new thread group under the uppermost group; the core size, keep alive, queue and
        // thread factory arguments are ignored.
        Exec.setExecutorServiceFactory(new Exec.ExecutorServiceFactory() {
            @Override
            public ExecutorService create(int corePoolSize, int maximumPoolSize, int keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
                return new ForkedExecutorService(maximumPoolSize,
                        new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), Exec.class.getName()));
            }
        });
        // Runs after the factory is installed, so executors that Exec creates come from it.
        Exec.init();
    }

    /**
     * Listens to a module manager and captures the first module whose class is moduleClass or a
     * subclass of it. Callers either block in await or attach code with on.
     */
    protected static class CWModuleWaiter<T> implements AbsModuleManager.ModuleListener {
        TriggerValue<T> condition = new TriggerValue<>(Forked::fork);
        CWModuleManager manager;
        Class<T>        moduleClass;

        public CWModuleWaiter(CWModuleManager manager, Class<T> moduleClass) {
            this.manager = manager;
            this.moduleClass = moduleClass;

            // Registration happens in the constructor, so a waiter starts listening as soon as it
            // exists.
            manager.registerModuleListener(this, true);
        }

        /**
         * Hands codeOnModule to the trigger's then, so it runs with the module once the trigger
         * holds one.
         */
        public void on(Procedure<T> codeOnModule) {
            condition.then(codeOnModule);
        }

        /**
         * Blocks until a matching module has completed initialization or the thread is
         * interrupted.
         */
        public T await() throws InterruptedException {
            return condition.get();
        }

        @Override
        public void onModuleInitStarted(AbsModuleManager<?> manager, IModule module) {

        }

        @Override
        public void onModuleInitComplete(AbsModuleManager<?> manager, IModule module) {
            // The assignability check lets a subclass of moduleClass satisfy the waiter; only the
            // first match counts, because the listener unregisters right after setting it.
            if (moduleClass.isAssignableFrom(module.getClass())) {
                // The cast cannot fail at runtime here, since the check above proved the module is
                // an instance of moduleClass.
                condition.set((T) module);
                this.manager.unregisterModuleListener(this);
            }

        }
    }

    /**
     * Obtains one instance of moduleClass from the application's service container on first demand
     * and keeps it. setupRunning makes concurrent callers share a single setup.
     */
    protected static class ModuleInitializer<T> {
        ConditionalValue<T> module = new ConditionalValue<>();
        AtomicBoolean       setupRunning = new AtomicBoolean();
        AbsApplicationCewe  app;
        Class<T>            moduleClass;

        public ModuleInitializer(AbsApplicationCewe application, Class<T> moduleClass) {
            app = application;
            this.moduleClass = moduleClass;
        }

        /**
         * A thread-safe, single setup. While a setup is running, every caller waits on
         * setupRunning. Once the module is set, it is returned directly. Otherwise this caller
         * marks the setup as running, declares a service module that resolves moduleClass, and
         * waits for that setup to finish; if it failed, this caller gets an IllegalStateException.
         * The lock on setupRunning is always taken before the lock on module.
         */
        T get() throws InterruptedException {
            synchronized (setupRunning) {
                while (setupRunning.get()) {
                    setupRunning.wait();
                }
                synchronized (module) {
                    if (module.isSet()) {
                        return module.get();
                    }
                }
                setupRunning.set(true);
            }
            // Starts moduleClass in the container, then declares and starts an anonymous module
            // whose code requires it and stores the result.
            app.getServiceContainer().start(moduleClass);
            app.getServiceContainer().declare(new ServiceDSL.Module() {
                ServiceDSL.require<T> require = new ServiceDSL.DeclRequire<>(moduleClass);
                Executor ri = Exec.inBackground();

                ServiceDSL.run code = () -> {
                    try {
                        // If require throws, module stays unset; the finally block still clears
                        // the flag, and the caller below then throws IllegalStateException.
                        module.set(require.require());
                    } finally {
                        // Clearing the flag and notifying all waiters happens only after module is
                        // set or the setup failed. A woken caller therefore finds the value and
                        // returns it instead of starting a second setup.
                        synchronized (setupRunning) {
                            setupRunning.set(false);
                            setupRunning.notifyAll();
                        }
                    }
                };

            }).start();

            // Waits until the background code has set module or failed. A failed setup is
            // reported to this caller instead of being started again in a loop.
            synchronized (setupRunning) {
                while (setupRunning.get()) {
                    setupRunning.wait();
                }
            }
            synchronized (module) {
                if (module.isSet()) {
                    return module.get();
                }
            }
            throw new IllegalStateException("setup of " + moduleClass.getSimpleName() + " failed");
        }
    }

    /**
     * Is set up and parse the modules and their dependencies to delay the setup of services to when
     * a dedicated services asks for this module
     */
    public void initModules() {
        getServiceContainer().declare(new ServiceDSL.Module() {
            // Registers album, camera roll and explorer sources with a freshly initialized source
            // manager, stores its pool in mVFSPool and attaches the VFS cache. This module is
            // started right away, while most declarations below only declare.
            ServiceDSL.export<DataSourcePool> pool = () -> {
                ISourceManager sourceManager = SourceManager.init();
                sourceManager.addSource(new SourceAlbums(AbsApplicationCewe.this));
                sourceManager.addSource(new SourceCameraRoll(AbsApplicationCewe.this));
                sourceManager.addSource(new SourceExplorer());
                mVFSPool = sourceManager.getDataSourcePool();
                initCache(mVFSPool);
                return mVFSPool;
            };
        }).start();

        getServiceContainer().declare(new ServiceDSL.Module() {
            // Exposes the properties computed in the background in onCreate; getUIProperties
            // blocks on that future.
            ServiceDSL.export<UIProperties> props = () -> {
                return getUIProperties();
            };
        });

        getServiceContainer().declare(new ServiceDSL.Module() {
            ServiceDSL.export<ServiceAndroidCrashHandler> handler = ServiceAndroidCrashHandler::new;
        });

        getServiceContainer().declare(new ServiceDSL.Module() {
            ServiceDSL.require<ServiceCrashHandler> handler;
            ServiceDSL.require<Application> app;
            ServiceDSL.require<Logback> logback;

            // Crash data is written into a crashes folder under the app files dir and combines
            // system, Android, configuration, exported project, dependency, build, Logback, logcat
            // and native signal collectors; the crash handler, application and Logback services
            // must be available.
            ServiceDSL.export<ServiceCrashDataCollector> collector = () -> new ServiceCrashDataCollector(
                            new File(app.require().getFilesDir(), "crashes"),
                            handler.require(),
                            new CollectorSystem(),
                            new CollectorAndroid(AbsApplicationCewe.this),
                            new CollectorCeweConfig(),
                            new CollectorExportedProjects(new File(Environment.getExternalStorageDirectory(), AppLibSpecificsFactory.getAppSpecifics().getProjectsFolder())),
                            new CollectorDependencies(),
                            new CollectorBuildConfig(),
                            logback.require().getDataCollector(),
                            new CollectorLogcat(),
                            new CollectorSignals());
        });

        getServiceContainer().declare(new ServiceDSL.Module() {
            ServiceDSL.require<Application> app;
            ServiceDSL.export<ServiceCacheObserver> cacheObserver = () -> new ServiceCacheObserver(app.require());
        });

        // Builds and starts the CFWModuleManager on the main executor with the module list the
        // subclass returns from configureCEWE, and stores it in mCeweModuleManager.
        getServiceContainer().declare(new ServiceDSL.Module() {
            ServiceDSL.require<ServiceCacheObserver> cacheObserver;
            Executor                                 is = Exec.inMain();
            // The After annotation orders this export behind the DataSourcePool export.
            @ServiceDSL.After(DataSourcePool.class)
            ServiceDSL.export<CFWModuleManager> manager = () -> {
                        mCeweModuleManager = new CFWModuleManager(mExec, configureCEWE(cacheObserver.require()));
                        mCeweModuleManager.start();
                        return mCeweModuleManager;
                    };
        });

        // Once an AbsAnalyticsCewe export is running, the callback marks analytics as set up and
        // stores the instance, which wakes callers blocked in getAnalytics.
        Services.runOnce(this,
                ServiceDSL.ifExport(AbsAnalyticsCewe.class, ServiceContainer.ServiceStatus.Running),
                AbsAnalyticsCewe.class,
                analytics -> {
                    // Signaling before storing keeps a concurrent getAnalytics from declaring an
                    // MAnalyticsInit while the value is being stored.
                    mAnalyticsSetup.signal();
                    mAnalytics.set(analytics);
                });
    }

    /**
     * Module declared by getAnalytics. When the container builds its export, it forks creation of
     * the subclass analytics module and returns itself without waiting for that creation.
     */
    class MAnalyticsInit extends ServiceDSL.Module {
        ServiceDSL.require<ServiceCacheObserver> cacheObserverr;

        ServiceDSL.export<MAnalyticsInit> _export = () -> {

            ServiceCacheObserver cacheObserver = cacheObserverr.require();
            Forked.fork(() -> {
                // Creation is skipped when an instance was already stored, for example by
                // setAnalytics or the runOnce callback.
                if(mAnalytics.isSet()) {
                    return;
                }

                try {
                    createAnalytics(cacheObserver).cwModuleCreate(null);
                } catch (CriticalModuleException e) {
                    // A CriticalModuleException becomes an unchecked exception on the forked
                    // thread and does not reach the caller of getAnalytics.
                    throw new RuntimeException(e);
                }

            });

            return MAnalyticsInit.this;
        };

    }

    public void setAnalytics(AbsAnalyticsCewe _analytics) {
        // A non-null value marks setup as done; null resets the flag, so the next getAnalytics
        // declares MAnalyticsInit again.
        mAnalytics.set(_analytics);
        if (_analytics != null) {
            mAnalyticsSetup.signal();
        } else {
            mAnalyticsSetup.reset();
        }
    }

    /**
     * Gets or creates a new analytics instance as soon how it was created and is set
     *
     * @return Potentially a blocking call
     */
    @NotInMain
    public AbsAnalyticsCewe getAnalytics() throws InterruptedException {
        // The lock makes the check and the signal one step, so when several threads call this
        // method at once only one of them declares MAnalyticsInit.
        synchronized (mAnalyticsSetup) {
            if (!mAnalyticsSetup.isSignaled()) {
                mAnalyticsSetup.signal();
                getServiceContainer().declare(new MAnalyticsInit()).start();
            }
        }

        // Blocks until one of the paths has stored an instance.
        return mAnalytics.get();
    }

    @NotInMain
    public static AbsAnalyticsCewe getAnalytics(Context context) throws InterruptedException {
        return getInstance(context).getAnalytics();
    }

    /**
     * @return The internal configuration or null, if not set
     */
    public TypedMap getConfiguration() {
        // Returns null until the container has built the module manager.
        if (getCEWEModuleManager() != null) {
            return getCEWEModuleManager().getModule(CWMConfiguration.class).getConfiguration();
        }

        return null;
    }

    public ServicePermissions getServicePermissions() throws InterruptedException {
        return mServicePermissions.get();
    }

    public void setServicePermissions(ServicePermissions permissions) {
        mServicePermissions.set(permissions);
    }

    public static AbsApplicationCewe getInstance(Context context) {
        return (AbsApplicationCewe) context.getApplicationContext();

    }

    public DataSourcePool getDatasourcePool() throws InterruptedException {
        // Makes sure the module manager exists before waiting; the pool itself only arrives
        // through setDatasourcePool.
        miModuleManager.get();
        return mDatasourcePool.get();
    }

    public static DataSourcePool getDatasourcePool(Context context) throws InterruptedException {
        return getInstance(context).getDatasourcePool();
    }

    public static void setDatasourcePool(Context context, DataSourcePool datasourcePool) {
        getInstance(context).mDatasourcePool.set(datasourcePool);
    }

    public static XTCIService getXtciService(Context context) throws InterruptedException {
        return getInstance(context).mXtciService.get();
    }
    public static void setXtciService(Context context, XTCIService xtciService) {
        getInstance(context).mXtciService.set(xtciService);
    }
    public static void onXtciService(Context context, Procedure<XTCIService> fn) {
        getInstance(context).mXtciService.then(fn);
    }

    public static TypedMap getConfiguration(Context context) throws InterruptedException {
        return getInstance(context).mConfiguration.get();
    }

    public static void setConfiguration(Context context, TypedMap configuration) {
        getInstance(context).mConfiguration.set(configuration);
    }

    public static void onConfiguration(Context context, Procedure<TypedMap> fn) {
        getInstance(context).mConfiguration.then(fn);
    }

    public CWMConfiguration getMConfiguration() throws InterruptedException {
        CWModuleManager mgr = miModuleManager.get();
        // A new waiter is made on each call and registers in its constructor; await blocks until a
        // CWMConfiguration finishes initialization.
        CWModuleWaiter<CWMConfiguration> waitForModule = new CWModuleWaiter<>(mgr, CWMConfiguration.class);
        return waitForModule.await();
    }

    public static CWMConfiguration getMConfiguration(Context context) throws InterruptedException {
        return ((AbsApplicationCewe)context.getApplicationContext()).getMConfiguration();
    }

    public CWMXTCIService getMXtciService() throws InterruptedException {
        CWModuleManager mgr = miModuleManager.get();
        CWModuleWaiter<CWMXTCIService> waitForModule = new CWModuleWaiter<>(mgr, CWMXTCIService.class);
        return waitForModule.await();
    }

    public static CWMXTCIService getMXtciService(Context context) throws InterruptedException {
        return ((AbsApplicationCewe)context.getApplicationContext()).getMXtciService();
    }

    public void waitForServiceDeclaration(Class service) throws InterruptedException {
        // Polls the container every 5 ms until some declared module exports service or a subtype
        // of it. There is no timeout, so it returns only on a match, or it throws when interrupted
        // during the sleep.
        while (true) {
            Iterable<ServiceContainer.DeclaredModule> modules = getServiceContainer().getModules();

            for (ServiceContainer.DeclaredModule module : modules) {
                for (Class type : module.getExportedTypes()) {
                    if (service.isAssignableFrom(type)) {
                        return;
                    }
                }
            }
            Thread.sleep(5);
        }
    }

    public CWMSetup getMSetup() throws InterruptedException {
        // Same pattern as getMConfiguration: resolve the manager, then wait for a CWMSetup module.
        return new CWModuleWaiter<>(miModuleManager.get(), CWMSetup.class).await();
    }

    public static CWMSetup getMSetup(Context context) throws InterruptedException {
        return getInstance(context).getMSetup();
    }

    public static <T> void onModule(Context context, Class<T> clazz, Procedure<T> code) {
        AbsApplicationCewe app = (AbsApplicationCewe) context.getApplicationContext();
        // Returns at once; resolving the manager and registering the waiter run on the single
        // module executor, and code later runs with the first module assignable to clazz. An
        // interrupt during the wait drops code silently.
        app.mModuleExec.submit(() -> {
            try {
                CWModuleWaiter<T> waiter = new CWModuleWaiter<T>(app.miModuleManager.get(), clazz);
                waiter.on(code);
            } catch (InterruptedException e) {
            }
        });
    }

    public static void onMConfiguration(Context context, Procedure<CWMConfiguration> code) {
        onModule(context, CWMConfiguration.class, code);
    }

    public static void onDevelopmentMode(Context context, Runnable code) {
        onMConfiguration(context, mc -> {
            // Runs code only when the configuration reports development mode; otherwise nothing
            // happens.
            if (mc.getPhotoworldConfiguration().isDevelopmentMode()) {
                code.run();
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // XML converters are registered before any later step of onCreate could parse XML
        // containing Id values.
        registerXMLConverters();

        mModuleExec = Executors.newSingleThreadExecutor();

        if (mLogback == null) {
            // Only the first application instance in the process starts this setup, which logs to
            // mps.log at verbose level.
            mLogback = GCD.submit("setupLogback", () -> {
                return Logback.setup(AbsApplicationCewe.this, "mps.log", Log.VERBOSE).forwardPrintln();
            });
        }

        Snappy.setSnappy(new GoSnappy());
        try {
            // native signals to trace: SIGABRT, SIGBUS, SIGFPE, SIGSEGV
            Tracer.setup(new File(getFilesDir(), nativeCrashLoggerFile), 6, 7, 8, 11);
        } catch (Throwable e) {
            // If the tracer cannot be set up, the failure is logged and startup continues without
            // native traces.
            Log.e(getClass().getName(), "Could not setup tracer - no traces from this", e);
        }

        try {
            // Blocks onCreate until Logback is ready, then provides it to the service container,
            // where the crash collector requires it; failures are only printed.
            Services.provide(this, mLogback.get()).start();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        MediaStoreStaticInit.init();

        // Library-wide setup runs on a forked thread in mThreads while the main thread continues
        // with Firebase, address mappings and UI properties. The finally block signals
        // mMiscStuffInited even if a step throws, so the await further down cannot hang on a
        // failure.
        Forked.forkInto(mThreads, () -> {
            try {
                ViewImage2.setDefaultErrorHandlerAction(new ViewImage2ErrorHandlerAction(ViewImage2.getDefaultErrorHandlingAction()));

                BitmapPoolFactory.disablePooling();
                ViewImage2.setTrackAllocations(false);

                Native.ensure();

                CWProjectIndex.getDefaultIndex("<init>");
                try {
                    // Any failure here is ignored so the rest of the setup still runs.
                    Workspaces.fromDirectory(null);
                } catch (Throwable t) {
                }

                // instantiated only for its side effects
                new DataSourcePicasa();

                UnconfirmedOrdersToken.setDataDirectory(getFilesDir());

                // Both HTTP stacks get two timeouts of 30 000 ms each (30 * 1000).
                HTTPRequestBuilder.setDefaultTimeouts(30 * 1000, 30 * 1000);
                HTTPRequestBuilder.setForceTimeoutDefault(true);
                HTTPClient.setDefaultTimeouts(30 * 1000, 30 * 1000);
                Features.setActive(FeaturesLang.SyncAnnotations, true);
                Features.setActive(FeaturesLang.Debug, true);
                Features.setActive(ServiceContainer.FeaturesContainer.Debug, true);
                Features.setActive(FeaturesLang.AssertResultErrConsumption, false);
                Features.setActive(FeaturesCEWE.ShowProjectFSCHK, false);
                Features.setActive(UIController.FeaturesUIController.ClearFragmentsBackstackOnNewUIS, true);
                Features.setActive(UIController.FeaturesUIController.DestroyRecursivly, true);
                Features.setActive(UIController.FeaturesUIController.FixLeakingFocusViewInToolbar,true);
                Features.setActive(FeaturesWDYApp.ClearFragmentManagerOnSavedInstance, true);
                Features.setActive(FeaturesWDG.PrintSrcAnalyzeIfDecodingFailed, true);
                getServiceContainer().setTracking(true);


                // Temporary files go to the external cache, or to the internal cache when there is
                // none (see getFontCache).
                AndroidGraphics.getInstance().setTemporaryFolder(getFontCache());

                ((BitmapPoolFactory.AbsAndroidPool) BitmapPoolFactory.getDefaultPool()).setDebug(false);

                AndroidMemoryInterceptor interceptor = new AndroidMemoryInterceptor();
                // MemoryManager allocations pass through an Android interceptor with a 20 second
                // timeout.
                interceptor.setTimeout(20, TimeUnit.SECONDS);
                MemoryManager.setMallocInterceptor(interceptor);

                MediaFileFactory.setDefaultVideoRecoderFactory(new AndroidVideoRecoderFactory(this));
            } finally {
                mMiscStuffInited.signal();
            }
        });


        FirebaseApp.initializeApp(this.getApplicationContext());


        setupAddressFieldMappings();


        // UI properties are built in the background once Logback is ready; whoever first calls
        // getUIProperties blocks on this future.
        mUiProperties = GCD.submit("setupUIProperties", () -> {
            mLogback.get();
            UIProperties.Builder builder = new UIProperties.Builder(this, getResources().getColorStateList(R.color.btn_action_text_color));
            builder.setBtnActionTypeface(Typeface.DEFAULT_BOLD)
                    .setBtnActionTextColor(getResources().getColorStateList(R.color.btn_action_text_color));
            Thread.sleep(100);
            return UIProperties.create(builder);
        });

        MFont.init(this);
        try {
            // Modules are declared only after the forked setup has finished, so services built
            // later see its global settings; an interrupt becomes an unchecked
            // InterruptedRuntimeException.
            mMiscStuffInited.await();
        } catch (InterruptedException e) {
            throw new InterruptedRuntimeException();
        }

        initModules();

        // The cast requires the runtime context to be the Android implementation.
        AndroidRuntimeContext runtimeContext = (AndroidRuntimeContext) RuntimeContext.getInstance();
        runtimeContext.init(this);
        runtimeContext.setCacheDirectory(getCacheDir());
        // getElapsedTime measures from this point; reset moves it forward.
        mStartElapsedTime = SystemClock.elapsedRealtime();

        mExec = new ForkedExecutorService(4, new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), getClass().getName()));

        try {
            long t0 = System.currentTimeMillis();
            // The step is timed for the debug log; any exception aborts onCreate as a
            // RuntimeException.
            clearLegacyStuff();
            long dur = System.currentTimeMillis() - t0;
            de.brilaro.core.log.Log.d(getClass(), "needed for setup persistence " + dur + "ms");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    public UIProperties getUIProperties() {
        try {
            // Blocks until the background build in onCreate finishes; an interrupt becomes
            // InterruptedRuntimeException and a build failure becomes RuntimeException.
            return mUiProperties.get();
        } catch (InterruptedException e) {
            throw new InterruptedRuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * You will never need to call this unless you really know what you are doing - use with care!
     */
    @Deprecated
    public static CWResourcesFactory getCeweResourcesInMain(Context context) {
        try {
            return ((AbsApplicationCewe) context.getApplicationContext()).getCeweResources();
        } catch (InterruptedException e) {
            throw new InterruptedRuntimeException(e);
        }
    }

    public static CWResourcesFactory getCeweResources(Context context) throws InterruptedException {
        return ((AbsApplicationCewe) context.getApplicationContext()).getCeweResources();
    }

    public CWResourcesFactory getCeweResources() throws InterruptedException {
        // Needs the CFWModuleManager to be built already, because getCEWEModuleManager returns
        // null before that.
        return getCEWEModuleManager().getModule(CWMResources.class).getFactory();
    }

    public static CWWorkspace getWorkspace(Context context) {
        return ((AbsApplicationCewe) context.getApplicationContext()).getWorkspace();
    }

    public CWWorkspace getWorkspace() {
        // Like getCeweResources, this requires the module manager to exist.
        return getCEWEModuleManager().getModule(CWMWorkspace.class).getWorkspace();
    }

    public CFWModuleManager getCEWEModuleManager() {
        return mCeweModuleManager;
    }

    public File getConfigurationFile() {
        return new File(getFilesDir(), "cewe.cfg");
    }

    public File getReloadableResourceCache() {
        return new File(getFilesDir(), "reloadable.cache");
    }

    protected abstract JSONObject describeBuildConfig();

    protected abstract List<CWModule> configureCEWE(ServiceCacheObserver cacheObserver);

    protected abstract CWMAnalytics createAnalytics(ServiceCacheObserver cacheObserver);

    public abstract String getCEWEVersionName();

    public abstract String getBuildPackageName();

    public abstract String getBuildFlavor();

    public abstract String getBuildAppstore();

    public abstract int getAppNameResource();

    protected abstract int getBlobStoreVersion();

    public DataSource getVfsFilesystem(){
        return mVfsFilesystem;
    }

    public DataSource getVfsMediastore() {
        return mVfsMediastore;
    }

    public DataSourcePool getVFSPool() {
        return mVFSPool;
    }

    @Override
    public long getElapsedTime() {
        // Milliseconds since the start time set in onCreate or the last reset; the boot clock
        // keeps it unaffected by wall clock changes.
        return SystemClock.elapsedRealtime() - mStartElapsedTime;
    }

    public static final String VFS_UID_CIFS = "cifs";
    public static final String VFS_UID_DLNA = "dlna";
    public static final String VFS_UID_VISCAM = "viscam";

    private void initVFSFilesystem() {
        mVfsFilesystem = VFS.getDefault();
    }
    private void initVFSDropbox() {
    }
    private void initVFSACD() {
    }

    private void initVFSMediastore() {
        mVfsMediastore = new DataSourceMediaStore(getApplicationContext());
        // Legacy mode is switched on for the media store immediately after it is created.
        mVfsMediastore.getMediaStore().setLegacyMode(true);
    }
    private void initVFSPicasa() {
    }
    private void initVFSCifs() {
    }

    private void initVFSCWCloud() {

    }

    /**
     * Writes logcat.log by running logcat -d and copying its output. The process is destroyed
     * after copying even if the copy fails, and any error is written as a stack trace into the
     * same entry.
     */
    private class CollectorLogcat implements ServiceCrashDataCollector.DataCollector {

        @Override
        public void collect(ServiceCrashDataCollector.CollectorContext context) {
            context.write("logcat.log", new Procedure<OutputStream>() {
                @Override
                public void apply(@NotNull OutputStream o) {
                    try {
                        Process process = Runtime.getRuntime().exec(new String[]{"/system/bin/logcat", "-d"});
                        try (InputStream in = process.getInputStream()) {
                            UtilIO.transfer(in, o);
                        } finally {
                            process.destroy();
                        }
                    } catch (Exception e) {
                        try (PrintStream out = new PrintStream(o)) {
                            e.printStackTrace(out);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }
            });

        }
    }

    /**
     * Copies the native signal log written by Tracer into signal.log when it exists, then deletes
     * the native crash checker file; the deletion also happens when there is no log.
     */
    private class CollectorSignals implements ServiceCrashDataCollector.DataCollector {

        @Override
        public void collect(ServiceCrashDataCollector.CollectorContext context) {
            context.write("signal.log", new Procedure<OutputStream>() {
                @Override
                public void apply(@NotNull OutputStream o) {
                    try {
                        File signalLog = new File(getFilesDir(), nativeCrashLoggerFile);
                        if (signalLog.exists()) {
                            try (FileInputStream in = new FileInputStream(signalLog)) {
                                UtilIO.transfer(in, o);
                            }
                        }
                        // remove the native crash checker file 
                        NativeCrashChecker.deleteCheckerFile(AbsApplicationCewe.this);

                    } catch (Exception e) {
                        try (PrintStream out = new PrintStream(o)) {
                            e.printStackTrace(out);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }
            });

        }
    }

    private class CollectorBuildConfig implements ServiceCrashDataCollector.DataCollector {

        @Override
        public void collect(ServiceCrashDataCollector.CollectorContext context) {
            // Entry content comes from the subclass's describeBuildConfig.
            context.write("buildConfig.json", describeBuildConfig());
        }
    }

    /**
     * Copies the raw dependencies resource into a temp zip and imports it as dependencies.zip; an
     * IOException is printed and the entry is left out.
     */
    private class CollectorDependencies implements ServiceCrashDataCollector.DataCollector {

        @Override
        public void collect(ServiceCrashDataCollector.CollectorContext context) {
            try {
                InputStream deps = getResources().openRawResource(R.raw.dependencies);
                File tmp = File.createTempFile("dependencies", ".zip");
                UtilIO.transfer(deps, tmp);
                context.importFile("dependencies.zip", tmp, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private class CollectorCeweConfig implements ServiceCrashDataCollector.DataCollector {

        @Override
        public void collect(ServiceCrashDataCollector.CollectorContext context) {
            // Adds the configuration file returned by getConfigurationFile as cewe.cfg.
            context.importFile("cewe.cfg", getConfigurationFile(), false);
        }
    }

    /**
     * Looks in the parent of the projects folder for two fixed archive names and adds each one
     * that exists; a missing archive is skipped.
     */
    private class CollectorExportedProjects implements ServiceCrashDataCollector.DataCollector {

        private File mProjectFolder;

        public CollectorExportedProjects(File projectFolder) {
            mProjectFolder = projectFolder;
        }

        @Override
        public void collect(ServiceCrashDataCollector.CollectorContext context) {
            File f = new File(mProjectFolder.getParentFile(), "cewe_crash_log_projects0.zip");
            if (f.exists()) {
                context.importFile("cewe_crash_log_projects0.zip", f, true);
            }

            f = new File(mProjectFolder.getParentFile(), "cewe_crash_log_projects1.zip");
            if (f.exists()) {
                context.importFile("cewe_crash_log_projects1.zip", f, true);
            }

        }
    }

    private void initCache(DataSourcePool ds) {
        ds.setCache(VFS.getCache());
    }

    private File getFontCache() {
        // getExternalCacheDir returns null when external storage is not available; the internal
        // cache is used then.
        File dst = getExternalCacheDir();
        if (dst == null) {
            dst = getCacheDir();
        }
        return dst;
    }

    /**
     * Resets all stateful things like VFS pool etc
     */
    public void reset() {
        // Moves the start time, clears the XTCI service and data source pool holders so their
        // getters block again, kills customization resources, then resets and restarts the module
        // manager; the manager must already exist.
        mStartElapsedTime = SystemClock.elapsedRealtime();

        mXtciService.reset();
        mDatasourcePool.reset();
        getCEWEModuleManager().getModule(CWMCustomization.class).killallCREFs(getCEWEModuleManager());
        getCEWEModuleManager().reset();
        // The manager is started again only after reset, so its modules are set up anew.
        getCEWEModuleManager().start();

    }

    private void clearLegacyStuff() throws IOException {
        // Marker file named after the blob store version, for example VERSION_3 for version 3.
        // When it is missing, a background cleaner is submitted and the marker is created right
        // away without waiting, so cleaning is attempted once per version.
        File flag = new File(getFilesDir(), "VERSION_" + getBlobStoreVersion());
        if (!flag.exists()) {

            GCD.submit("cleaner", new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // The cleaner looks in the external cache first and falls back to the internal
                    // cache.
                    File dir = getExternalCacheDir();
                    if (dir == null) {
                        //try the internal one
                        dir = getCacheDir();
                    }
                    if (dir == null) {
                        return null;
                    }
                    for (File nfs : dir.listFiles()) {
                        // Removes directories whose names start with nfs, plus any entry named
                        // istore, photiety or ksp.
                        if ((nfs.isDirectory() && nfs.getName().startsWith("nfs")) ||
                                (nfs.getName().equals("istore")) ||
                                (nfs.getName().equals("photiety")) ||
                                (nfs.getName().equals("ksp"))) {
                            de.brilaro.core.log.Log.w(getClass(), "Removing old cache: " + nfs);
                            Filesystem.getInstance().deleteRecursive(nfs);
                        }
                    }

                    return null;
                }
            }).addCallback(new ExceptionCallback());

            flag.createNewFile();
        }
    }

    protected static void registerXMLConverters() {

        // Id values are written to XML as their JSON text and read back with Id.parse.
        XMLHelper.addTypeConverter(Id.class, new XMLHelper.TypeConverter<Id>() {
            @Override
            public Id fromString(String value) {
                return Id.parse(value).get();
            }

            @Override
            public String toString(Id value) {
                return value.toJson();
            }
        });
    }

    /**
     * App-level feature switch; onCreate turns ShowProjectFSCHK off, and isActive asks the global
     * Features registry.
     */
    public enum FeaturesCEWE implements Features.Feature {
        ShowProjectFSCHK;

        @Override
        public boolean isActive() {
            return Features.isActive(this);
        }
    }
}
