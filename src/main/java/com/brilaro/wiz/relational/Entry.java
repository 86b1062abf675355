package com.brilaro.wiz.relational;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A row of a table: a primary key and named columns, each holding a list of values.
 */
public interface Entry {
    String getPrimaryKey();

    void remove(String column);

    void addString(String column, String value);

    void addLong(String column, long value);

    void addDouble(String column, double value);

    @Nullable
    Double getDouble(String column);

    List<Double> getDoubles(String column);

    /**
     * @return the first value of the column or null
     */
    @Nullable
    String getString(String column);

    List<String> getStrings(String column);

    @Nullable
    Long getLong(String column);

    List<Long> getLongs(String column);

    /**
     * @return an entry that stays valid after the call that handed out this one
     */
    Entry getOwnership();
}
