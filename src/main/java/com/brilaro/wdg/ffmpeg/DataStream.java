package com.brilaro.wdg.ffmpeg;

/**
 * One stream of a media file.
 */
public interface DataStream {
    int getIndex();

    String getCodecName();

    /**
     * @return the duration in seconds
     */
    float getDuration();
}
