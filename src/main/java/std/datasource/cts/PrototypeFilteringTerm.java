/*
 * Holds an ordered list of filter prototypes that together describe the shape of a whole query
 * filter, and tests whether a given filter has that shape, position by position. Terms come only
 * from the static factories: a shared empty term, a given list, a single prototype, a single
 * comparator and type pair ended with the Finish connector, or the prototypes of every directive
 * of an existing filter. Equality and hashing follow the prototype list, so terms of the same
 * shape can be matched or used as keys.
 */
package std.datasource.cts;

import java.util.ArrayList;
import java.util.List;

import std.Collections;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.ds.DSQuery;

public class PrototypeFilteringTerm {

    /**
     * A shared empty term. It matches only a filter with no directives, because isPrototypeOf
     * rejects any filter whose directive count differs from the term count.
     */
    private static final PrototypeFilteringTerm NONE = new PrototypeFilteringTerm(Collections.emptyList());

    private final List<PrototypeFiltering<?>> mFilterTerms;

    private PrototypeFilteringTerm(List<PrototypeFiltering<?>> filterTerms) {

        // The list is copied into a new ArrayList first, so later changes to the caller's list do
        // not alter this term.
        mFilterTerms = Collections.unmodifiableList(new ArrayList<>(filterTerms));
    }

    public static PrototypeFilteringTerm none() {

        return NONE;
    }

    public static PrototypeFilteringTerm fromTerm(List<PrototypeFiltering<?>> filterTerms) {

        return new PrototypeFilteringTerm(filterTerms);
    }

    public static PrototypeFilteringTerm fromExpression(PrototypeFiltering<?> filter) {

        ArrayList<PrototypeFiltering<?>> filterTerm = new ArrayList<>(1);
        filterTerm.add(filter);

        return new PrototypeFilteringTerm(filterTerm);
    }

    /**
     * Builds a one-directive term whose connector is Finish, matching a filter that has exactly
     * one comparison on the given field type.
     */
    public static PrototypeFilteringTerm fromExpression(DSQuery.FilterComparator comparator, Class<? extends Field<?>> type) {

        ArrayList<PrototypeFiltering<?>> filterTerm = new ArrayList<>(1);
        filterTerm.add(new PrototypeFiltering<>(comparator, type, DSQuery.FilterConnector.Finish));

        return new PrototypeFilteringTerm(filterTerm);
    }

    public static PrototypeFilteringTerm fromExpression(DSQuery.Filter filter) {

        ArrayList<PrototypeFiltering<?>> filterTerm = new ArrayList<>(filter.getDirectives().size());
        for (DSQuery.FilterDirective<?> filterDirective : filter.getDirectives()) {

            // Each directive becomes a prototype that holds only its comparator, type and
            // connector. Operand values are therefore dropped, and any filter with the same shape
            // will match.
            filterTerm.add(new PrototypeFiltering<>(filterDirective));
        }

        return new PrototypeFilteringTerm(filterTerm);
    }

    public boolean isPrototypeOf(DSQuery.Filter queryFilter) {

        // A filter matches only when it has the same number of directives and each directive at
        // the same index has the same comparator, connector and type. For example, a two-directive
        // term never matches a one- or three-directive filter.
        if (queryFilter.getDirectives().size() != mFilterTerms.size()) return false;

        for (int i = 0; i < mFilterTerms.size(); i++) {

            DSQuery.FilterDirective<?> queryDirective = queryFilter.getDirectives().get(i);
            PrototypeFiltering<?> prototypeFilter = mFilterTerms.get(i);

            if (queryDirective.getComparator() != prototypeFilter.getComparator()) return false;
            if (queryDirective.getConnector() != prototypeFilter.getConnector()) return false;
            if (queryDirective.getType() != prototypeFilter.getType()) return false;
        }

        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PrototypeFilteringTerm that = (PrototypeFilteringTerm) o;

        // Two terms are equal when their prototype lists are equal element by element, in the same
        // order.
        return !(mFilterTerms != null ? !mFilterTerms.equals(that.mFilterTerms) : that.mFilterTerms != null);
    }

    @Override
    public int hashCode() {
        return mFilterTerms != null ? mFilterTerms.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "PrototypeFilteringExpression{" +
                "mFilterTerms=" + mFilterTerms +
                '}';
    }
}
