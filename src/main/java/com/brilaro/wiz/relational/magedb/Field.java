package com.brilaro.wiz.relational.magedb;

/**
 * A column as its index in the column index; -1 for a column the table does not know.
 */
final class Field {
    private final int id;

    private Field(int id) {
        this.id = id;
    }

    static Field create(ColumnIndex index, String name) {
        return new Field(index.get(name));
    }

    int getId() {
        return id;
    }
}
