package de.brilaro.cewe.applib.core;

import android.content.Context;

import de.brilaro.android.core.ui.dialogs.ISourceNameProvider;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;

import std.Err;

/**
 * Explains an image that could not be loaded with the app's error dialogs (which tell a missing
 * connection from other errors and offer to load the image again). Without a screen controller
 * the framework's handler does it.
 */
class ViewImage2ErrorHandlerAction implements ViewImage2.ErrorHandlerAction {
    private final ViewImage2.ErrorHandlerAction mFallback;

    ViewImage2ErrorHandlerAction(ViewImage2.ErrorHandlerAction fallback) {
        mFallback = fallback;
    }

    @Override
    public void onClickedError(Context ctx, Err err, ISourceNameProvider provider, Runnable reload) {
        UIController controller = UIController.getInstance(ctx);
        if (controller == null) {
            mFallback.onClickedError(ctx, err, provider, reload);
            return;
        }
        DefaultFutureManager.showExceptionDialog(controller, false, err.asException(), reload, null, null);
    }
}
