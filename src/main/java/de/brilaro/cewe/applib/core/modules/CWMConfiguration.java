/*
 * Extends the base configuration module with the app's own settings group and publishes itself
 * once created. cwModuleCreate lets the base create first, then builds CWCConfigPhotoworld over
 * the same configuration map. It then gives the project folder a default below the app's files,
 * sets the map as the app's configuration and registers the module as a service; reset withdraws
 * that registration. CWCConfigPhotoworld reads and writes its keys as entries of that map, and its
 * boolean getters fall back to the values the fields declare. DLCManagerFactory reads the
 * downloadable-content server from here when it builds a CWClient.
 */
package de.brilaro.cewe.applib.core.modules;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.collections.TypedMap;

import java.io.File;

import std.services.ServiceContainer;
import std.services.Services;

/**
 * The app's configuration module: the configuration file of the app, its private files, and the
 * settings of the app itself ({@link CWCConfigPhotoworld}). Once created it is published as a
 * service and as the app's configuration.
 */
public class CWMConfiguration extends de.brilaro.cewe.app.modules.CWMConfiguration {
    /**
     * Supplies the files folder and is the owner that the configuration and the service are
     * registered with.
     */
    private final AbsApplicationCewe        mApp;
    /**
     * Null until cwModuleCreate runs; a new object is made on every creation.
     */
    private CWCConfigPhotoworld             mPhotoworld;
    /**
     * The current service registration, kept so that a later creation or a reset can remove it;
     * null when none is registered.
     */
    private ServiceContainer.DeclaredModule mRef;

    public CWMConfiguration(AbsApplicationCewe app, File configurationFile, ModuleDependency... deps) {
        // The app's files folder goes to the base class as its private files folder.
        super(configurationFile, app.getFilesDir(), deps);
        mApp = app;
    }

    @Override
    protected void cwModuleCreate(CWModuleManager manager) throws CriticalModuleException {
        // Must run first, because the next lines read getConfiguration.
        super.cwModuleCreate(manager);
        mPhotoworld = new CWCConfigPhotoworld(getConfiguration());
        // the user's projects are in the workspace folder unless the configuration names another
        mPhotoworld.getEntry(CWCConfigPhotoworld.PROJECT_FOLDER)
                .setDefaultValue(new File(mApp.getFilesDir(), CWMWorkspace.FOLDER).getAbsolutePath());
        // Hands the map to the app as its configuration only after the project folder's default is
        // set.
        AbsApplicationCewe.setConfiguration(mApp, getConfiguration());
        // A registration left from an earlier creation is removed first, so the module is never
        // provided twice.
        if (mRef != null) {
            mRef.remove();
        }
        // Services.provide returns the handle that start activates here and that remove later
        // withdraws.
        mRef = Services.provide(mApp, this);
        mRef.start();
    }

    @Override
    public void reset(CWModuleManager manager) {
        // The base reset runs before the registration is dropped; mPhotoworld keeps its last
        // value.
        super.reset(manager);
        if (mRef != null) {
            mRef.remove();
            mRef = null;
        }
    }

    /**
     * Null before the first cwModuleCreate.
     */
    public CWCConfigPhotoworld getPhotoworldConfiguration() {
        return mPhotoworld;
    }

    /**
     * The app's own settings.
     */
    public static class CWCConfigPhotoworld extends AbsCWConfigAbstraction {
        /**
         * Each key names the value in the configuration map, so a renamed key no longer finds
         * values stored under the old one.
         */
        public static final String DEVELOPMENT_MODE       = "PHOTOWORLD_DEVELOPMENT_MODE";
        public static final String MAIC_EVENTS            = "PHOTOWORLD_MAIC_EVENTS";
        public static final String TRACKING_ENABLED       = "PHOTOWORLD_TRACKING_ENABLED";
        public static final String ORDERINFO_ENABLED      = "PHOTOWORLD_ORDERINFO_ENABLED";
        public static final String ALWAYS_KEEP_VOUCHER    = "PHOTOWORLD_ALWAYS_KEEP_VOUCHER";
        public static final String SPEN_SCREEN_RESOLUTION = "PHOTOWORLD_SPEN_JUST_SCREEN_RESOLUTION";
        public static final String PPM2MCF_EXPORT         = "PHOTOWORLD_PPM2MCF_EXPORT";
        public static final String PROJECT_FOLDER         = "PHOTOWORLD_PROJECT_FOLDER";
        public static final String DLP_SERVER             = "PHOTOWORLD_DLP_SERVER";
        public static final String CWCLOUD_URL            = "PHOTOWORLD_CWCLOUD_URL";
        public static final String CMP_API_URL_OVERRIDE   = "PHOTOWORLD_CMP_API_URL_OVERRIDE";
        /**
         * Unlike the other keys, these two carry no PHOTOWORLD_ prefix.
         */
        public static final String GLOBAL_LANDSCAPE       = "GLOBAL_LANDSCAPE";
        public static final String GLOBAL_PORTRAIT        = "GLOBAL_PORTRAIT";
        public static final String SRC_DROPBOX            = "PHOTOWORLD_SRC_DROPBOX";
        public static final String SRC_SMB                = "PHOTOWORLD_SRC_SMB";
        public static final String SRC_DLNA               = "PHOTOWORLD_SRC_DLNA";
        public static final String SRC_VISCAM             = "PHOTOWORLD_SRC_VISCAM";

        public CWCConfigPhotoworld(TypedMap configuration) {
            super(configuration);
        }

