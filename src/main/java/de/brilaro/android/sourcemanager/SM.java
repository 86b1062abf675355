/*
 * Static shortcuts that forward to SourceManager. The pool, the object for an id and the readable
 * path go to its static methods, while both error-handler calls go through the manager instance
 * returned by get(). The overload taking an std.Err first turns it into an exception, so both
 * overloads end in the same Throwable-taking method.
 */
package de.brilaro.android.sourcemanager;

import std.Result;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * The short name of {@link SourceManager}'s static entry points.
 */
public final class SM {
    private SM() {
    }

    public static ISourceManager get() {
        return SourceManager.get();
    }

    public static DataSourcePool getDSP() {
        return SourceManager.getDSP();
    }

    public static Result<DTO, DSErr> getDTO(Id id) {
        return SourceManager.getDTO(id);
    }

    public static String getMostReadablePath(Id id) {
        return SourceManager.getMostReadablePath(id);
    }

    public static Task<IErrorHandler> getErrHandler(ContextProvider cp, Id id, Throwable error, ErrHandlerSettings settings) {
        return get().getErrHandler(cp, id, error, settings);
    }

    public static Task<IErrorHandler> getErrHandler(ContextProvider cp, Id id, std.Err<?> error, ErrHandlerSettings settings) {
        return get().getErrHandler(cp, id, error.asException(), settings);
    }
}
