/*
 * Extends ImageInfo with immutable stream data for a video: frame rate, duration, frame count,
 * codec name and stream index, all set once in the constructor and read through getters.
 */
package com.brilaro.wdg;

/**
 * The image info of a video: the size and orientation of its frames plus the stream data.
 */
public class VideoInfo extends ImageInfo {
    private final float mFramesPerSecond;
    private final Scalar<Scalar.UnitTime> mDuration;
    private final long mNumberOfFrames;
    private final String mCodecName;
    private final int mStreamIndex;

    public VideoInfo(Dimension size, ImageOrientation orientation, float framesPerSecond, Scalar<Scalar.UnitTime> duration,
                     long numberOfFrames, String codecName, int streamIndex) {
        // Frame size and orientation are kept by ImageInfo, so a VideoInfo can be used wherever an
        // ImageInfo is expected, e.g. for getRotatedSize.
        super(size, orientation);
        mFramesPerSecond = framesPerSecond;
        mDuration = duration;
        mNumberOfFrames = numberOfFrames;
        mCodecName = codecName;
        mStreamIndex = streamIndex;
    }

    public float getFramesPerSecond() {
        return mFramesPerSecond;
    }

    public Scalar<Scalar.UnitTime> getDuration() {
        return mDuration;
    }

    public long getNumberOfFrames() {
        return mNumberOfFrames;
    }

    public String getCodecName() {
        return mCodecName;
    }

    public int getStreamIndex() {
        return mStreamIndex;
    }
}
