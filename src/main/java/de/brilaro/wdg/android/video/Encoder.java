package de.brilaro.wdg.android.video;

import de.brilaro.core.lang.Function;

/**
 * AndroidEncoder implements this synchronously. dst cannot stop encoding because its result is
 * ignored.
 */
public interface Encoder {
	/**
	 * Pipe all decoded samples from the source into the encoder and hand each encoded sample to dst
	 */
	void encode(AndroidEncoder.DecodedSampleSource decoder, Function<EncodedSample, Decoder.FrameConsumerResult> dst);
}
