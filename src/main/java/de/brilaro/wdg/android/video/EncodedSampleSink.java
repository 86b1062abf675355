package de.brilaro.wdg.android.video;

/**
 * AndroidEncoder hands its samples to a Function rather than to this type.
 */
public interface EncodedSampleSink {
	/**
	 * Like {@link de.brilaro.wdg.android.video.AndroidSampleSourceExtractor#readSampleData(java.nio.ByteBuffer)}
	 * it transfers an entire Video frame
	 */
	void writeSample(EncodedSample pck);
}
