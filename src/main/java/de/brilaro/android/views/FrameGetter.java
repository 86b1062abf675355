package de.brilaro.android.views;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.bitmap.VideoCreatorQueue;

import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import std.Err;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * Gives the pictures of a slide show one by one.
 */
public interface FrameGetter {

    /**
     * A decoded picture and its place in the show.
     */
    final class Frame {
        public final IBitmap bitmap;
        public final int index;

        public Frame(IBitmap bitmap, int index) {
            this.bitmap = bitmap;
            this.index = index;
        }
    }

    int getFrameCount();

    /**
     * @param full   true: the frame in the full size the width and height allow; false: a preview
     * @return the frame, or null if it cannot be decoded
     */
    Frame getFrame(int index, boolean full, int width, int height);

    /**
     * The frames of a video at given moments.
     */
    final class FramesFromVideo implements FrameGetter {
        private final DataSourcePool mPool;
        private final DTO mVideo;
        private final int mPreviewSize;
        private final VideoCreatorQueue.VideoFrameIndex[] mIndices;

        /**
         * @param previewSize the longest edge of preview frames
         * @param scratch     not needed by the decoder; kept for callers that pass one
         * @throws Err.ErrException if the video cannot be read
         */
        public FramesFromVideo(DataSourcePool pool, Id video, int previewSize, VideoCreatorQueue.VideoFrameIndex[] indices,
                               AndroidBitmap scratch) throws Err.ErrException {
            Result<DTO, DSErr> dto = DS.get(pool, video);
            if (dto.hasErr()) {
                throw dto.getErr().asException();
            }
            mPool = pool;
            mVideo = dto.get();
            mPreviewSize = previewSize;
            mIndices = indices.clone();
        }

        public VideoCreatorQueue.VideoFrameIndex getFrameIndex(int index) {
            return mIndices[index];
        }

        @Override
        public int getFrameCount() {
            return mIndices.length;
        }

        @Override
        public Frame getFrame(int index, boolean full, int width, int height) {
            Scale scale = full ? Scale.scaleToFitInside(width, height) : Scale.scaleLongestEdgeTo(Math.min(mPreviewSize, Math.max(width, height)));
            Result<IBitmap, DecErr> r = VideoCreatorQueue.decodeVDO(AndroidGraphics.getInstance(), mPool, mVideo, mIndices[index], scale);
            return r.isOk() ? new Frame(r.get(), index) : null;
        }
    }
}
