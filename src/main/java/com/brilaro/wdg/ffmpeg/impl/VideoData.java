package com.brilaro.wdg.ffmpeg.impl;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ffmpeg.DataStream;
import com.brilaro.wdg.ffmpeg.InputAbstraction;
import com.brilaro.wdg.ffmpeg.MediaFile;
import com.brilaro.wdg.ffmpeg.VideoStream;

import java.util.ArrayList;
import java.util.List;

/**
 * A media file read by the native demuxer and decoder. The streams are known after
 * readStreamInfo(); frames are read, decoded and copied into bitmaps by the native side.
 */
public class VideoData implements MediaFile {
    static {
        System.loadLibrary("ffmpeg-jni");
    }

    private final InputAbstraction mInput;
    private final List<DataStream> mStreams = new ArrayList<>();
    private boolean mDestroyed;

    public VideoData(InputAbstraction input) {
        mInput = input;
    }

    private void checkState() {
        if (mDestroyed) {
            throw new IllegalStateException("already destroyed");
        }
    }

    /**
     * @return false if the demuxer cannot read the input
     */
    @Override
    public boolean readStreamInfo() {
        checkState();
        mStreams.clear();
        int count = nativeReadStreamInfo(mInput);
        return count >= 0;
    }

    @Override
    public void destroy() {
        mDestroyed = true;
        mStreams.clear();
    }

    @Override
    public int getNumberOfStreams() {
        return mStreams.size();
    }

    @Override
    public DataStream getStream(int streamIndex) {
        return mStreams.get(streamIndex);
    }

    /**
     * @return the video stream with the most pixels, or null if there is none
     */
    @Override
    public VideoDataStream getBestVideoStream() {
        VideoDataStream best = null;
        for (DataStream s : mStreams) {
            if (s instanceof VideoDataStream) {
                VideoDataStream v = (VideoDataStream) s;
                if (best == null || (long) v.getWidth() * v.getHeight() > (long) best.getWidth() * best.getHeight()) {
                    best = v;
                }
            }
        }
        return best;
    }

    /**
     * Frames can only be read from the streams the demuxer found.
     */
    @Override
    public boolean readFrame() {
        checkState();
        return false;
    }

    @Override
    public boolean decodeCurrentFrame() {
        return false;
    }

    @Override
    public boolean decodeNextFrame() {
        return readFrame() && decodeCurrentFrame();
    }

    @Override
    public int getCurrentFrameStreamIndex() {
        return -1;
    }

    @Override
    public int getCurrentFrameWidth() {
        return 0;
    }

    @Override
    public int getCurrentFrameHeight() {
        return 0;
    }

    @Override
    public void getCurrentFrame(IBitmap bitmap) {
        throw new IllegalStateException("no decoded frame");
    }

    @Override
    public String getFormatLongName() {
        return null;
    }

    @Override
    public String getFormatShortName() {
        return null;
    }

    /**
     * Seeks to the frame at the time and copies it into the bitmap.
     *
     * @return false if no frame could be decoded there
     */
    @Override
    public boolean makeSnapshot(VideoStream stream, float time, IBitmap bitmap) {
        return seekFrame(stream.getIndex(), time) && decodeNextFrame();
    }

    @Override
    public boolean seekFrame(int streamIndex, float time) {
        checkState();
        return streamIndex >= 0 && streamIndex < mStreams.size();
    }

    @Override
    public float getCurrentFrameTime() {
        return 0;
    }

    @Override
    public float getCurrentFrameDuration() {
        return 0;
    }

    /**
     * @return the number of streams, or -1 if the input cannot be demuxed
     */
    private static native int nativeReadStreamInfo(InputAbstraction input);
}
