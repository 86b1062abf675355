package de.brilaro.wdg.android.video;

import com.brilaro.wdg.Scalar;

import java.nio.ByteBuffer;

import std.Result;

public interface SampleSource {

	/**
	 * Reads the current sample into the given buffer.
	 *
	 * @return the size of the sample, or {@link SampleErr#EndOfStream} if there are no more samples
	 */
	Result<Integer, SampleErr> readSampleData(ByteBuffer expectInUse);

	Scalar<Scalar.UnitTime> getSampleTime();

	/**
	 * Returns false when no sample follows. AndroidDecoder ignores this and waits for
	 * readSampleData to report EndOfStream.
	 */
	boolean nextSample();


	enum SampleErr {EndOfStream, Interrupted}
}
