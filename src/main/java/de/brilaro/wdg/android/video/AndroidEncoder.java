/*
 * Creates a MediaCodec encoder whose color format, and optionally its size, come from a decoder's
 * reported output format. It then pumps raw frames from a DecodedSampleSource through the codec to
 * a sink. createEncoder needs the decoder to have seen a format change already, because it reads
 * those values from getDecodedSampleFormat. encode runs a synchronous queue/dequeue loop that
 * stops and releases the codec at output EOS. Output format changes seen on the way are kept for
 * getCurrentOutputFormat.
 */
package de.brilaro.wdg.android.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.brilaro.wdg.Scalar;

import de.brilaro.core.lang.Function;
import de.brilaro.wdg.android.video.SampleSource.SampleErr;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Result;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AndroidEncoder implements Encoder {

	private static final boolean VERBOSE = true;

	private final MediaCodec mMediaCodec;
	/**
	 * The format which was passed to the creation of the codec
	 */
	private final MediaFormat mConfiguredFormat;
	/**
	 * As written from the encoder
	 */
	private MediaFormat mLastOutputFormat;

	private AndroidEncoder(MediaCodec mediaCodec, MediaFormat configuredFormat) {
		mMediaCodec = mediaCodec;
		mConfiguredFormat = configuredFormat;
	}

	/**
	 * Takes the color format from the decoder but uses caller-chosen dimensions.
	 * getDecodedSampleFormat throws until the decoder's output format has changed, so run
	 * loopUntilFormatChange first.
	 */
	public static AndroidEncoder createEncoder(Codec codec, AndroidDecoder decoder, int width, int height, int bps, int fps, int iframeInterval) {
		int colorPref = decoder.getDecodedSampleFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT);
		return createEncoder(codec.getMimeType(), colorPref, width, height, bps, fps, iframeInterval);
	}

	/**
	 * Takes color format, width and height all from the decoder's output, so encoded frames match
	 * the decoded size.
	 */
	public static AndroidEncoder createEncoder(Codec codec, AndroidDecoder decoder, int bps, int fps, int iframeInterval) {
		int colorPref = decoder.getDecodedSampleFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT);
		int width = decoder.getDecodedSampleFormat().getInteger(MediaFormat.KEY_WIDTH);
		int height = decoder.getDecodedSampleFormat().getInteger(MediaFormat.KEY_HEIGHT);
		return createEncoder(codec.getMimeType(), colorPref, width, height, bps, fps, iframeInterval);
	}

	/**
	 * Picks a codec by MIME type and checks that it accepts the color format, then validates the
	 * size and configures and starts the codec. If configure or start throws, the codec is
	 * released before the exception is rethrown.
	 */
	private static AndroidEncoder createEncoder(String mime, int colorPref, int width, int height, int bps, int fps, int iframeInterval) {
		MediaCodecInfo codecInfo = selectCodec(mime);
		if (codecInfo == null)
			throw new RuntimeException("TODO: Unable to find an appropriate codec for " + mime);
		checkColorFormat(codecInfo, mime, colorPref);

		// Size rules: width at least 96 and height at least 64, both multiples of 16, with 1080
		// accepted as the one exception for height. For example, 1920x1080 passes while 1920x1082
		// fails.
		if (width < 96)
			throw new RuntimeException("width must be larger than 96");
		if (height < 64)
			throw new RuntimeException("height must be larger than 64");
		if (width % 16 != 0)
			throw new RuntimeException("TODO: width must be multiple of 16, otherwise it will not work on various devices. Current " + width);
		if (height % 16 != 0 && height != 1080)
			throw new RuntimeException("TODO: height must be multiple of 16, otherwise it will not work on various devices. Current " + height);

		final int IFRAME_INTERVAL = iframeInterval; // seconds between I-frames

		MediaFormat dstFormat = MediaFormat.createVideoFormat(mime, width, height);

		dstFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
				colorPref);
		dstFormat.setInteger(MediaFormat.KEY_BIT_RATE, bps);
		dstFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
		dstFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

		try {
			MediaCodec mediaCodec = MediaCodec.createByCodecName(codecInfo.getName());
			try {
				// CONFIGURE_FLAG_ENCODE makes the codec an encoder. No surface is given, so frames
				// arrive through its input byte buffers.
				mediaCodec.configure(dstFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				mediaCodec.start();
			} catch (RuntimeException e) {
				mediaCodec.release();
				throw e;
			}

			// Keeps the requested format apart from the one the encoder reports later, which can
			// differ.
			return new AndroidEncoder(mediaCodec, dstFormat);
		} catch (IOException e) {
			throw new RuntimeException("TODO handle error", e);
		}

	}

	/**
	 * As discovered during {@link #encode(DecodedSampleSource, Function)}
	 */
	public MediaFormat getCurrentOutputFormat() {
		// Set only when the encode loop sees INFO_OUTPUT_FORMAT_CHANGED, so this throws until
		// encoding has produced that event.
		if (mLastOutputFormat == null)
			throw new RuntimeException("not yet received enough data to have a format");
		return mLastOutputFormat;
	}

	private MediaFormat getConfiguredFormat() {
		return mConfiguredFormat;
	}

	@Override
	public void encode(DecodedSampleSource src, Function<EncodedSample, Decoder.FrameConsumerResult> frameConsumer) {
		doEncodeDecodeVideoFromBuffer(mMediaCodec, src, frameConsumer);
	}

	/**
	 * Returns the first codec capable of encoding the specified MIME type, or null if no
	 * match was found. A known broken Samsung encoder is skipped if there are alternatives.
	 */
	private static MediaCodecInfo selectCodec(String mimeType) {
		// Encoders are counted first, so the named encoder is skipped only while another encoder
		// for the type exists. Otherwise the first match in MediaCodecList order wins.
		int numCodecs = MediaCodecList.getCodecCount();
		int numEncoders = countPossibleEncoders(mimeType);
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

			if (!codecInfo.isEncoder()) {
				continue;
			}
			if (numEncoders > 1 && codecInfo.getName().equals("OMX.SEC.avc.enc")) {
				LoggerFactory.getLogger(AndroidEncoder.class).warn("found broken Samsung encoder, ignoring {}...", codecInfo.getName());
				continue;
			}
			String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(mimeType)) {
					return codecInfo;
				}
			}
		}
		return null;
	}

	private static int countPossibleEncoders(String mimeType) {
		int numCodecs = MediaCodecList.getCodecCount();
		int sum = 0;
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (!codecInfo.isEncoder()) {
				continue;
			}
			String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				// Uses the same case-insensitive type test as selectCodec, so the count and the
				// selection agree.
				if (types[j].equalsIgnoreCase(mimeType)) {
					sum++;
				}
			}
		}
		return sum;
	}

	/**
	 * Throws if this codec doesn't support the specified color format.
	 */
	private static void checkColorFormat(MediaCodecInfo codecInfo,
	                                     String mimeType, int colorFormat) {
		// Needs an exact match in the codec's advertised colorFormats. The decoder's color format
		// is not converted, so the encoder must accept it as is, or creation fails.
		MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
		for (int i = 0; i < capabilities.colorFormats.length; i++) {
			int colorFormatKnown = capabilities.colorFormats[i];
			if (colorFormat == colorFormatKnown) {
				return;
			}
		}
		throw new RuntimeException("TODO: couldn't find the color format " + colorFormat + " for " + codecInfo.getName() + " / " + mimeType);
	}

	/**
	 * Runs synchronously until output EOS, then stops and releases the encoder.
	 */
	private void doEncodeDecodeVideoFromBuffer(MediaCodec encoder, DecodedSampleSource inputSource, Function<EncodedSample, Decoder.FrameConsumerResult> sink) {
		// The output array is fetched again on INFO_OUTPUT_BUFFERS_CHANGED, because indices then
		// refer to new buffers.
		ByteBuffer[] encoderInputBuffers = encoder.getInputBuffers();
		ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

		AndroidEncodedSample encodedSample = new AndroidEncodedSample();

		// Use this later for telling the encoder the length of this frame
		int inputLength = 0;

		// allInputFed stops feeding once input EOS is queued. The loop ends only when an output
		// buffer carries the EOS flag, so frames still inside the codec are drained first.
		boolean allOutputEncoded = false; // output encoder over
		boolean allInputFed = false; // input over

		int inputChunk = 0;
		final int TIMEOUT_USEC = 10000;

		while (!allOutputEncoded) {
			Logger log = LoggerFactory.getLogger(getClass());
			log.debug("loop");

			// Feed more data to the encoder.
			if (!allInputFed) {
				int inputBufIndex = encoder.dequeueInputBuffer(TIMEOUT_USEC);
				log.debug("inputBufIndex=" + inputBufIndex);
				if (inputBufIndex >= 0) {
					// Obtain frame from the source
					Result<DecodedSample, SampleErr> spSample = inputSource.getNextSample();
					if (spSample.hasErr()) {
						switch (spSample.getErr()) {
							case EndOfStream:
								encoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								log.debug("sent input EOS (with zero-length frame)");
								allInputFed = true;
								break;
							case Interrupted:
								log.debug("got interrupt signal, ignoring and leaving queue");
								return;
							default:
								throw new InternalError("" + spSample.getErr());
						}

					} else {
						// Read as microseconds, the unit queueInputBuffer takes.
						long presentationTimeUs = spSample.get().getPresentationTime().getAs(Scalar.UnitTime.MICROSECONDS).longValue();
						ByteBuffer sampleBuffer = spSample.get().getBuffer();

						ByteBuffer inputBuf = encoderInputBuffers[inputBufIndex];
						// getBuffer has already set the position to the offset and the limit to
						// offset+size, so this equals BufferInfo.size. For example, offset 0 and
						// size 1382400 give 1382400.
						inputLength = sampleBuffer.limit() - sampleBuffer.position();

						int capacity = inputBuf.capacity();
						// Checked before copying, since put into a smaller buffer would overflow.
						if (capacity < inputLength) {
							throw new RuntimeException("the given decoded sample size is larger than the current buffer. This should usually not happen, however when the framesize changes this may be possible.");
						}

						// Putting it into the encoder
						inputBuf.position(0);
						// put advances sampleBuffer to its limit. The data starts at index 0,
						// matching the offset of 0 passed to queueInputBuffer.
						inputBuf.put(sampleBuffer);
						encoder.queueInputBuffer(inputBufIndex, 0, inputLength, presentationTimeUs, 0 /*flags*/);
						log.debug("submitted frame " + inputChunk + " to enc");
					}
					// Counts the EOS submission too, since it runs after both branches.
					inputChunk++;

				} else {
					// either all in use, or we timed out during initial setup
					log.debug("input buffer not available");
				}
			}

			// Extracting output from the encoder, giving it to the sink
			if (!allOutputEncoded) {
				// Runs in the same iteration as feeding, so input and output alternate; each
				// dequeue waits up to 10000 µs, i.e. 10 ms.
				int outputBufIndex = encoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
				if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
					log.debug("no output from encoder available");
					// continue skips the rest of the iteration and goes back to feeding input.
					continue;
				}
				if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					encoderOutputBuffers = encoder.getOutputBuffers();
					log.debug("encoder output buffers changed");
					continue;
				}
				if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					MediaFormat newFormat = encoder.getOutputFormat();
					// Stored so getCurrentOutputFormat can return it once encoding has produced
					// this event.
					mLastOutputFormat = newFormat;
					log.debug("encoder output format changed: " + newFormat);
					continue;
				}

				if (outputBufIndex < 0) {
					throw new InternalError("unexpected result from encoder.dequeueOutputBuffer: " + outputBufIndex);
				}

				// Indexes the current array, which has been refreshed after any buffers-changed
				// event.
				ByteBuffer encodedData = encoderOutputBuffers[outputBufIndex];
				if (encodedData == null) {
					throw new InternalError("encoderOutputBuffer " + outputBufIndex +
							" was null");
				}
				int size = info.size;

				// The same encodedSample and BufferInfo are reused, and the buffer is released
				// right after apply, so a sink must copy any bytes it keeps. The sink's Continue
				// or Cancel result is ignored.
				encodedSample.setInfo(info);
				encodedSample.setBuffer(encodedData);
				sink.apply(encodedSample);
				encoder.releaseOutputBuffer(outputBufIndex, false);
				// EOS is tested after delivery, so a final buffer is always handed to the sink,
				// even an empty one with size 0.
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
					allInputFed = true;
					allOutputEncoded = true;
				}
			}
		}
		// Reached only through output EOS; the Interrupted return skips it.
		encoder.stop();
		encoder.release();
	}

	/**
	 * Pull-based input: each call returns the next raw frame, EndOfStream to finish, or
	 * Interrupted to abandon encoding.
	 */
	public static interface DecodedSampleSource {
		Result<DecodedSample, SampleErr> getNextSample();
	}
}
