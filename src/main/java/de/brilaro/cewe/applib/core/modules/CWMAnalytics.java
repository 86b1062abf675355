package de.brilaro.cewe.applib.core.modules;

import android.content.Context;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.AnalyticsAdjust;
import de.brilaro.core.app.Build;
import de.brilaro.core.collections.TypedMap;

import java.io.File;
import java.io.IOException;

import org.slf4j.LoggerFactory;

import std.services.ServiceContainer;
import std.services.Services;

/**
 * The app's analytics module. Once created, the analytics (an {@link AbsAnalyticsCewe}) and this
 * module are published as services of the app. It does not need another module, so it can also be
 * created without the module manager (the app does so when the analytics is asked for early).
 */
public class CWMAnalytics extends CWModule {
    public static final String ID = CWMAnalytics.class.getName();

    private final Build                     mBuild;
    private final AbsApplicationCewe        mApp;
    private final File                      mConfigurationFile;
    private volatile AnalyticsAdjust        mAnalytics;
    private Boolean                         mTrackingEnabled;
    private ServiceContainer.DeclaredModule mAnalyticsRef;
    private ServiceContainer.DeclaredModule mRef;

    /**
     * @param configurationFile the app's configuration, which holds whether the user agreed to
     *                          tracking
     */
    public CWMAnalytics(ServiceCacheObserver obs, Build build, AbsApplicationCewe app, File configurationFile) {
        super(ID);
        mBuild = build;
        mApp = app;
        mConfigurationFile = configurationFile;
    }

    /**
     * Creates the analytics (once; a later create keeps it) and publishes it and this module.
     *
     * @param manager may be null
     */
    @Override
    public synchronized void cwModuleCreate(CWModuleManager manager) throws CriticalModuleException {
        if (mAnalytics == null) {
            mAnalytics = new AnalyticsAdjust(mApp, mBuild);
        }
        mAnalytics.setTrackingEnabled(mTrackingEnabled != null ? mTrackingEnabled : readTrackingEnabled());
        removeServices();
        mAnalyticsRef = Services.provide(mApp, mAnalytics);
        mAnalyticsRef.start();
        mRef = Services.provide(mApp, this);
        mRef.start();
    }

    /**
     * @return whether the configuration says the user agreed to tracking; false if it can't be read
     */
    private boolean readTrackingEnabled() {
        try {
            return new CWMConfiguration.CWCConfigPhotoworld(new TypedMap(mConfigurationFile)).getTrackingEnabled();
        } catch (IOException e) {
            LoggerFactory.getLogger(CWMAnalytics.class).warn("tracking stays off, the configuration {} is not readable", mConfigurationFile, e);
            return false;
        }
    }

    @Override
    public synchronized void reset(CWModuleManager manager) {
        super.reset(manager);
        removeServices();
    }

    @Override
    protected synchronized void cwModuleDestroy(CWModuleManager manager) {
        removeServices();
    }

    private void removeServices() {
        if (mAnalyticsRef != null) {
            mAnalyticsRef.remove();
            mAnalyticsRef = null;
        }
        if (mRef != null) {
            mRef.remove();
            mRef = null;
        }
    }

    /**
     * @return the analytics, or null before the module was created
     */
    public AbsAnalyticsCewe getAnalytics() {
        return mAnalytics;
    }

    /**
     * @return the analytics if it is of the type, else null
     */
    public <T extends AbsAnalyticsCewe> T getAnalytics(Class<T> type) {
        AbsAnalyticsCewe analytics = mAnalytics;
        return type.isInstance(analytics) ? type.cast(analytics) : null;
    }

    /**
     * Turns the tracking on or off from now on (the caller stores the user's choice in the
     * configuration).
     */
    public synchronized void setTrackingEnabled(boolean enabled) {
        mTrackingEnabled = enabled;
        if (mAnalytics != null) {
            mAnalytics.setTrackingEnabled(enabled);
        }
    }

    /**
     * Forgets the install attribution of this device, so it no longer names a campaign.
     */
    public static void removeAdjustFingerPrint(Context context) {
        AnalyticsAdjust.removeFingerPrint(context);
    }

    /**
     * For the developer console: the same as {@link #removeAdjustFingerPrint}.
     */
    public static void removeAdjustFingerPrintForTesting(Context context) {
        removeAdjustFingerPrint(context);
    }
}
