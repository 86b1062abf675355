package de.brilaro.android.filepicker;

/**
 * The data source cannot do what was asked of its iterator.
 */
class UnsupportedByDataSourceException extends Exception {
    UnsupportedByDataSourceException() {
        super("not supported by the data source");
    }
}
