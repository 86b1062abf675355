/*
 * Wraps one encoder output buffer and its BufferInfo. The encode loop refills one instance for
 * each output buffer, and the buffer goes back to the codec right after the sink returns.
 */
package de.brilaro.wdg.android.video;

import android.annotation.TargetApi;
import android.media.MediaCodec.BufferInfo;
import android.os.Build;

import com.brilaro.wdg.Scalar;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AndroidEncodedSample implements EncodedSample {
	private ByteBuffer mBuffer;
	private BufferInfo mInfo;

	@Override
	public ByteBuffer getBuffer() {
		// Each call narrows the shared buffer to this sample's bytes.
		mBuffer.position(mInfo.offset);
		mBuffer.mark();
		mBuffer.limit(mInfo.offset + mInfo.size);
		return mBuffer;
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
