/*
 * Shows a video's decoded frame as a film-strip styled progress image. setVideoBitmap decodes the
 * frame and then waits for the layout pass that measures mVideoThumb. When that pass runs, it
 * scales the frame to the measured size, applies the film strip filter and puts the result into a
 * fresh ViewFilmStripProgress. setProgress forwards to that view, and only after it exists.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.content.Context;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Gravity;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.VideoCreatorQueue;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.FilterStack;
import com.brilaro.wdg.filter.ImageFilterFactory;
import com.brilaro.wdg.filter.effects.FilmStrip;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.Arrays;
import java.util.EnumSet;

import std.Result;
import std.datasource.DS;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

public class ViewVideoProgress extends RelativeLayout {
    public ViewImage mVideoThumb;
    private IGraphics mGraphics;
    private ViewFilmStripProgress mProgress;

    public ViewVideoProgress(Context context, IGraphics mGraphics) {
        super(context);
        this.mGraphics = mGraphics;
        mVideoThumb = new ViewImage(context);
        // mVideoThumb's limit, from UIProperties' three dip values, sets the measured size that
        // the film strip bitmap later copies.
        int max = UIProperties.dipToPix(380, 260, 140);
        mVideoThumb.setMaxSize(max, max);
        LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        param.addRule(CENTER_IN_PARENT);
        addView(mVideoThumb, param);
    }

    public void setVideoBitmap(DataSourcePool pool, Id videoID) {
        // A null pool does nothing: no decode and no change to the current film strip.
        if (pool != null) {
            // Tries to decode the id as a still image at full scale first; on error, falls back to
            // the frame at the midpoint, fraction 0.5, of the video.
            Result<IBitmap, DecErr> bmp = UtilBitmap.decodeBitmap(mGraphics, pool, videoID, Scale
                    .none());
            if (bmp.hasErr()) {
                bmp = VideoCreatorQueue.decodeVDO(mGraphics, pool, DS.get(pool, videoID).get(), VideoCreatorQueue.VideoFrameIndex.fromFraction(0.5), Scale.none());
            }

            // When both decodes fail, the error is printed and no film strip is built; any earlier
            // film strip stays.
            if (bmp.hasErr()) {
                bmp.getErr().print();
            } else {
                mVideoThumb.invalidate();
                final AndroidBitmap orig = (AndroidBitmap) bmp.get();
                // Deferred until the thumbnail has been laid out, because the target bitmap needs
                // its measured size; the listener removes itself so the build runs once per
                // setVideoBitmap call.
                mVideoThumb.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Drops the film strip of a previous video before the new one is built.
                        if (mProgress != null) {
                            removeView(mProgress);
                            mProgress = null;
                        }
                        mVideoThumb.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // The lower bound of 1 keeps a zero measured size from creating a
                        // zero-sized bitmap.
                        int width = Math.max(1, mVideoThumb.getMeasuredWidth());
                        int height = Math.max(1, mVideoThumb.getMeasuredHeight());

                        // first scale image
                        AndroidBitmap bmp = AndroidBitmap.create(width, height);
                        // The decoded frame is scaled, centered both ways, into a new bitmap
                        // exactly width by height.
                        Scale scale = Scale.scaleToFitOutside(bmp.getWidth(), bmp.getHeight());
                        UtilBitmap.scaleBitmap(orig, EnumSet.of(Gravity.CENTER_HORIZONTAL, Gravity
                                .CENTER_VERTICAL), scale, bmp, EnumSet.of(Gravity.CENTER_HORIZONTAL, Gravity.CENTER_VERTICAL), mGraphics.createPaint());

                        // calculate filmstrip
                        FilmStrip.SettingsFilmStrip filmStripSettings = ImageFilterFactory.modifiableTemplate(FilmStrip.SettingsFilmStrip.class);
                        filmStripSettings.orientation().set(FilmStrip.StripOrientation.TopBottom);
                        filmStripSettings.stripWidth().set(20f);
                        // Only the scaled copy is used from here on, so the decoded original is
                        // freed.
                        orig.destroy();

                        // Runs the film strip filter in place on the scaled bitmap: top-to-bottom
                        // orientation, strip width 20.
                        FilterStack.createWithOriginDimension(bmp.getDimension()).run(Arrays.asList(new FilterSettings[]{filmStripSettings}), bmp);

                        mProgress = new ViewFilmStripProgress(getContext(), width, height);
                        LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        param.addRule(CENTER_IN_PARENT);
                        addView(mProgress, param);
                        mProgress.setFilmStripBitmap(bmp.unwrap());
                    }
                });
            }
        }
    }

    /**
     * Progress set before the layout callback has built mProgress is dropped, not stored.
     */
    public void setProgress(float progress) {
        if (mProgress != null)
            mProgress.setProgress(progress);
    }
}
