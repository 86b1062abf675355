/*
 * Decodes video input through the ffmpeg-backed VideoData wrapper. One path grabs a still frame
 * into a bitmap from the graphics context, and the other reads stream metadata into a VideoInfo.
 * Both open a seekable input, read the stream info, pick the best video stream and destroy the
 * VideoData in a finally block. Any exception is caught, logged as a warning and turned into a
 * null result. Encoding always throws.
 */
package com.brilaro.wdg.codec;

import com.brilaro.wdg.DecodingException;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.EncodingException;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ImageFlip;
import com.brilaro.wdg.ImageOrientation;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.VideoInfo;
import com.brilaro.wdg.ffmpeg.MediaFileFactory;
import com.brilaro.wdg.ffmpeg.impl.VideoData;
import com.brilaro.wdg.ffmpeg.impl.VideoDataStream;

import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodecFFMPEG implements ImageCodec {
	@Override
	public IBitmap decode(IGraphics graphics, InputStream input) {
		try {

			VideoData video = new VideoData(MediaFileFactory.createSeekableStreamInput(input));


			// The finally block releases the video data on every exit, including the returns and
			// the thrown DecodingException, before the outer catch logs that exception.
			try {
				if (video.readStreamInfo() == false) {
					throw new DecodingException("Unable to read stream info!");
				}

				VideoDataStream videoStream = video.getBestVideoStream();
				// A source without a video stream yields null and logs nothing.
				if (videoStream == null) {
					return null;
				}

				// The bitmap matches the stream size, and the first snapshot time is half the
				// duration capped at 5 s. For example, a 4 s clip is sampled at 2 s and a 60 s
				// clip at 5 s.
				IBitmap bmp = graphics.createBitmap(videoStream.getWidth(), videoStream.getHeight());
				// try a frame in the middle (at most 5s in), then fall back to the very first frame
				if (video.makeSnapshot(videoStream, Math.min(5f, videoStream.getDuration() / 2), bmp)) {
					return bmp;
				} else if (video.makeSnapshot(videoStream, 0, bmp)) {
					return bmp;
				} else {
					// When both snapshot attempts fail, the bitmap is destroyed and control falls
					// through to return null.
					bmp.destroy();
					Logger logger = LoggerFactory.getLogger(getClass());
					logger.warn("failed to decode frame");
				}
			} finally {
				video.destroy();
			}
		} catch (Exception e) {
			Logger logger = LoggerFactory.getLogger(getClass());
			logger.warn("failed to decode video-Frame ", e);
		}

		return null;
	}

	@Override
	public VideoInfo decode(InputStream input) {
		try {

			VideoData video = new VideoData(MediaFileFactory.createSeekableStreamInput(input));
			try {
				if (video.readStreamInfo() == false) {
					throw new DecodingException("Unable to read stream info");
				}

				VideoDataStream videoStream = video.getBestVideoStream();

				if (videoStream == null) {
					return null;
				}

				return getVideoInfo(videoStream);
			} finally {
				video.destroy();
			}

		} catch (Exception e) {
			Logger logger = LoggerFactory.getLogger(getClass());
			logger.warn("failed to decode video-ImageInfo: {}", e.toString());
		}

		return null;
	}

	/**
	 * The duration is read as seconds, and the rotation in degrees becomes an orientation with no
	 * flip.
	 */
	private VideoInfo getVideoInfo(VideoDataStream stream) {
		Dimension dim = new Dimension(stream.getWidth(), stream.getHeight());
		String codecName = stream.getCodecName();
		float framesPerSecond = stream.getFrameRate();
		int bestStreamIndex = stream.getIndex();
		long numberOfFrames = stream.getNumberOfFrames();
		Scalar<Scalar.UnitTime> videoDuration = Scalar.UnitTime.time(stream.getDuration(), Scalar.UnitTime.SECONDS);
		ImageOrientation orientation = ImageOrientation.fromDegree(stream.getRotation(), ImageFlip.None);

		return new VideoInfo(dim, orientation, framesPerSecond, videoDuration, numberOfFrames, codecName, bestStreamIndex);
	}

	@Override
	public void encode(IBitmap bitmap, OutputStream stream, int quality) throws EncodingException {
		throw new EncodingException("encoding not supported at all");
	}
}
