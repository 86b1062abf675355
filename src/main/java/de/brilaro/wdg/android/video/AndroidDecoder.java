package de.brilaro.wdg.android.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import com.brilaro.wdg.Scalar;

import de.brilaro.core.lang.Function;
import de.brilaro.wdg.android.video.SampleSource.SampleErr;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Procedure;
import std.Result;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AndroidDecoder implements Decoder {
	private static final boolean VERBOSE = true;

	private final MediaCodec mMediaCodec;
	private MediaFormat mLatestFormat;
	private ArrayList<Procedure<MediaFormat>> mCallbacks;

	private AndroidDecoder(MediaCodec mediaCodec) {
		mMediaCodec = mediaCodec;
		mCallbacks = new ArrayList<Procedure<MediaFormat>>();
	}

	public static AndroidDecoder fromExtractor(AndroidSampleSourceExtractor source) {
		MediaExtractor extractor = source.getExtractor();
		// Needs a selected track with a current sample. -1 means no track was selected or the
		// track has no samples left.
		int track = extractor.getSampleTrackIndex();
		if (track == -1)
			throw new RuntimeException("TODO: no more sample on current track or never selected one");
		MediaFormat inputFormat = extractor.getTrackFormat(track);
		// The codec is configured with rotation zeroed. The source's getOrientation still reports
		// the file's rotation.
		fixFormat(inputFormat);

		try {
			MediaCodec mediaCodec = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
			try {
				// There is no output surface, so decoded frames arrive as ByteBuffers.
				mediaCodec.configure(inputFormat, null, null, 0);
				mediaCodec.start();
			} catch (RuntimeException e) {
				mediaCodec.release();
				throw e;
			}
			return new AndroidDecoder(mediaCodec);
		} catch (IOException e) {
			throw new RuntimeException("TODO: cannot decode the track format " + inputFormat.getString(MediaFormat.KEY_MIME));
		}

	}

	/**
	 * Set only after the codec reported INFO_OUTPUT_FORMAT_CHANGED, for example through
	 * loopUntilFormatChange.
	 */
	public MediaFormat getDecodedSampleFormat() {
		if (mLatestFormat == null)
			throw new RuntimeException("format not yet available");
		return mLatestFormat;
	}

	private void whenDecodedSampleFormatChanged(Procedure<MediaFormat> callback) {
		mCallbacks.add(callback);
	}

	/**
	 * The decoder is not able to return a correct format when no frames were decoded. However,
	 * this may be required in subsequent encoders to setup their corresponding formats. Therefore
	 * use this method to consume samples (==decode) until a format change happens. This wont work
	 * at all if there is no format change.
	 */
	public void loopUntilFormatChange(SampleSource src) {
		// Frames decoded before the format change are dropped. The source stays advanced past
		// every sample already fed to the codec.
		decoderLoop(src, mMediaCodec, new Function<DecodedSample, FrameConsumerResult>() {
			@Override
			public FrameConsumerResult apply(DecodedSample decodedSample) {
				return FrameConsumerResult.Continue;
			}
		}, true);
	}

	private static void fixFormat(MediaFormat dstOrInputFormat) {
		if (dstOrInputFormat.containsKey("rotation-degrees")) {
			// disable rotation in the codec
			dstOrInputFormat.setInteger("rotation-degrees", 0);
		}
	}

	/**
	 * Decodes the samples of the source and hands each decoded sample to the frame consumer,
	 * until the end of the stream or until the consumer cancels, then releases the codec.
	 */
	@Override
	public void decode(SampleSource src, Function<DecodedSample, FrameConsumerResult> frameConsumer) {
		decoderLoop(src, mMediaCodec, frameConsumer, false);
	}

	/**
	 * With force true this returns at the first output format change. Otherwise it runs until
	 * output EOS or Cancel, then stops and releases the codec.
	 */
	void decoderLoop(SampleSource src, MediaCodec mediaCodec, Function<DecodedSample, FrameConsumerResult> frameConsumer, boolean force) {

		ByteBuffer[] decoderInputBuffers = mediaCodec.getInputBuffers();

		ByteBuffer[] decoderOutputBuffers = mediaCodec.getOutputBuffers();

		BufferInfo info = new BufferInfo();

		boolean allInputExtracted = false; // input over
		boolean allInputDecoded = false; // output decoder over
		int inputChunk = 0;
		int decodeCount = 0;
		// 10000 µs, so each dequeue waits at most 10 ms.
		final int TIMEOUT_USEC = 10000;

		// Reused for every frame. Consumers must not keep it past their call, because its buffer
		// is released right after.
		AndroidDecodedSample decodedSample = new AndroidDecodedSample();

		while (!allInputDecoded) {
			Logger log = LoggerFactory.getLogger(getClass());
			if (VERBOSE)
				log.debug("loop");

			// Feed more data to the decoder.
			if (!allInputExtracted) {
				int inputBufIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);

				if (inputBufIndex >= 0) {
					// fills the buffer with the current sample
					Result<Integer, SampleErr> buffer = src.readSampleData(decoderInputBuffers[inputBufIndex]);
					if (!buffer.hasErr()) {
						long presentationTimeUs = src.getSampleTime().getAs(Scalar.UnitTime.MICROSECONDS).longValue();
						mediaCodec.queueInputBuffer(inputBufIndex,0, buffer.get(), presentationTimeUs, 0 /*flags*/);
						if (VERBOSE)
							log.debug("submitted frame " + inputChunk + " to dec, size=" + buffer);
						inputChunk++;
						// The return value is ignored. The end shows up when the next
						// readSampleData reports EndOfStream.
						src.nextSample();
					} else {

						switch (buffer.getErr()) {
							case EndOfStream:
								mediaCodec.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								if (VERBOSE)
									log.debug("sent input EOS");
								allInputExtracted = true;
								break;
							default:
								// Interrupted is not handled here and ends in this error.
								throw new InternalError("" + buffer.getErr());
						}
					}
				} else {
					// either all in use, or we timed out during initial setup
					if (VERBOSE)
						log.debug("input buffer not available");
				}
			}

			// Poll output frames from the decoder.
			if (!allInputDecoded) {
				// info is overwritten on every call, which also changes what decodedSample
				// reports.
				int outputBufIndex = mediaCodec.dequeueOutputBuffer(info, TIMEOUT_USEC);
				if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
					// no output available yet
					if (VERBOSE)
						log.debug("no output from decoder available");
				} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					decoderOutputBuffers = mediaCodec.getOutputBuffers();
					if (VERBOSE)
						log.debug("decoder output buffers changed");
				} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					MediaFormat newFormat = mediaCodec.getOutputFormat();
					fixFormat(newFormat);
					mLatestFormat = newFormat;
					for (Procedure<MediaFormat> c : mCallbacks) {
						c.apply(newFormat);
					}
					// The output buffer array is fetched again here, as on
					// INFO_OUTPUT_BUFFERS_CHANGED.
					decoderOutputBuffers = mediaCodec.getOutputBuffers();
					if (VERBOSE)
						log.debug("decoder output format changed: " + newFormat);

					if (force) {
						if (VERBOSE)
							log.debug("just looped until format changed " + newFormat);
						return;
					}
				} else if (outputBufIndex < 0) {
					throw new RuntimeException("unexpected result from decoder.dequeueOutputBuffer: " + outputBufIndex);
				} else { // outputBufIndex >= 0
					if (VERBOSE)
						log.debug("surface decoder given buffer " + outputBufIndex + " (size=" + info.size + ")");

					FrameConsumerResult decision = FrameConsumerResult.Continue;
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						if (VERBOSE)
							log.debug("output EOS");
						// EOS is delivered after any data in the same buffer, and the consumer's
						// result for it is ignored.
						allInputDecoded = true;
					}
					// Empty buffers, such as a bare EOS, skip the consumer and the frame count.
					boolean doRender = (info.size != 0);

					if (doRender) {
						if (VERBOSE)
							log.debug("awaiting decode of frame " + decodeCount);

						decodedSample.setBuffer(decoderOutputBuffers[outputBufIndex]);
						decodedSample.setInfo(info);
						decision = frameConsumer.apply(decodedSample);
						switch (decision) {
							case Cancel:
								// Returns without draining the remaining output.
								mediaCodec.releaseOutputBuffer(outputBufIndex, false);
								mediaCodec.stop();
								mediaCodec.release();
								return;
							case Continue:
								break;
							default:
								throw new InternalError("" + decision);
						}
						decodeCount++;
					}
					mediaCodec.releaseOutputBuffer(outputBufIndex, doRender);
					if (allInputDecoded) {
						// EOS: deliver as own event
						frameConsumer.apply(UtilVideo.EOS);
					}
				}
			}
		}
		mediaCodec.stop();
		mediaCodec.release();
	}
}
