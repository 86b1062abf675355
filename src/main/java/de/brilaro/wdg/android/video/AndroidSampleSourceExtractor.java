/*
 * Reads compressed samples from a file through MediaExtractor and reads the video rotation once,
 * at construction, with MediaMetadataRetriever. A caller selects a track, then alternates
 * readSampleData, getSampleTime and nextSample, as the decoder loop does. The extractor's -1 size
 * becomes EndOfStream.
 */
package de.brilaro.wdg.android.video;

import android.annotation.TargetApi;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.brilaro.wdg.ImageFlip;
import com.brilaro.wdg.ImageOrientation;
import com.brilaro.wdg.Scalar;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.LoggerFactory;

import std.Result;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AndroidSampleSourceExtractor implements SampleSource {

	private final MediaExtractor mExtractor =
			new MediaExtractor();
	private final MediaMetadataRetriever mMediaMetadataRetriever;
	private final ImageOrientation mOrientation;

	public AndroidSampleSourceExtractor(File file) throws IOException {
		mExtractor.setDataSource(file.getAbsolutePath());

		mMediaMetadataRetriever = new MediaMetadataRetriever();
		String orient;
		try {
			mMediaMetadataRetriever.setDataSource(file.getAbsolutePath());
			orient = mMediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
		} finally {
			// Released even if reading fails; only the parsed orientation is kept.
			mMediaMetadataRetriever.release();
		}

		// A missing, empty or unparsable rotation falls back to 0 degrees; for example, "90"
		// yields 90.
		int degrees = 0;
		if (orient != null && !orient.isEmpty()) {
			try {
				degrees = Integer.parseInt(orient);
			} catch (NumberFormatException e) {
				LoggerFactory.getLogger(getClass()).info("failed to parse rotation", e);
			}
		}

		mOrientation = ImageOrientation.fromDegree(degrees, ImageFlip.None);
	}

	public ImageOrientation getOrientation() {
		return mOrientation;
	}

	@Override
	public Result<Integer, SampleErr> readSampleData(ByteBuffer outBuf) {
		final int size = mExtractor.readSampleData(outBuf, 0);
		if (size == -1) {
			return Result.err(SampleErr.EndOfStream);
		}
		return Result.ok(size);
	}

	public void selectTrack(int track) {
		mExtractor.selectTrack(track);
	}

	@Override
	public Scalar<Scalar.UnitTime> getSampleTime() {
		return Scalar.UnitTime.time(mExtractor.getSampleTime(), Scalar.UnitTime.MICROSECONDS);
	}

	@Override
	public boolean nextSample() {
		return mExtractor.advance();
	}

	/**
	 * Package-private so that AndroidDecoder.fromExtractor can read the selected track's format.
	 */
	MediaExtractor getExtractor() {
		return mExtractor;
	}

}
