/*
 * A reusable row buffer for updates: reset binds it to a column index and primary key and clears
 * the values, the add methods append values per column, the getters read them back, and write
 * hands the whole map with the index to Row.write. Because one instance serves every update of a
 * table, callers that must keep a row beyond the next reset take a copy through getOwnership.
 */
package com.brilaro.wiz.relational.magedb;

import com.brilaro.wiz.relational.Entry;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The row being filled by an update; reused for every update of a table.
 */
final class WriteableEntry implements Entry {
    private ColumnIndex index;
    private String primaryKey;
    /**
     * Each column maps to every value added to it. LinkedHashMap keeps the order in which columns
     * were first added, and Row.write receives the map in that order.
     */
    private final Map<String, List<Object>> values = new LinkedHashMap<>();

    /**
     * Must be called before each row is filled, since the same instance is reused and the previous
     * row's values would otherwise remain.
     */
    void reset(ColumnIndex index, String primaryKey) {
        this.index = index;
        this.primaryKey = primaryKey;
        values.clear();
    }

    void write(DataOutput out) throws IOException {
        Row.write(index, values, out);
    }

    /**
     * Appends rather than replaces, so a column added twice holds both values; remove is the only
     * way to drop earlier ones.
     */
    private void add(String column, Object value) {
        List<Object> l = values.get(column);
        if (l == null) {
            l = new ArrayList<>(1);
            values.put(column, l);
        }
        l.add(value);
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> all(String column) {
        // Returns a new list every time, so changing the result leaves the stored values
        // untouched; the cast is unchecked and elements are not tested against T here.
        List<Object> l = values.get(column);
        List<T> r = new ArrayList<>();
        if (l != null) {
            for (Object o : l) {
                r.add((T) o);
            }
        }
        return r;
    }

    @Nullable
    private <T> T first(String column, Class<T> type) {
        // Skips values of other types: for a column holding "a" then 5L, getLong returns 5 and
        // getDouble returns null.
        for (Object o : all(column)) {
            if (type.isInstance(o)) {
                return type.cast(o);
            }
        }
        return null;
    }

    @Override
    public String getPrimaryKey() {
        return primaryKey;
    }

    @Override
    public void remove(String column) {
        values.remove(column);
    }

    @Override
    public void addString(String column, String value) {
        add(column, value);
    }

    @Override
    public void addLong(String column, long value) {
        add(column, value);
    }

    @Override
    public void addDouble(String column, double value) {
        add(column, value);
    }

    @Nullable
    @Override
    public Double getDouble(String column) {
        return first(column, Double.class);
    }

    @Override
    public List<Double> getDoubles(String column) {
        return all(column);
    }

    @Nullable
    @Override
    public String getString(String column) {
        return first(column, String.class);
    }

    @Override
    public List<String> getStrings(String column) {
        return all(column);
    }

    @Nullable
    @Override
    public Long getLong(String column) {
        return first(column, Long.class);
    }

    @Override
    public List<Long> getLongs(String column) {
        return all(column);
    }

    @Override
    public Entry getOwnership() {
        // Copies each value list so a later reset or add on this shared entry does not reach the
        // copy; the index and the value objects themselves are shared.
        WriteableEntry copy = new WriteableEntry();
        copy.reset(index, primaryKey);
        for (Map.Entry<String, List<Object>> e : values.entrySet()) {
            copy.values.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        return copy;
    }
}
