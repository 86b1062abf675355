/*
 * Records what a data source or profile declares: four lists of Cap values, each marked guaranteed
 * or optional, filled through CapabilitiesBuilder and frozen by create. Callers compare two
 * declarations with covers or missing, which both run addMissing over each of the four pairs of
 * lists, and use findQuery to pick the declared query kind whose prototype a Query matches.
 */
package std.datasource.cts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.datasource.DataSource;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.QueryMaster;

/**
 * What a data source (or a profile) declares to support: query kinds, isolation levels,
 * abstractions and projectable fields, each guaranteed or optional.
 */
public final class Capabilities {

    /**
     * One declared capability.
     */
    public static final class Cap<T> {
        /**
         * The declared thing itself: a query kind, an isolation level, an abstraction class or a
         * field class, as the builder's four lists hold them.
         */
        private final T mValue;
        /**
         * Only the required side's flag matters in addMissing: optional entries there are skipped,
         * while entries on this side count whether guaranteed or not.
         */
        private final boolean mGuaranteed;

        private Cap(T value, boolean guaranteed) {
            mValue = value;
            mGuaranteed = guaranteed;
        }

        public static <T> Cap<T> guaranteed(T value) {
            return new Cap<>(value, true);
        }

        public static <T> Cap<T> optional(T value) {
            return new Cap<>(value, false);
        }

        public T getValue() {
            return mValue;
        }

        public boolean isGuaranteed() {
            return mGuaranteed;
        }

        @Override
        public String toString() {
            return (mGuaranteed ? "guaranteed " : "optional ") + mValue;
        }
    }

    public static final class CapabilitiesBuilder {
        private final List<Cap<? extends QueryMaster<?>>> mQueries = new ArrayList<>();
        private final List<Cap<DataSource.IsolationLevel>> mIsolations = new ArrayList<>();
        private final List<Cap<Class<?>>> mAbstractions = new ArrayList<>();
        private final List<Cap<Class<? extends Field>>> mProjections = new ArrayList<>();

        private CapabilitiesBuilder() {
        }

        public static CapabilitiesBuilder declare() {
            return new CapabilitiesBuilder();
        }

        public CapabilitiesBuilder addQuery(Cap<? extends QueryMaster<?>> query) {
            mQueries.add(query);
            return this;
        }

        public CapabilitiesBuilder addIsolation(Cap<DataSource.IsolationLevel> isolation) {
            mIsolations.add(isolation);
            return this;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public CapabilitiesBuilder addAbstraction(Cap<? extends Class<?>> abstraction) {
            // The raw cast lets a Cap of a narrower Class type go into the list of Cap of Class;
            // addProjection does the same for field classes.
            mAbstractions.add((Cap) abstraction);
            return this;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public CapabilitiesBuilder addProjection(Cap<? extends Class<? extends Field>> projection) {
            mProjections.add((Cap) projection);
            return this;
        }

        public Capabilities create() {
            return new Capabilities(this);
        }
    }

    private final List<Cap<? extends QueryMaster<?>>> mQueries;
    private final List<Cap<DataSource.IsolationLevel>> mIsolations;
    private final List<Cap<Class<?>>> mAbstractions;
    private final List<Cap<Class<? extends Field>>> mProjections;

    private Capabilities(CapabilitiesBuilder b) {
        // Taking copies here means later builder calls, or a second create on the same builder,
        // leave this object unchanged.
        mQueries = Collections.unmodifiableList(new ArrayList<>(b.mQueries));
        mIsolations = Collections.unmodifiableList(new ArrayList<>(b.mIsolations));
        mAbstractions = Collections.unmodifiableList(new ArrayList<>(b.mAbstractions));
        mProjections = Collections.unmodifiableList(new ArrayList<>(b.mProjections));
    }

    public List<Cap<? extends QueryMaster<?>>> getQueries() {
        return mQueries;
    }

    public List<Cap<DataSource.IsolationLevel>> getIsolations() {
        return mIsolations;
    }

    public List<Cap<Class<?>>> getAbstractions() {
        return mAbstractions;
    }

    public List<Cap<Class<? extends Field>>> getProjections() {
        return mProjections;
    }

    /**
     * The declared query kind whose prototype the query matches, if any.
     */
    public std.Optional<QueryMaster<?>> findQuery(DSQuery.Query<?> query) {
        // Returns the first match in declaration order, so when several query kinds fit, the one
        // added first wins.
        for (Cap<? extends QueryMaster<?>> c : mQueries) {
            if (c.getValue().isPrototypeOf(query)) {
                return std.Optional.<QueryMaster<?>>some(c.getValue());
            }
        }
        return std.Optional.none();
    }

    /**
     * true if every guaranteed capability of the other is declared here (guaranteed or not).
     */
    public boolean covers(Capabilities other) {
        // Each list is checked only against its counterpart, so an isolation level declared here
        // cannot make up for a missing query kind.
        return coversAll(mQueries, other.mQueries) && coversAll(mIsolations, other.mIsolations)
                && coversAll(mAbstractions, other.mAbstractions) && coversAll(mProjections, other.mProjections);
    }

    /**
     * The guaranteed capabilities of the other that are not declared here.
     */
    public List<Cap<?>> missing(Capabilities other) {
        // Example: other guarantees isolation levels X and Y and optionally Z, and this declares
        // only X as optional; the result holds Y's Cap and neither X nor Z.
        List<Cap<?>> res = new ArrayList<>();
        addMissing(res, mQueries, other.mQueries);
        addMissing(res, mIsolations, other.mIsolations);
        addMissing(res, mAbstractions, other.mAbstractions);
        addMissing(res, mProjections, other.mProjections);
        return res;
    }

    private static boolean coversAll(List<? extends Cap<?>> mine, List<? extends Cap<?>> required) {
        // Same check as missing for one pair of lists: nothing missing means covered.
        List<Cap<?>> res = new ArrayList<>();
        addMissing(res, mine, required);
        return res.isEmpty();
    }

    private static void addMissing(List<Cap<?>> res, List<? extends Cap<?>> mine, List<? extends Cap<?>> required) {
        for (Cap<?> r : required) {
            // Optional entries of the required side never make a declaration fall short.
            if (!r.isGuaranteed()) {
                continue;
            }
            boolean found = false;
            for (Cap<?> m : mine) {
                // Values are matched by equals, so for query kinds the outcome depends on how the
                // QueryMaster class defines equality.
                if (m.getValue().equals(r.getValue())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                res.add(r);
            }
        }
    }

    @Override
    public String toString() {
        return "Capabilities{queries=" + mQueries + ", isolations=" + mIsolations + ", abstractions=" + mAbstractions + ", projections=" + mProjections + '}';
    }
}