        @Override
        protected Field[] getDeclaredFields() {
            // The thirteen booleans default to the text "true" or "false". The project folder,
            // server and urls default to null, and the project folder gets its default in
            // cwModuleCreate.
            return new Field[]{
                    new Field(DEVELOPMENT_MODE, "false", boolean.class, "If true, the app starts with the development screen instead of the start screen."),
                    new Field(MAIC_EVENTS, "false", boolean.class, "If true, MAIC events are sent."),
                    new Field(TRACKING_ENABLED, "true", boolean.class, "If true, the user agreed to the tracking of app usage."),
                    new Field(ORDERINFO_ENABLED, "false", boolean.class, "If true, order details are shown after an order."),
                    new Field(ALWAYS_KEEP_VOUCHER, "false", boolean.class, "If true, an entered voucher is kept after the order."),
                    new Field(SPEN_SCREEN_RESOLUTION, "false", boolean.class, "If true, pen drawings are kept at screen resolution."),
                    new Field(PPM2MCF_EXPORT, "false", boolean.class, "If true, projects can be exported for the desktop software."),
                    new Field(PROJECT_FOLDER, null, File.class, "The folder of the user's projects; the workspace folder if unset."),
                    new Field(DLP_SERVER, null, String.class, "The server for downloadable content; the default one if unset."),
                    new Field(CWCLOUD_URL, null, String.class, "The url of the photo cloud api; the default one if unset."),
                    new Field(CMP_API_URL_OVERRIDE, null, String.class, "Replaces the url of the photo cloud api for tests."),
                    new Field(GLOBAL_LANDSCAPE, "false", boolean.class, "True if the app is locked to landscape."),
                    new Field(GLOBAL_PORTRAIT, "false", boolean.class, "True if the app is locked to portrait."),
                    new Field(SRC_DROPBOX, "false", boolean.class, "If true, Dropbox is offered as a photo source."),
                    new Field(SRC_SMB, "false", boolean.class, "If true, network shares (SMB) are offered as a photo source."),
                    new Field(SRC_DLNA, "false", boolean.class, "If true, DLNA media servers are offered as a photo source."),
                    new Field(SRC_VISCAM, "false", boolean.class, "If true, the camera connection is offered as a photo source."),};
        }

        @Override
        public String getAbstractionName() {
            return "photoworld";
        }

        public boolean isDevelopmentMode() {
            // Each boolean getter passes the same fallback as its declared default, false here and
            // true for TRACKING_ENABLED; any change to a default has to be made in both places.
            return getEntry(DEVELOPMENT_MODE).getBoolean(false);
        }

        public void setDevelopmentMode(boolean developmentMode) {
            getEntry(DEVELOPMENT_MODE).setBoolean(developmentMode);
        }

        public boolean isMAICEventsEnabled() {
            return getEntry(MAIC_EVENTS).getBoolean(false);
        }

        public void setMAICEventsEnabled(boolean enabled) {
            getEntry(MAIC_EVENTS).setBoolean(enabled);
        }

        public boolean getTrackingEnabled() {
            // Unlike the other flags, this one is true unless it is set, so tracking counts as
            // agreed until it is switched off.
            return getEntry(TRACKING_ENABLED).getBoolean(true);
        }

        public void setTrackingEnabled(boolean enabled) {
            getEntry(TRACKING_ENABLED).setBoolean(enabled);
        }

        public boolean getOrderinfoEnabled() {
            return getEntry(ORDERINFO_ENABLED).getBoolean(false);
        }

        public void setOrderinfoEnabled(boolean enabled) {
            getEntry(ORDERINFO_ENABLED).setBoolean(enabled);
        }

        public void setAlwaysKeepVoucher(boolean keep) {
            getEntry(ALWAYS_KEEP_VOUCHER).setBoolean(keep);
        }

        public void setSPENJustScreenResolution(boolean screenResolution) {
            getEntry(SPEN_SCREEN_RESOLUTION).setBoolean(screenResolution);
        }

        public boolean isPPM2MCFExportEnabled() {
            return getEntry(PPM2MCF_EXPORT).getBoolean(false);
        }

        public void setPPM2MCFExportEnabled(boolean enabled) {
            getEntry(PPM2MCF_EXPORT).setBoolean(enabled);
        }

        /**
         * The photo-source flags have no setters here and are read as stored under their keys.
         */
        public boolean isSrcDropBox() {
            return getEntry(SRC_DROPBOX).getBoolean(false);
        }

        public boolean isSrcSMB() {
            return getEntry(SRC_SMB).getBoolean(false);
        }

        public boolean isSrcDLNA() {
            return getEntry(SRC_DLNA).getBoolean(false);
        }

        public boolean isSrcVisCam() {
            return getEntry(SRC_VISCAM).getBoolean(false);
        }

        public java.io.File getProjectFolder() {
            // Turns the stored path text into a File; a null derived value gives null.
            String folder = getEntry(PROJECT_FOLDER).getDerivedValue();
            return folder == null ? null : new java.io.File(folder);
        }

        public String getDlpServer() {
            // DLCManagerFactory.createCWClient passes this to the CWClient as its server.
            return getEntry(DLP_SERVER).getDerivedValue();
        }

        public String getCWCloudUrl() {
            return getEntry(CWCLOUD_URL).getDerivedValue();
        }

        public String getCmpApiUrlOverride() {
            return getEntry(CMP_API_URL_OVERRIDE).getDerivedValue();
        }

        public void setDlpServer(String server) {
            // Stores the text as given under DLP_SERVER, which getDlpServer and so the next
            // CWClient built will read.
            getEntry(DLP_SERVER).setValue(server);
        }

        public void setCmpApiUrlOverride(String url) {
            getEntry(CMP_API_URL_OVERRIDE).setValue(url);
        }
    }
}
