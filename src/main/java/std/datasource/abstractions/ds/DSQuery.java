/*
 * Describes queries on a data source and runs them: callers build a Projection, a Filter and a
 * Sorting through their builders, combine them with Query.create, and pass the Query to
 * withEntries, which hands the entries to a function as an Iterator of DTOs. The builders collect
 * directives in call order and produce objects that copy and freeze those lists, so later builder
 * calls do not change a finished Filter or Sorting. getCapabilities lets a caller learn which
 * query kinds, fields and other features the data source declares.
 */
package std.datasource.abstractions.ds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.Field;
import std.datasource.cts.Capabilities;

/**
 * Querying a data source: a query selects the fields to return (projection), the entries
 * (filter: directives joined by connectors) and their order (sorting).
 */
public interface DSQuery {

    /**
     * The result can be matched against a Query with Capabilities.findQuery to learn which
     * declared query kind the query fits.
     */
    Result<Capabilities, DSErr> getCapabilities();

    /**
     * Runs the query and hands the entries to the function.
     */
    <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> func);

    /**
     * Comparisons a FilterDirective applies between a field and its value; FilterBuilder.is uses
     * Equal, while compare takes any of these.
     */
    enum FilterComparator {
        Equal,
        NotEqual,
        Less,
        LessOrEqual,
        Greater,
        GreaterOrEqual
    }

    /**
     * Each directive carries the connector to the directive after it; the one committed by
     * FilterBuilder.finish gets Finish.
     */
    enum FilterConnector {
        And,
        Or,
        /**
         * ends the filter
         */
        Finish
    }

    enum SortingDirection {
        Ascending,
        Descending
    }

    /**
     * The fields a query asks for; all() asks for every field.
     */
    final class Projection<P> {
        /**
         * Field types in the order first given, with repeats already dropped by the LinkedHashSet
         * the builders pass in; empty when mAll is set.
         */
        private final List<Class<? extends Field>> mProjections;
        private final boolean mAll;

        Projection(Set<Class<? extends Field>> projections, boolean all) {
            // Copying into an unmodifiable list keeps getProjections in insertion order and stops
            // callers from changing it; for example select(A, B, A) ends as [A, B].
            mProjections = Collections.unmodifiableList(new ArrayList<>(projections));
            mAll = all;
        }

        /**
         * The selected field types, in the order given (empty for all()).
         */
        public List<Class<? extends Field>> getProjections() {
            return mProjections;
        }

        public boolean isAll() {
            return mAll;
        }

        /**
         * true if the projection asks for the field.
         */
        public boolean contains(Class<? extends Field> type) {
            // all() stores no types, so mAll must be checked first; without it an all() projection
            // would answer false for every field.
            return mAll || mProjections.contains(type);
        }

        @Override
        public boolean equals(Object o) {
            // The lists are compared in order, so select(A, B) and select(B, A) are not equal.
            return o instanceof Projection && ((Projection<?>) o).mAll == mAll && ((Projection<?>) o).mProjections.equals(mProjections);
        }

        @Override
        public int hashCode() {
            // Adding 1 for all() keeps an all() projection and an empty select() apart, as equals
            // does through mAll.
            return mProjections.hashCode() + (mAll ? 1 : 0);
        }

        @Override
        public String toString() {
            return mAll ? "all" : mProjections.toString();
        }
    }

    final class ProjectionBuilder {
        private ProjectionBuilder() {
        }

        public static <P> Projection<P> all() {
            // An empty set plus the all flag: contains then accepts any field type while
            // getProjections stays empty.
            return new Projection<>(new LinkedHashSet<Class<? extends Field>>(), true);
        }

        @SafeVarargs
        public static <P extends Field<?>> Projection<P> select(Class<? extends P>... types) {
            // A LinkedHashSet drops repeated types while keeping the order they were first given
            // in.
            Set<Class<? extends Field>> set = new LinkedHashSet<>();
            for (Class<? extends P> t : types) {
                set.add(t);
            }
            return new Projection<>(set, false);
        }
    }

    /**
     * One condition of a filter: field type, comparator, value, and how it joins the next one.
     */
    final class FilterDirective<T extends Field> {
        private final Class<T> mType;
        private final FilterComparator mComparator;
        /**
         * Any object, null included: connect checks only the type and comparator, so is(null)
         * gives a directive with a null value.
         */
        private final Object mValue;
        private final FilterConnector mConnector;

        public FilterDirective(Class<T> type, FilterComparator comparator, Object value, FilterConnector connector) {
            mType = type;
            mComparator = comparator;
            mValue = value;
            mConnector = connector;
        }

        public Class<T> getType() {
            return mType;
        }

        public FilterComparator getComparator() {
            return mComparator;
        }

        public Object getValue() {
            return mValue;
        }

        public FilterConnector getConnector() {
            return mConnector;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FilterDirective)) {
                return false;
            }
            FilterDirective<?> d = (FilterDirective<?>) o;
            // Field types are compared by identity, the enums by ==, and the value with
            // Objects.equals so two null values count as equal.
            return mType == d.mType && mComparator == d.mComparator && mConnector == d.mConnector && java.util.Objects.equals(mValue, d.mValue);
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hash(mType, mComparator, mValue, mConnector);
        }

        @Override
        public String toString() {
            return mType.getSimpleName() + " " + mComparator + " " + mValue + " " + mConnector;
        }
    }

    final class Filter {
        private final List<FilterDirective<?>> mDirectives;

        Filter(List<FilterDirective<?>> directives) {
            // Copied and frozen, so the FilterBuilder's own list can keep growing without changing
            // this Filter.
            mDirectives = Collections.unmodifiableList(new ArrayList<>(directives));
        }

        public List<FilterDirective<?>> getDirectives() {
            return mDirectives;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Filter && ((Filter) o).mDirectives.equals(mDirectives);
        }

        @Override
        public int hashCode() {
            return mDirectives.hashCode();
        }

        @Override
        public String toString() {
            return mDirectives.toString();
        }
    }

    /**
     * Builds a filter: where(type).is(value), then and()/or() and the next where, then finish().
     */
    final class FilterBuilder {
        private final List<FilterDirective<?>> mDirectives = new ArrayList<>();
        /**
         * The pending directive, set by where and by compare or is; connect turns it into a
         * FilterDirective and clears all three fields.
         */
        private Class<? extends Field> mType;
        private FilterComparator mComparator;
        private Object mValue;

        private FilterBuilder() {
        }

        public static Filter none() {
            return new Filter(Collections.<FilterDirective<?>>emptyList());
        }

        public static FilterBuilder declare() {
            return new FilterBuilder();
        }

        /**
         * Replaces any pending type; calling where twice before and() or or() keeps only the
         * second type.
         */
        public FilterBuilder where(Class<? extends Field> type) {
            mType = type;
            return this;
        }

        public FilterBuilder is(Object value) {
            return compare(FilterComparator.Equal, value);
        }

        public FilterBuilder compare(FilterComparator comparator, Object value) {
            mComparator = comparator;
            mValue = value;
            return this;
        }

        public FilterBuilder and() {
            return connect(FilterConnector.And);
        }

        public FilterBuilder or() {
            return connect(FilterConnector.Or);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private FilterBuilder connect(FilterConnector connector) {
            // A pending directive needs both a type and a comparison; and() or or() without where,
            // or after where without is or compare, throws here.
            if (mType == null || mComparator == null) {
                throw new IllegalStateException("a directive needs where() and a comparison");
            }
            // Example: declare().where(A).is(1).or().where(B).compare(Less, 5).finish() gives [A
            // Equal 1 Or, B Less 5 Finish].
            mDirectives.add(new FilterDirective(mType, mComparator, mValue, connector));
            // Clearing the pending fields makes the next directive start empty, so a missing where
            // is caught by the check above.
            mType = null;
            mComparator = null;
            mValue = null;
            return this;
        }

        public Filter finish() {
            // Commits the last directive with Finish only if where was called after the last
            // connector; where without a comparison throws from connect, and with no pending type
            // the committed list is used as it stands.
            if (mType != null) {
                connect(FilterConnector.Finish);
            }
            return new Filter(mDirectives);
        }
    }

    final class SortingDirective {
        private final Class<? extends Field> mType;
        private final SortingDirection mDirection;

        public SortingDirective(Class<? extends Field> type, SortingDirection direction) {
            mType = type;
            mDirection = direction;
        }

        public Class<? extends Field> getType() {
            return mType;
        }

        public SortingDirection getDirection() {
            return mDirection;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof SortingDirective && ((SortingDirective) o).mType == mType && ((SortingDirective) o).mDirection == mDirection;
        }

        @Override
        public int hashCode() {
            // Combines type and direction as 31 times the type's hash plus the direction's,
            // agreeing with equals, which compares both.
            return mType.hashCode() * 31 + mDirection.hashCode();
        }

        @Override
        public String toString() {
            return mType.getSimpleName() + " " + mDirection;
        }
    }

    final class Sorting {
        private final List<SortingDirective> mDirectives;

        Sorting(List<SortingDirective> directives) {
            mDirectives = Collections.unmodifiableList(new ArrayList<>(directives));
        }

        public List<SortingDirective> getDirectives() {
            return mDirectives;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Sorting && ((Sorting) o).mDirectives.equals(mDirectives);
        }

        @Override
        public int hashCode() {
            return mDirectives.hashCode();
        }

        @Override
        public String toString() {
            return mDirectives.toString();
        }
    }

    final class SortingBuilder {
        private final List<SortingDirective> mDirectives = new ArrayList<>();

        private SortingBuilder() {
        }

        public static Sorting none() {
            return new Sorting(Collections.<SortingDirective>emptyList());
        }

        public static SortingBuilder declare() {
            return new SortingBuilder();
        }

        /**
         * Directives are kept in call order and never merged; sorting by the same type twice adds
         * two directives.
         */
        public SortingBuilder sortBy(Class<? extends Field> type, SortingDirection direction) {
            mDirectives.add(new SortingDirective(type, direction));
            return this;
        }

        public Sorting finish() {
            return new Sorting(mDirectives);
        }
    }

    /**
     * Bundles projection, filter, sorting and an optional page size; instances come only from
     * create and setPageSize, and all fields are final.
     */
    final class Query<P> {
        private final Projection<P> mProjection;
        private final Filter mFilter;
        private final Sorting mSorting;
        private final std.Optional<Long> mPageSize;

        private Query(Projection<P> projection, Filter filter, Sorting sorting, std.Optional<Long> pageSize) {
            mProjection = projection;
            mFilter = filter;
            mSorting = sorting;
            mPageSize = pageSize;
        }

        public static <P> Query<P> create(Projection<P> projection, Filter filter, Sorting sorting) {
            // A new query carries no page size until setPageSize gives one.
            return new Query<>(projection, filter, sorting, std.Optional.<Long>none());
        }

        /**
         * A copy of this query that asks for pages of the given size.
         */
        public Query<P> setPageSize(std.Optional<Long> pageSize) {
            // Returns a new Query and leaves this one unchanged; passing none drops the page size.
            return new Query<>(mProjection, mFilter, mSorting, pageSize);
        }

        public std.Optional<Long> getPageSize() {
            return mPageSize;
        }

        public Projection<P> getProjection() {
            return mProjection;
        }

        public Filter getFilter() {
            return mFilter;
        }

        public Sorting getSorting() {
            return mSorting;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Query)) {
                return false;
            }
            Query<?> q = (Query<?>) o;
            // Compares projection, filter and sorting by their own equals; hashCode hashes the
            // same three so the two agree.
            return mProjection.equals(q.mProjection) && mFilter.equals(q.mFilter) && mSorting.equals(q.mSorting);
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hash(mProjection, mFilter, mSorting);
        }

        @Override
        public String toString() {
            return "Query(" + mProjection + " where " + mFilter + " sort " + mSorting + ")";
        }
    }
}
