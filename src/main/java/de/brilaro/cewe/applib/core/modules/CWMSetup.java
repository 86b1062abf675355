package de.brilaro.cewe.applib.core.modules;

import android.content.Context;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.scheduler.resources.CompactionSchedulerService;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.i18n.CountryCode;

import java.io.IOException;
import java.util.Locale;

import org.slf4j.LoggerFactory;

import std.services.ServiceContainer;
import std.services.Services;

/**
 * The app's first-start setup: which partner (keyaccount) and country the app works for, and
 * whether the old workspaces were taken over. The setup is complete once
 * {@link #finishSetup} stored a partner.
 */
public class CWMSetup extends CWModule {
    public static final String ID = CWMSetup.class.getName();

    private final AbsApplicationCewe        mApp;
    private final int                       mShippingGroup;
    private CWMConfiguration                mConfiguration;
    private CWCSetup                        mSetup;
    private ServiceContainer.DeclaredModule mRef;

    /**
     * @param shippingGroup the shipping group that the app's orders go out with by default
     */
    public CWMSetup(AbsApplicationCewe app, int shippingGroup, ModuleDependency... deps) {
        super(ID, deps);
        mApp = app;
        mShippingGroup = shippingGroup;
    }

    @Override
    protected void cwModuleCreate(CWModuleManager manager) throws CriticalModuleException {
        mConfiguration = manager.getModule(CWMConfiguration.class);
        mSetup = new CWCSetup(mConfiguration.getConfiguration());
        if (mSetup.getEntry(CWCSetup.SHIPPING_GROUP).getInteger() == null) {
            mSetup.getEntry(CWCSetup.SHIPPING_GROUP).setValue(Integer.toString(mShippingGroup));
        }
        // the modules that need the partner (order server and on) wait until the user chose one
        synchronized (CWMSetup.class) {
            while (!mSetup.isSetupComplete()) {
                try {
                    CWMSetup.class.wait();
                } catch (InterruptedException e) {
                    throw new CriticalModuleException(e);
                }
            }
        }
        if (mRef != null) {
            mRef.remove();
        }
        mRef = Services.provide(mApp, this);
        mRef.start();
    }

    @Override
    public void reset(CWModuleManager manager) {
        super.reset(manager);
        if (mRef != null) {
            mRef.remove();
            mRef = null;
        }
    }

    public CWCSetup getConfiguration() {
        return mSetup;
    }

    public void commit() throws IOException {
        mConfiguration.commit();
    }

    /**
     * Completes the setup for the partner: the order server is told the keyaccount and its locale,
     * the country and the way the partner was chosen are stored, and the configuration is
     * committed.
     */
    public static void finishSetup(Context context, CWModuleManager manager, int keyaccountId, CountryCode country,
                                   AbsAnalyticsCewe.PartnerSelectionType selectionType) throws IOException {
        CWMConfiguration configuration = manager.getModule(CWMConfiguration.class);
        TypedMap map = configuration.getConfiguration();
        CWCXTCIService xtci = new CWCXTCIService(map);
        xtci.setKeyaccount(keyaccountId);
        Locale locale = getPartnerLocale(manager, keyaccountId, country);
        if (locale != null) {
            xtci.setLocale(locale);
        }
        CWCSetup setup = new CWCSetup(map);
        if (country != null) {
            setup.getEntry(CWCSetup.COUNTRY).setValue(country.name());
        }
        setup.getEntry(CWCSetup.PARTNER_SELECTION).setValue(selectionType.name());
        setup.setSetupComplete(true);
        configuration.commit();
        synchronized (CWMSetup.class) {
            CWMSetup.class.notifyAll();
        }
        // the job is persisted: scheduled once the app is set up, it runs daily from then on
        CompactionSchedulerService.scheduleJob(context);
        LoggerFactory.getLogger(CWMSetup.class).info("setup finished for keyaccount {} in {} ({})", keyaccountId, country, selectionType);
    }

    /**
     * @return the locale of the keyaccount in the build's keyaccount group, else the device's
     * language in the country, or null without a country
     */
    private static Locale getPartnerLocale(CWModuleManager manager, int keyaccountId, CountryCode country) {
        CWMCustomization customization = manager.getModule(CWMCustomization.class);
        CWMResources resources = manager.getModule(CWMResources.class);
        if (customization != null && customization.getConfiguration() != null && resources != null && resources.getFactory() != null) {
            try {
                for (KeyaccountGroupProvider.Entry entry : resources.getFactory().getKeyaccountGroupProvider()
                        .getEntries(customization.getConfiguration().getKeyaccountGroup())) {
                    if (entry.getKeyaccountId() == keyaccountId) {
                        return entry.getLocale();
                    }
                }
            } catch (EntityNotFoundException e) {
                // the group is not in the product data; the country decides below
            }
        }
        return country == null ? null : new Locale(Locale.getDefault().getLanguage(), country.name());
    }

    public static class CWCSetup extends AbsCWConfigAbstraction {
        public static final String SETUP_COMPLETE              = "SETUP_COMPLETE";
        public static final String WORKSPACE_MIGRATE_COMPLETE  = "SETUP_WORKSPACE_MIGRATE_COMPLETE";
        public static final String COUNTRY                     = "SETUP_COUNTRY";
        public static final String PARTNER_SELECTION           = "SETUP_PARTNER_SELECTION";
        public static final String SHIPPING_GROUP              = "SETUP_SHIPPING_GROUP";

        public CWCSetup(TypedMap configuration) {
            super(configuration);
        }

        @Override
        protected Field[] getDeclaredFields() {
            return new Field[]{
                    new Field(SETUP_COMPLETE, "false", boolean.class, "True once a partner was chosen."),
                    new Field(WORKSPACE_MIGRATE_COMPLETE, "false", boolean.class, "True once the projects of older app versions were taken over."),
                    new Field(COUNTRY, null, String.class, "The country chosen in the setup."),
                    new Field(PARTNER_SELECTION, null, String.class, "How the partner was chosen (AUTO, MANUAL, CODE)."),
                    new Field(SHIPPING_GROUP, null, int.class, "The default shipping group of orders."),};
        }

        @Override
        public String getAbstractionName() {
            return "setup";
        }

        public boolean isSetupComplete() {
            return getEntry(SETUP_COMPLETE).getBoolean(false);
        }

        public void setSetupComplete(boolean complete) {
            getEntry(SETUP_COMPLETE).setBoolean(complete);
        }

        public boolean isWorkspaceMigrateComplete() {
            return getEntry(WORKSPACE_MIGRATE_COMPLETE).getBoolean(false);
        }

        public void setWorkspaceMigrateComplete(boolean complete) {
            getEntry(WORKSPACE_MIGRATE_COMPLETE).setBoolean(complete);
        }
    }
}
