/*
 * Looks up the app's IAppLibSpecifics implementation through ServiceLoader on the first call and
 * caches it for the process. Later calls return the cached instance without taking the lock.
 */
package de.brilaro.cewe.applib.core;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Finds the app's {@link IAppLibSpecifics}: the app names its implementation in
 * META-INF/services/de.brilaro.cewe.applib.core.IAppLibSpecifics.
 */
public final class AppLibSpecificsFactory {
    /**
     * Volatile, so a thread reading it outside the lock sees a fully built instance.
     */
    private static volatile IAppLibSpecifics sSpecifics;

    private AppLibSpecificsFactory() {
    }

    public static IAppLibSpecifics getAppSpecifics() {
        IAppLibSpecifics specifics = sSpecifics;
        if (specifics == null) {
            synchronized (AppLibSpecificsFactory.class) {
                // Checked again under the lock, so two threads that both saw null load the
                // implementation only once.
                if (sSpecifics == null) {
                    Iterator<IAppLibSpecifics> found = ServiceLoader.load(IAppLibSpecifics.class, AppLibSpecificsFactory.class.getClassLoader()).iterator();
                    // With no declared implementation nothing is cached, so every call throws;
                    // with several, only the first one found is used.
                    if (!found.hasNext()) {
                        throw new IllegalStateException("the app declares no " + IAppLibSpecifics.class.getName());
                    }
                    sSpecifics = found.next();
                }
                specifics = sSpecifics;
            }
        }
        return specifics;
    }
}
