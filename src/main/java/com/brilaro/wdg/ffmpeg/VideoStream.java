package com.brilaro.wdg.ffmpeg;

/**
 * A stream of video frames.
 */
public interface VideoStream extends DataStream {
    int getWidth();

    int getHeight();

    float getFrameRate();

    long getNumberOfFrames();

    /**
     * @return the rotation in degrees the frames must be shown with
     */
    int getRotation();
}
