package std;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Global registry of switchable features. A feature is off until it is set active.
 */
public final class Features {

    /**
     * A switchable feature; implementations ask the registry, usually through Features.isActive(this).
     */
    public interface Feature {
        boolean isActive();
    }

    private static final Map<Feature, Boolean> sActive = new ConcurrentHashMap<>();

    private Features() {
    }

    public static void setActive(Feature feature, boolean active) {
        sActive.put(feature, active);
    }

    public static boolean isActive(Feature feature) {
        Boolean active = sActive.get(feature);
        return active != null && active;
    }
}
