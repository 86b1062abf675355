/*
 * Raw decoded frame: its bytes, presentation time, and whether it marks stream end.
 */
package de.brilaro.wdg.android.video;

import com.brilaro.wdg.Scalar;

import java.nio.ByteBuffer;

public interface DecodedSample {


	enum SampleType {Regular, EndOfStream}

	ByteBuffer getBuffer();


	Scalar<Scalar.UnitTime> getPresentationTime();

	SampleType getType();
}
