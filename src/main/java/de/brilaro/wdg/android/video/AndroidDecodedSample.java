/*
 * Wraps one MediaCodec output buffer and its BufferInfo as a DecodedSample. The decoder loop
 * reuses a single instance and resets both fields before each hand-off, so the values hold only
 * during that call.
 */
package de.brilaro.wdg.android.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.os.Build;

import com.brilaro.wdg.Scalar;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AndroidDecodedSample implements DecodedSample {
	private ByteBuffer mBuffer;
	private BufferInfo mInfo;

	@Override
	public ByteBuffer getBuffer() {
		// Each call moves the position to the offset, marks it and sets the limit to offset+size;
		// with offset 16 and size 100, bytes 16 to 115 are readable.
		mBuffer.position(mInfo.offset);
		mBuffer.mark();
		mBuffer.limit(mInfo.offset + mInfo.size);
		return mBuffer;
	}

	@Override
	public SampleType getType() {
		if ((mInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
			return SampleType.EndOfStream;
		} else {
			return SampleType.Regular;
		}
	}

	void setBuffer(ByteBuffer buf) {
		mBuffer = buf;
	}

	public BufferInfo getInfo() {
		return mInfo;
	}

	void setInfo(BufferInfo info) {
		mInfo = info;
	}

	@Override
	public Scalar<Scalar.UnitTime> getPresentationTime() {
		return Scalar.UnitTime.time(mInfo.presentationTimeUs, Scalar.UnitTime.MICROSECONDS);
	}
}
