package com.brilaro.wdg.ffmpeg;

import com.brilaro.wdg.IBitmap;

import javax.annotation.Nullable;

/**
 * Instances hold native resources, so destroy() must be called once the file is no longer needed.
 */
public interface MediaFile {
	public abstract boolean readStreamInfo();

	public abstract void destroy();

	public abstract boolean readFrame() throws Exception;

	public abstract boolean decodeCurrentFrame() throws Exception;

	public abstract int getCurrentFrameStreamIndex();

	public abstract int getNumberOfStreams();

	public abstract DataStream getStream(int streamIndex);

	public abstract int getCurrentFrameWidth();

	public abstract int getCurrentFrameHeight();

	public abstract void getCurrentFrame(IBitmap bitmap) throws Exception;

	public abstract VideoStream getBestVideoStream();


	/**
	 * May be null when the format name is unknown.
	 */
	@Nullable
	public String getFormatLongName();

	@Nullable
	public String getFormatShortName();

	/**
	 * Returns false when no frame could be produced at that time. CodecFFMPEG then retries at time
	 * 0.
	 */
	public abstract boolean makeSnapshot(VideoStream stream, float time, IBitmap bitmap) throws Exception;

	/**
	 * streamIndex is the same index that getCurrentFrameStreamIndex reports.
	 */
	public abstract boolean seekFrame(int streamIndex, float time);

	public abstract float getCurrentFrameTime();

	public abstract float getCurrentFrameDuration();

	/**
	 *
	 * If you seek a frame directly, check how often this method returns true.
	 * If there is an different stream, for which the decoder has no more information to perform the call,
	 * this method returns false. You have to read all, even irrelevant frames, till
	 * you reach frames where this method returns true and the index matches. Its all about artifacts.
	 *
	 * @return true if the current frame is decoded. false if the decoder needs more information,
	 * for which decoding is useless. In this case, ignore the returned data block, call
	 * the readFrame methodes again (till they return false) and call this decode method again. If the decoder
	 * has a complete frame, return true.
	 */
	public boolean decodeNextFrame() throws Exception;
}
