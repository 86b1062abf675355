package de.brilaro.android.core.modules.application;

import android.app.Activity;

import de.brilaro.android.core.app.IActivity;
import de.brilaro.android.core.modules.ExceptionMissingModule;
import de.brilaro.android.core.modules.activity.ModActLifecycleCallbacks;
import de.brilaro.core.app.ModuleDependency;

import java.util.HashMap;

/**
 * Default Implementation of a Application-scoped key value Map.
 * <p>
 * The objects are NOT persisted anywhere, so when the app is closed the data is gone
 *
 */
@Deprecated
public class ModAppMap extends AbsModule {

    public static final String MOD_ID_MAP = "de.brilaro.android.core.modules.application.ModAppMap";


    /**
     * Entries live only as long as this module instance. HashMap accepts null keys and values, so
     * get() returning null does not show whether a key is present.
     */
    private HashMap<Object, Object> mMap = new HashMap<Object, Object>();

    public ModAppMap() {
        super(MOD_ID_MAP);
    }

    public ModAppMap(String id, ModuleDependency... dependencys) {
        super(id, dependencys);
    }

    /**
     * Put application-scoped map
     *
     * @param key
     * @param value
     */
    public void put(Object key, Object value) {
        mMap.put(key, value);
    }

    /**
     * Returns the value to which the specified key is mapped
     *
     * @param key
     * @return
     */
    public Object get(Object key) {
        return mMap.get(key);
    }


    /**
     * Removes the mapping for a key from this map if it is present
     *
     * @param key
     * @return
     */
    public Object remove(Object key) {
        return mMap.remove(key);
    }

    /**
     * Returns true if this map contains a mapping for the specified key
     *
     * @param key
     * @return
     */
    public boolean containsKey(Object key) {
        return mMap.containsKey(key);
    }

    /**
     * Removes all of the mappings from this map
     */
    public void clear() {
        mMap.clear();
    }


    /**
     * Same as {@link #put(Object, Object)} except that the mapping ist just available as long this activity ist alive
     *
     * @param key
     * @param value
     * @throws ExceptionMissingModule
     */
    public void put(IActivity activity, Object key, Object value) throws ExceptionMissingModule {
        mMap.put(key, value);

        // Each call registers its own callback, which removes this key when the activity is
        // destroyed. It removes the key even if another put has since replaced the value.
        getCallbacks(activity).register(new MyActivityLifecycleCallback(key));

    }

    /**
     * Same as {@link #remove(Object)} except that it also handles any registration mechanism, if ever used with this
     * specialized
     * key value map
     *
     * @param activity
     * @param key
     * @return
     */
    public Object remove(IActivity activity, Object key) {
        // A new callback is built only to match the one registered in put; equals and hashCode
        // below make it equal whenever the key is equal.
        getCallbacks(activity).unregister(new MyActivityLifecycleCallback(key));

        return mMap.remove(key);
    }

    private ModActLifecycleCallbacks mCallbacks;

    /**
     * Resolved once from the first activity passed and cached for every later call, whatever
     * activity those calls pass.
     */
    private ModActLifecycleCallbacks getCallbacks(IActivity activity) {
        if (mCallbacks == null) {
            mCallbacks = activity.getModuleManager().getModule(ModActLifecycleCallbacks.class);
        }

        return mCallbacks;
    }

    /**
     * Callback bound to one key; only onDestroy acts, pause and resume leave the mapping in place.
     */
    private class MyActivityLifecycleCallback implements ModActLifecycleCallbacks.ActivityLifecycleCallback {
        private Object mKey;

        public MyActivityLifecycleCallback(Object key) {
            mKey = key;
        }

        @Override
        public void onDestroy(Activity activity) {
            mMap.remove(mKey);
        }

        @Override
        public void onPause(Activity activity) {
            // ignore
        }

        @Override
        public void onResume(Activity activity) {
            // ignore
        }

        /**
         * Combines the owning map and the key, so equal keys from two different ModAppMap
         * instances give different callbacks; a null key contributes 0. With outer hash h and key
         * hash k: 31 * (31 * 1 + h) + k.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((mKey == null) ? 0 : mKey.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            MyActivityLifecycleCallback other = (MyActivityLifecycleCallback) obj;
            if (!getOuterType().equals(other.getOuterType())) return false;
            if (mKey == null) {
                if (other.mKey != null) return false;
            } else if (!mKey.equals(other.mKey)) return false;
            return true;
        }

        private ModAppMap getOuterType() {
            return ModAppMap.this;
        }


    }
}
