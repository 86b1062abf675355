/*
 * Declares a video recoder: callers ask which containers and codecs it supports, fill options
 * through the builder from createOptionsBuilder, then pass the built options with input and output
 * paths to recodeVideo.
 */
package com.brilaro.wdg.ffmpeg;

import de.brilaro.core.lang.ProgressCallback;

import java.util.Set;

/**
 * Encodes a video anew, e.g. to make it smaller.
 */
public interface VideoRecoder {
    enum MediaContainerFormat {
        MP4
    }

    enum Codec {
        H264, PassthroughAudio
    }

    /**
     * Returns the containers that can hold video of the given codec.
     */
    Set<MediaContainerFormat> getContainers(Codec videoCodec);

    Set<Codec> getCodecs();

    /**
     * Recodes the file at inputFile into outputFile, reporting progress to the callback; failures
     * are thrown.
     */
    void recodeVideo(String inputFile, String outputFile, VideoCodecOptions opts, ProgressCallback<Float> progressCallback)
            throws Exception;

    VideoCodecOptionsBuilder createOptionsBuilder();

    interface VideoCodecOptions {
        int getMaxFrameWidth();

        int getMaxFrameHeight();

        int getFramesPerSecond();

        int getAverageBitrate();

        int getMinimumBitrate();

        int getMaximumBitrate();

        MediaContainerFormat getContainer();

        Codec getVideoCodec();

        Codec getAudioCodec();
    }

    /**
     * Each setter returns the builder so calls can be chained before build().
     */
    interface VideoCodecOptionsBuilder {
        VideoCodecOptionsBuilder setMaxFrameWidth(int maxWidth);

        VideoCodecOptionsBuilder setMaxFrameHeight(int maxHeight);

        VideoCodecOptionsBuilder setMinimumBitrate(int bitrate);

        VideoCodecOptionsBuilder setMaximumBitrate(int bitrate);

        VideoCodecOptionsBuilder setFramesPerSecond(int fps);

        VideoCodecOptionsBuilder setAverageBitrate(int bitsPerSecond);

        VideoCodecOptionsBuilder setContainer(MediaContainerFormat container);

        VideoCodecOptionsBuilder setVideoCodec(Codec codec);

        VideoCodecOptionsBuilder setAudioCodec(Codec codec);

        VideoCodecOptions build();
    }
}
