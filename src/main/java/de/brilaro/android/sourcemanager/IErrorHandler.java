package de.brilaro.android.sourcemanager;

import java.util.List;

import std.Err;
import std.datasource.DTO;
import std.datasource.abstractions.dao.Id;

/**
 * Fixes the error in reading one object: it knows the icon that shows the error and, on
 * {@link #handleError}, goes the way to fix it (log in, search the file, try again).
 */
public interface IErrorHandler {
    int getIcoResId();

    void handleError(OnHandleErrorListener listener);

    interface OnHandleErrorListener {
        void onStart(Id failedId);

        void onFailed(Id failedId, Err error);

        /**
         * @return other objects with the same error, to be fixed in the same go
         */
        List<Id> getSimilarFails(Id failedId, Err error);

        /**
         * @return more buttons for the dialog that searches missing files
         */
        List<ErrHandlerBuilder.ButtonData> getAdditionalSearchDialogButtons(Id failedId, Err error);

        void onSuccessful(Id successId, DTO successfulDto);
    }
}
