package de.brilaro.cewe.app;

import de.brilaro.core.collections.TypedMap;

/**
 * A typed view on a part of the app configuration. Each subclass declares its keys as fields with
 * a default; the defaults are put into the configuration when the view is created, values that are
 * set stay.
 */
public abstract class AbsCWConfigAbstraction {
    private final TypedMap mConfiguration;
    private boolean        mDefaultsSet;

    protected AbsCWConfigAbstraction(TypedMap configuration) {
        mConfiguration = configuration;
    }

    /**
     * Puts the defaults in on first use: subclasses work some of them out from their own fields,
     * which are set only after this constructor.
     */
    private synchronized void setDefaults() {
        if (!mDefaultsSet) {
            mDefaultsSet = true;
            for (Field field : getDeclaredFields()) {
                mConfiguration.getEntry(field.getName()).setDefaultValue(field.getDefaultValue());
            }
        }
    }

    public TypedMap getTypedMap() {
        setDefaults();
        return mConfiguration;
    }

    public TypedMap.Entry getEntry(String key) {
        setDefaults();
        return mConfiguration.getEntry(key);
    }

    public void commit() throws java.io.IOException {
        mConfiguration.commit();
    }

    protected abstract Field[] getDeclaredFields();

    /**
     * @return the name under which this part of the configuration is known
     */
    public abstract String getAbstractionName();

    /**
     * A configuration key, its default (as text), its type and what it is for.
     */
    public static class Field {
        private final String   mName;
        private final String   mDefaultValue;
        private final Class<?> mType;
        private final String   mDocumentation;

        public Field(String name, String defaultValue, Class<?> type, String documentation) {
            mName = name;
            mDefaultValue = defaultValue;
            mType = type;
            mDocumentation = documentation;
        }

        public String getName() {
            return mName;
        }

        public String getDefaultValue() {
            return mDefaultValue;
        }

        public Class<?> getType() {
            return mType;
        }

        public String getDocumentation() {
            return mDocumentation;
        }
    }
}
