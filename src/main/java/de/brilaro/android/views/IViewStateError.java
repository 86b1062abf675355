package de.brilaro.android.views;

import java.util.List;

import std.datasource.DSErr;

/**
 * A view that can show that its content failed to load.
 */
public interface IViewStateError {
    void setViewStateToError(List<? extends DSErr> err);

    boolean isViewInStateError();
}
