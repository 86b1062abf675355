package de.brilaro.cewe.app.modules;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.collections.TypedMap;

import java.io.File;
import java.io.IOException;

/**
 * Loads the app configuration from its file; every other module reads its settings from here.
 */
public class CWMConfiguration extends CWModule {
    public static final String ID = CWMConfiguration.class.getName();

    private final File     mConfigurationFile;
    private final File     mPrivateDirectory;
    private TypedMap       mConfiguration;
    private CWCEnvironment mEnvironment;

    /**
     * @param configurationFile where the configuration is read from and committed to
     * @param privateDirectory  the directory that the modules keep their own data in
     */
    public CWMConfiguration(File configurationFile, File privateDirectory, ModuleDependency... deps) {
        super(ID, deps);
        mConfigurationFile = configurationFile;
        mPrivateDirectory = privateDirectory;
    }

    @Override
    protected void cwModuleCreate(CWModuleManager manager) throws CriticalModuleException {
        try {
            mConfiguration = new TypedMap(mConfigurationFile);
        } catch (IOException e) {
            throw new CriticalModuleException("cannot read the configuration " + mConfigurationFile, e);
        }
        mEnvironment = new CWCEnvironment(mConfiguration, mPrivateDirectory);
    }

    public TypedMap getConfiguration() {
        return mConfiguration;
    }

    public CWCEnvironment getConfigurationAbstraction() {
        return mEnvironment;
    }

    public File getConfigurationFile() {
        return mConfigurationFile;
    }

    public void commit() throws IOException {
        mConfiguration.commit();
    }

    /**
     * Where the modules keep their files, and the raw configuration.
     */
    public static class CWCEnvironment extends AbsCWConfigAbstraction {
        private final File mPrivateDirectory;

        public CWCEnvironment(TypedMap configuration, File privateDirectory) {
            super(configuration);
            mPrivateDirectory = privateDirectory;
        }

        public File getPrivateDirectory() {
            return mPrivateDirectory;
        }

        @Override
        protected Field[] getDeclaredFields() {
            return new Field[0];
        }

        @Override
        public String getAbstractionName() {
            return "environment";
        }
    }
}
