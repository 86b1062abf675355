/*
 * Implements VideoRecoder over one native method: recodeVideo passes the maximum frame size,
 * average bitrate and frame rate from the options to nativeRecode and turns a nonzero result into
 * an IOException. The native library is loaded when the class is initialized, before any call can
 * reach it. Options serves as both builder and built options, so build() hands back the same
 * object.
 */
package com.brilaro.wdg.ffmpeg.impl;

import com.brilaro.wdg.ffmpeg.VideoRecoder;

import de.brilaro.core.lang.ProgressCallback;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

/**
 * Recodes videos through the native codec library into H.264 video in MP4, keeping the audio.
 */
public class FFMPEGVideoRecoder implements VideoRecoder {
    static {
        // Runs once when the class is initialized; if the library cannot be loaded, the error is
        // thrown from class initialization and the class cannot be used.
        System.loadLibrary("ffmpeg-jni");
    }

    @Override
    public Set<MediaContainerFormat> getContainers(Codec videoCodec) {
        // Returns MP4 whatever videoCodec is given.
        return EnumSet.of(MediaContainerFormat.MP4);
    }

    @Override
    public Set<Codec> getCodecs() {
        return EnumSet.of(Codec.H264, Codec.PassthroughAudio);
    }

    @Override
    public void recodeVideo(String inputFile, String outputFile, VideoCodecOptions opts,
                            ProgressCallback<Float> progressCallback) throws Exception {
        // The arguments follow the order of nativeRecode's parameters: width, height, then average
        // bitrate and frames per second.
        int res = nativeRecode(inputFile, outputFile, opts.getMaxFrameWidth(), opts.getMaxFrameHeight(),
                opts.getAverageBitrate(), opts.getFramesPerSecond());
        // Zero means success; any other code is put into the exception message.
        if (res != 0) {
            throw new IOException("recoding " + inputFile + " failed: " + res);
        }
        // Progress is reported once, as 1, after a successful recode; a failure throws before it.
        progressCallback.notifyProgress(1f);
    }

    @Override
    public VideoCodecOptionsBuilder createOptionsBuilder() {
        return new Options();
    }

    /**
     * One mutable object is both builder and options, so setters called after build() change
     * options already handed out.
     */
    private static final class Options implements VideoCodecOptionsBuilder, VideoCodecOptions {
        /**
         * Numbers left unset stay 0.
         */
        private int mMaxWidth, mMaxHeight, mMinBitrate, mMaxBitrate, mAvgBitrate, mFps;
        /**
         * Defaults match the formats this recoder lists: MP4, H264 and passthrough audio.
         */
        private MediaContainerFormat mContainer = MediaContainerFormat.MP4;
        private Codec mVideo = Codec.H264;
        private Codec mAudio = Codec.PassthroughAudio;

        @Override
        public VideoCodecOptionsBuilder setMaxFrameWidth(int maxWidth) {
            mMaxWidth = maxWidth;
            return this;
        }

        @Override
        public VideoCodecOptionsBuilder setMaxFrameHeight(int maxHeight) {
            mMaxHeight = maxHeight;
            return this;
        }

        @Override
        public VideoCodecOptionsBuilder setMinimumBitrate(int bitrate) {
            mMinBitrate = bitrate;
            return this;
        }

        @Override
        public VideoCodecOptionsBuilder setMaximumBitrate(int bitrate) {
            mMaxBitrate = bitrate;
            return this;
        }

        @Override
        public VideoCodecOptionsBuilder setFramesPerSecond(int fps) {
            mFps = fps;
            return this;
        }

        @Override
        public VideoCodecOptionsBuilder setAverageBitrate(int bitsPerSecond) {
            mAvgBitrate = bitsPerSecond;
            return this;
        }

        @Override
        public VideoCodecOptionsBuilder setContainer(MediaContainerFormat container) {
            mContainer = container;
            return this;
        }

        @Override
        public VideoCodecOptionsBuilder setVideoCodec(Codec codec) {
            mVideo = codec;
            return this;
        }

        @Override
        public VideoCodecOptionsBuilder setAudioCodec(Codec codec) {
            mAudio = codec;
            return this;
        }

        @Override
        public VideoCodecOptions build() {
            // Returns this builder itself, not a copy.
            return this;
        }

        @Override
        public int getMaxFrameWidth() {
            return mMaxWidth;
        }

        @Override
        public int getMaxFrameHeight() {
            return mMaxHeight;
        }

        @Override
        public int getFramesPerSecond() {
            return mFps;
        }

        @Override
        public int getAverageBitrate() {
            return mAvgBitrate;
        }

        @Override
        public int getMinimumBitrate() {
            return mMinBitrate;
        }

        @Override
        public int getMaximumBitrate() {
            return mMaxBitrate;
        }

        @Override
        public MediaContainerFormat getContainer() {
            return mContainer;
        }

        @Override
        public Codec getVideoCodec() {
            return mVideo;
        }

        @Override
        public Codec getAudioCodec() {
            return mAudio;
        }
    }

    /**
     * Returns 0 on success and an error code otherwise, as recodeVideo reads it.
     */
    private static native int nativeRecode(String input, String output, int maxWidth, int maxHeight, int bitrate, int fps);
}
