/*
 * Compressed frame: its bytes and presentation time, with no end-of-stream type.
 */
package de.brilaro.wdg.android.video;

import com.brilaro.wdg.Scalar;

import java.nio.ByteBuffer;

public interface EncodedSample {

	ByteBuffer getBuffer();

	Scalar<Scalar.UnitTime> getPresentationTime();
}
