/*
 * Holds the properties of one video stream as immutable values given at construction.
 * VideoData.getBestVideoStream compares width times height across these objects to pick the
 * largest picture.
 */
package com.brilaro.wdg.ffmpeg.impl;

import com.brilaro.wdg.ffmpeg.VideoStream;

/**
 * The data of one video stream as the demuxer reports it.
 */
public class VideoDataStream implements VideoStream {
    /**
     * The stream's index within its file, which VideoData.makeSnapshot passes to seekFrame.
     */
    private final int mIndex;
    private final String mCodecName;
    private final float mDuration;
    private final int mWidth;
    private final int mHeight;
    private final float mFrameRate;
    /**
     * A long, unlike the other counts, so the frame count is not limited to the int range.
     */
    private final long mNumberOfFrames;
    private final int mRotation;

    /**
     * Values are stored exactly as given; nothing is checked or derived, so zero or negative sizes
     * pass through unchanged.
     */
    public VideoDataStream(int index, String codecName, float duration, int width, int height, float frameRate,
                           long numberOfFrames, int rotation) {
        mIndex = index;
        mCodecName = codecName;
        mDuration = duration;
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
        mNumberOfFrames = numberOfFrames;
        mRotation = rotation;
    }

    @Override
    public int getIndex() {
        return mIndex;
    }

    @Override
    public String getCodecName() {
        return mCodecName;
    }

    @Override
    public float getDuration() {
        return mDuration;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public float getFrameRate() {
        return mFrameRate;
    }

    @Override
    public long getNumberOfFrames() {
        return mNumberOfFrames;
    }

    @Override
    public int getRotation() {
        return mRotation;
    }
}
