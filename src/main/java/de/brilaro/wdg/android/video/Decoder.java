package de.brilaro.wdg.android.video;

import de.brilaro.core.lang.Function;

public interface Decoder {
	/**
	 * Run the {@link de.brilaro.wdg.android.video.Decoder} which will read samples from the
	 * {@link de.brilaro.wdg.android.video.SampleSource}. Each decoded sample will be forwarded to
	 * the {@link de.brilaro.core.lang.Function}.
	 */
	void decode(SampleSource src, Function<DecodedSample, FrameConsumerResult> sink);

	/**
	 * Cancel stops decoding after the current buffer is released. Continue keeps going.
	 */
	enum FrameConsumerResult {Cancel, Continue}
}
