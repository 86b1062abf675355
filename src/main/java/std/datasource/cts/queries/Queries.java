/*
 * Hands out one lazily created instance per query kind class, so every caller asking for the same
 * kind shares a single object.
 */
package std.datasource.cts.queries;

import java.util.HashMap;
import java.util.Map;

/**
 * The single instance of each query kind.
 */
public final class Queries {

    /**
     * Keyed by the exact class passed to getMaster; reads and writes happen only while holding
     * this map's own lock.
     */
    private static final Map<Class<?>, QueryMaster<?>> sMasters = new HashMap<>();

    private Queries() {
        throw new InternalError();
    }

    /**
     * Creates the instance through the no-argument constructor, made accessible so package-private
     * ones work. A class without such a constructor, such as the abstract QueryTimeInterval, fails
     * with IllegalArgumentException. Nothing is cached on failure, so a later call tries again.
     */
    public static <Q extends QueryMaster<?>> Q getMaster(Class<Q> type) {
        synchronized (sMasters) {
            QueryMaster<?> m = sMasters.get(type);
            if (m == null) {
                try {
                    java.lang.reflect.Constructor<Q> c = type.getDeclaredConstructor();
                    c.setAccessible(true);
                    m = c.newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("not a query kind: " + type, e);
                }
                sMasters.put(type, m);
            }
            return type.cast(m);
        }
    }
}
