/*
 * Shows the frames of a frame source one after another while the view is attached, each for 1.5
 * seconds after it arrives. Both setFrames and attaching call restart, which cancels the pending
 * step, raises the generation and loads the current frame. Each frame is read on the executor and
 * posted back to the UI thread. There it is dropped if the source, the running flag or the
 * generation has changed in between. Each frame that is kept schedules showNext, which wraps round
 * to frame 0 after the last. Detaching stops the cycle.
 */
package de.brilaro.android.views;

import android.content.Context;

import com.brilaro.wdg.bitmap.VideoCreatorQueue;
import com.brilaro.wdg.bitmap.VideoFrameDTO;

import de.brilaro.core.concurrent.ListeningExecutorService;

import std.datasource.DTO;
import std.datasource.DTOBuilder;

/**
 * A picture view that shows the frames of a {@link FrameGetter} in turn while it is on screen.
 */
public class ViewSlideShow extends ViewImage2 {
    /**
     * The frame source of a slide show; the same as {@link de.brilaro.android.views.FrameGetter}.
     */
    public interface FrameGetter extends de.brilaro.android.views.FrameGetter {
    }

    /**
     * The delay is counted from when a frame arrives on the UI thread, so the load time adds to
     * it.
     */
    private static final long FRAME_MILLIS = 1500;

    private final ListeningExecutorService mExec;
    private de.brilaro.android.views.FrameGetter mFrames;
    private DTO mSource;
    private int mCurrent;
    private boolean mRunning;
    /**
     * Raised by each restart. A load that was submitted earlier is then ignored when it returns;
     * without this it could show a stale frame and start a second chain of mNext.
     */
    private int mGeneration;
    /**
     * A single instance, so that removeCallbacks can find and cancel the pending step.
     */
    private final Runnable mNext = this::showNext;

    public ViewSlideShow(Context context, ListeningExecutorService exec) {
        super(context);
        mExec = exec;
    }

    /**
     * @param source the object the frames are taken from (its frame index goes into
     *               {@link #getCurrentFrameDTO()})
     */
    public void setFrames(DTO source, de.brilaro.android.views.FrameGetter frames) {
        mSource = source;
        mFrames = frames;
        // A new source always starts at its first frame.
        mCurrent = 0;
        restart();
    }

    public int getCurrentFrameIndex() {
        return mCurrent;
    }

    /**
     * @return the source object marked with the frame shown now
     */
    public DTO getCurrentFrameDTO() {
        if (mSource == null) {
            return null;
        }
        // Only a video frame source has frame indices to add. Any other source is returned as it
        // is.
        if (mFrames instanceof de.brilaro.android.views.FrameGetter.FramesFromVideo) {
            VideoCreatorQueue.VideoFrameIndex index = ((de.brilaro.android.views.FrameGetter.FramesFromVideo) mFrames).getFrameIndex(mCurrent);
            return DTOBuilder.from(mSource).put(VideoFrameDTO.class, new VideoFrameDTO(index)).create();
        }
        return mSource;
    }

    private void restart() {
        removeCallbacks(mNext);
        mGeneration++;
        // Runs only when attached, with a source that has at least one frame. Otherwise loads
        // already in flight are dropped and showNext does nothing, which also keeps its modulo
        // away from zero.
        mRunning = isAttachedToWindow() && mFrames != null && mFrames.getFrameCount() > 0;
        if (mRunning) {
            show(mCurrent);
        }
    }

    private void show(int index) {
        // Source, generation and size are captured on the UI thread for the background load. The
        // size is at least 1, so a view with width 0 asks for width 1.
        de.brilaro.android.views.FrameGetter frames = mFrames;
        int generation = mGeneration;
        int w = Math.max(1, getWidth());
        int h = Math.max(1, getHeight());
        mExec.submit(() -> {
            de.brilaro.android.views.FrameGetter.Frame frame = frames.getFrame(index, false, w, h);
            post(() -> {
                // Drops a result that belongs to an earlier source or generation, or that arrives
                // after detaching.
                if (frames != mFrames || !mRunning || generation != mGeneration) {
                    return;
                }
                // A null frame keeps the old image and index but still schedules the next step.
                // The index comes from the frame, which may differ from the one asked for.
                if (frame != null) {
                    mCurrent = frame.index;
                    setImage(frame.bitmap);
                }
                postDelayed(mNext, FRAME_MILLIS);
            });
        });
    }

    private void showNext() {
        if (mRunning && mFrames != null) {
            // For example, with 3 frames and current 2, the next index is (2 + 1) % 3 = 0.
            show((mCurrent + 1) % mFrames.getFrameCount());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restart();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the flag before super makes loads still in flight be dropped when they post
        // back.
        mRunning = false;
        removeCallbacks(mNext);
        super.onDetachedFromWindow();
    }
}
