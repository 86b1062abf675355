package de.brilaro.android.views;

import com.brilaro.wdg.bitmap.BitmapLookAndFeel;

import std.Optional;
import std.concurrent.Task;
import std.datasource.DTO;
import std.datasource.abstractions.dao.Id;

/**
 * Tells, for a picture that could not be shown properly, which info button to show and what a
 * click on it does.
 */
public interface IBitmapInfoProvider {
    /**
     * @return none if this provider has nothing to say about the result
     */
    Task<Optional<IBitmapInfo>> getInfo(BitmapLookAndFeel.AdvancedBitmapResult result, Id id);

    interface IBitmapInfo {
        int getIcoResId();

        /**
         * @return the object that replaces the failed one, if the click fixed it
         */
        Task<Optional<DTO>> onClickInfo();
    }
}
