package com.brilaro.wdg.filter;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.filter.effects.ColorEffects;
import com.brilaro.wdg.filter.effects.FilmStrip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of image filters by id (lower case).
 */
public final class ImageFilterFactory {
    private static final Map<String, Filter<?>> sFilters = new ConcurrentHashMap<>();

    static {
        for (Filter<?> f : ColorEffects.create()) {
            register(f);
        }
        register(new FilmStrip());
    }

    private ImageFilterFactory() {
    }

    public static void register(Filter<?> filter) {
        sFilters.put(filter.getId(), filter);
    }

    /**
     * @throws IllegalArgumentException for an unknown id
     */
    public static Filter<?> getFilter(String id) {
        Filter<?> f = sFilters.get(id);
        if (f == null) {
            throw new IllegalArgumentException("unknown filter " + id);
        }
        return f;
    }

    /**
     * @return new settings of the filter whose settings have the given type
     */
    @SuppressWarnings("unchecked")
    public static <T extends FilterSettings> T modifiableTemplate(Class<T> type) {
        Template found = null;
        for (Filter<?> f : sFilters.values()) {
            for (Template t : f.getTemplates()) {
                if (t.getType() == type) {
                    if (found != null) {
                        throw new IllegalArgumentException("several filters have settings of " + type);
                    }
                    found = t;
                }
            }
        }
        if (found != null) {
            return (T) found.modifiableSettings();
        }
        throw new IllegalArgumentException("no filter has settings of " + type);
    }

    /**
     * An image filter, which changes a bitmap in place according to its settings.
     */
    public abstract static class Filter<E extends FilterSettings> {
        private final String mId;
        private final Set<Class<?>> mTraits;
        private final List<Template> mTemplates;

        protected Filter(String id, Class<E> settingsType, Set<Class<?>> traits) {
            mId = id;
            mTraits = Collections.unmodifiableSet(traits);
            mTemplates = Collections.singletonList(new Template(id, settingsType));
        }

        public String getId() {
            return mId;
        }

        /**
         * @return marker classes such as FilterCreatesAlpha
         */
        public Set<Class<?>> getTraits() {
            return mTraits;
        }

        public List<Template> getTemplates() {
            return mTemplates;
        }

        /**
         * @return new settings of each template
         */
        public List<FilterSettings> getTemplateSettings() {
            List<FilterSettings> res = new ArrayList<>();
            for (Template t : mTemplates) {
                res.add(t.modifiableSettings());
            }
            return res;
        }

        /**
         * Changes srcDst according to the settings of the context.
         */
        public abstract void apply(FilterContext<E> context, IBitmap srcDst) throws Exception;
    }
}
