/*
 * Decodes videos of a data source through the ffmpeg classes: decodeVideoInfo probes a video for
 * its info, and decodeVDO picks one frame by a VideoFrameIndex and scales it into a bitmap. Both
 * hand their stream work to read(), which opens the item through DS.read. read() then sorts
 * failures into decoding errors, raised by the reader code, and data source errors, raised by the
 * source itself.
 */
package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.DecErrType;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.VideoInfo;
import com.brilaro.wdg.codec.CodecFFMPEG;
import com.brilaro.wdg.ffmpeg.MediaFile;
import com.brilaro.wdg.ffmpeg.MediaFileFactory;
import com.brilaro.wdg.ffmpeg.VideoStream;

import java.io.InputStream;

import std.Result;
import std.datasource.DSHandle;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * Decodes the info and single frames of videos of a data source.
 */
public final class VideoCreatorQueue {
    /**
     * Holds only static methods, so no instance is made.
     */
    private VideoCreatorQueue() {
    }

    /**
     * Where a frame lies in a video.
     */
    public static final class VideoFrameIndex {
        public enum IndexType {
            /**
             * A fraction of the duration, 0 is the start and 1 the end.
             */
            FRACTION
        }

        private final IndexType mType;
        private final double mValue;

        public VideoFrameIndex(IndexType type, double value) {
            mType = type;
            mValue = value;
        }

        /**
         * A fraction of 0.5 picks the frame in the middle of the duration.
         */
        public static VideoFrameIndex fromFraction(double fraction) {
            return new VideoFrameIndex(IndexType.FRACTION, fraction);
        }

        public IndexType getType() {
            return mType;
        }

        /**
         * Returns the stored value as a fraction; FRACTION is the only index type.
         */
        public double getFraction() {
            return mValue;
        }

        @Override
        public boolean equals(Object o) {
            // Two indexes are equal when both type and value match, the same two parts hashCode
            // combines.
            return o instanceof VideoFrameIndex && ((VideoFrameIndex) o).mType == mType && ((VideoFrameIndex) o).mValue == mValue;
        }

        @Override
        public int hashCode() {
            return mType.hashCode() * 31 + Double.hashCode(mValue);
        }
    }

    public static Result<VideoInfo, DecErr> decodeVideoInfo(DSHandle source, Id id) {
        return read(source, id, in -> {
            VideoInfo info = new CodecFFMPEG().decode(in);
            // A null info is turned into an exception so that read() reports it as a decoding
            // error naming the id.
            if (info == null) {
                throw new IllegalArgumentException("no video stream in " + id);
            }
            return info;
        });
    }

    /**
     * Decodes the frame at the index of the video and scales it.
     */
    public static Result<IBitmap, DecErr> decodeVDO(IGraphics graphics, DSHandle source, DTO video, VideoFrameIndex index,
                                                    Scale scale) {
        // The id comes from the DTO; a DTO without one fails with its data source error before any
        // stream is opened.
        Result<Id, DSErr> id = video.get(DTId.class);
        if (id.hasErr()) {
            return Result.err(DecErr.fromDataSource(id.getErr()));
        }
        return read(source, id.get(), in -> {
            MediaFile file = MediaFileFactory.openMediaFile(MediaFileFactory.createSeekableStreamInput(in));
            try {
                // Without readable stream info or a best video stream, stream stays null and the
                // exception below makes read() report a decoding error.
                VideoStream stream = file.readStreamInfo() ? file.getBestVideoStream() : null;
                if (stream == null) {
                    throw new IllegalArgumentException("no video stream in " + id.get());
                }
                IBitmap frame = graphics.createBitmap(stream.getWidth(), stream.getHeight());
                // The snapshot time is the fraction times the duration in seconds, e.g. 0.25 of a
                // 40 s video gives 10 s; a failed snapshot frees the frame before throwing.
                if (!file.makeSnapshot(stream, (float) (index.getFraction() * stream.getDuration()), frame)) {
                    frame.destroy();
                    throw new IllegalStateException("no frame at " + index.getFraction());
                }
                Dimension size = scale.apply(frame.getDimension());
                IBitmap scaled = UtilBitmap.createBitmap(frame, size.getWidth(), size.getHeight(), true);
                // createBitmap may hand back the frame itself, so the frame is freed only when a
                // new scaled bitmap was made.
                if (scaled != frame) {
                    frame.destroy();
                }
                return scaled;
            } finally {
                // The media file is freed on every path, also when the code above throws.
                file.destroy();
            }
        });
    }

    /**
     * Lets the reader code throw checked exceptions, which the lambdas passed to read() rely on.
     */
    private interface VideoReader<T> {
        T read(InputStream in) throws Exception;
    }

    private static <T> Result<T, DecErr> read(DSHandle source, Id id, VideoReader<T> reader) {
        // The lambda cannot assign a local variable, so the one-slot array carries the reader's
        // exception out of DS.read.
        Exception[] failure = new Exception[1];
        Result<T, DSErr> r = DS.read(source, id, in -> {
            try {
                return Result.ok(reader.read(in));
            } catch (Exception e) {
                failure[0] = e;
                return Result.err(DSErr.auto(e));
            }
        });
        if (r.isOk()) {
            return Result.ok(r.get());
        }
        // A stored exception means the reader failed, so the error is a decoding one that keeps
        // the cause.
        if (failure[0] != null) {
            return Result.err(new DecErr(DecErrType.Decoding, id, "cannot decode video " + id, failure[0]));
        }
        // With no stored exception the data source itself failed, and its error is passed on.
        return Result.err(new DecErr(DecErrType.DataSource, id, r.getErr()));
    }
}
