package com.brilaro.wdg;

import std.Err;
import std.Optional;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * An error typed by DecErrType, which may name the id of the image that failed.
 */
public class DecErr extends Err<DecErrType> {
    private final Id mId;

    public DecErr(DecErrType type, Id id, String message, Throwable cause) {
        super(type, message, cause);
        mId = id;
    }

    public DecErr(DecErrType type, Id id, Err<?> nested) {
        super(type, nested);
        mId = id;
    }

    /**
     * Wraps a failure of the data source.
     */
    public static DecErr fromDataSource(DSErr err) {
        return new DecErr(DecErrType.DataSource, null, err);
    }

    /**
     * @return the image id, if known
     */
    public Optional<Id> getId() {
        return Optional.some(mId);
    }
}
