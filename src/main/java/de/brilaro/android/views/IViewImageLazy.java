package de.brilaro.android.views;

import android.view.View;

import com.brilaro.wdg.IBitmap;

import de.brilaro.core.concurrent.ListenableFuture;

/**
 * A view that shows a bitmap which is loaded later: it gets the future of the bitmap, shows a
 * placeholder until the future is done, and can give the bitmap away (for recycling) when it
 * leaves the screen.
 */
public interface IViewImageLazy {
    /**
     * Shows the bitmap of the future when it is done; a future set before is cancelled.
     */
    void setBitmap(ListenableFuture<IBitmap> future);

    /**
     * @return the bitmap shown, or null; the view no longer holds it
     */
    IBitmap getBitmapAndNullIt();

    /**
     * Cancels the loading.
     */
    void stopLoading();

    /**
     * @return true once the future is done (with a bitmap or an error)
     */
    boolean hasFinishedLoading();

    /**
     * The size of the bitmap to come, so the view can be measured before it is loaded.
     */
    void setBitmapSize(int width, int height);

    View getView();
}
