/*
 * Checks that every print in the list has a distinct, non-null id, returning false at the first
 * duplicate or at the first null print or id; an empty list passes.
 */
package de.brilaro.cewe.prints.model.constraint;

import de.brilaro.cewe.prints.model.Print;
import de.brilaro.property.Predicate;
import de.brilaro.property.PropertiesContext;
import de.brilaro.property.PropertyList;

import java.util.Set;
import java.util.TreeSet;

public class UniquePrintId implements Predicate<Object, PropertyList<Print>> {
    @Override
    public boolean apply(PropertiesContext propertiesContext, Object o, PropertyList<Print> printPropertyList) {
        try {
            // A TreeSet throws NullPointerException when a null id is added, so a null id ends up
            // in the catch below just like a null print.
            Set<String> ts = new TreeSet<>();
            for (Print print : printPropertyList) {
                String id = print.id().get();
                if (!ts.add(id)) {
                    return false;
                }
            }
            return true;
        } catch (NullPointerException e) {
            // a null print or null id is not a valid unique id
        }
        return false;
    }

    @Override
    public String toString() {
        return "unique and non-null print-id";
    }
}
