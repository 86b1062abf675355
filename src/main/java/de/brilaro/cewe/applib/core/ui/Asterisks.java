package de.brilaro.cewe.applib.core.ui;

/**
 * The footnote mark behind a price: none, or "*" for the first footnote.
 */
public enum Asterisks {
    LEVEL_NONE(""), LEVEL_ONE("*");

    private final String mMark;

    Asterisks(String mark) {
        mMark = mark;
    }

    public String getMark() {
        return mMark;
    }
}
