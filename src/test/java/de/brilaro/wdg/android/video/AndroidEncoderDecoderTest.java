/*
 * Drives the Android decoder and encoder wrappers over Robolectric's shadow MediaExtractor and
 * MediaCodec, using codecs that copy input to output. A shadow that overrides native_release
 * counts codec releases. One test decodes a 3000-byte track, re-encodes the regular samples and
 * checks the output bytes equal the input, with one release after decoding and two after encoding.
 * The other checks that cancelling a decode also releases the codec.
 */
package de.brilaro.wdg.android.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import std.Result;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The platform codecs are replaced by ones that pass the bytes through, so the round trip shows
 * that every frame goes from the extractor through decoder and encoder in order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = AndroidEncoderDecoderTest.ReleaseCountingCodec.class)
public class AndroidEncoderDecoderTest {
    private static final int WIDTH = 128;
    private static final int HEIGHT = 96;
    /**
     * A flexible YUV 420 color format, declared on both the encoder's capabilities and the track
     * so the two agree.
     */
    private static final int COLOR = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The shadow registries and the static release counter outlive a single test, so they are
     * cleared to keep tests independent.
     */
    @After
    public void reset() {
        ShadowMediaCodec.clearCodecs();
        ShadowMediaCodecList.reset();
        ShadowMediaExtractor.reset();
        ReleaseCountingCodec.released = 0;
    }

    @Test
    public void decodesAndEncodesEveryFrame() throws Exception {
        // Input and output buffers of 64 KiB; the lambda copies each input buffer to the output
        // unchanged, so the encoded bytes can be compared with the source.
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder("video/avc", passThrough);
        ShadowMediaCodec.addEncoder("test.avc.encoder", passThrough);
        MediaFormat caps = MediaFormat.createVideoFormat("video/avc", WIDTH, HEIGHT);
        // Lists test.avc.encoder in the codec list as an encoder for the 128 by 96 AVC format,
        // with COLOR as its only color format.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(caps)
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{COLOR})
                        .build())
                .build());

        File video = tmp.newFile("clip.mp4");
        MediaFormat track = MediaFormat.createVideoFormat("video/avc", WIDTH, HEIGHT);
        track.setInteger(MediaFormat.KEY_COLOR_FORMAT, COLOR);
        byte[] frames = new byte[3000];
        // Byte i holds i mod 256, so any reordering or loss shows up in the final comparison.
        for (int i = 0; i < frames.length; i++) {
            frames[i] = (byte) i;
        }
        // The extractor serves these bytes as the track for the file's path, so the file itself
        // stays empty.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getAbsolutePath()), track, frames);

        AndroidSampleSourceExtractor source = new AndroidSampleSourceExtractor(video);
        source.selectTrack(0);
        AndroidDecoder decoder = AndroidDecoder.fromExtractor(source);
        List<DecodedSample> decoded = new ArrayList<>();
        List<DecodedSample.SampleType> types = new ArrayList<>();
        decoder.decode(source, sample -> {
            types.add(sample.getType());
            if (sample.getType() == DecodedSample.SampleType.Regular) {
                // Only regular samples are kept; the last type seen must be EndOfStream.
                decoded.add(UtilVideo.copy(sample));
            }
            return Decoder.FrameConsumerResult.Continue;
        });
        assertTrue(decoded.size() > 0);
        assertEquals(DecodedSample.SampleType.EndOfStream, types.get(types.size() - 1));
        // the finished decoder has released its codec
        assertEquals(1, ReleaseCountingCodec.released);

        AndroidEncoder encoder = AndroidEncoder.createEncoder(Codec.AVC, decoder, 1000000, 30, 1);
        Iterator<DecodedSample> it = decoded.iterator();
        // Sized to the track, since the pass-through codecs produce exactly as many bytes as went
        // in.
        ByteBuffer all = ByteBuffer.allocate(frames.length);
        encoder.encode(() -> {
            if (!it.hasNext()) {
                // An EndOfStream error tells the encoder the samples are exhausted.
                return Result.err(SampleSource.SampleErr.EndOfStream);
            }
            return Result.ok(it.next());
        }, encoded -> {
            all.put(encoded.getBuffer());
            return Decoder.FrameConsumerResult.Continue;
        });
        // Only the written part of the buffer, up to its position, is compared with the source
        // frames.
        assertArrayEquals(frames, Arrays.copyOf(all.array(), all.position()));
        // the finished encoder has released its codec
        assertEquals(2, ReleaseCountingCodec.released);
    }

    @Test
    public void aCancelledDecodeReleasesItsCodec() throws Exception {
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        File video = tmp.newFile("clip.mp4");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getAbsolutePath()), MediaFormat.createVideoFormat("video/avc", WIDTH, HEIGHT), new byte[3000]);
        AndroidSampleSourceExtractor source = new AndroidSampleSourceExtractor(video);
        source.selectTrack(0);

        // Returning Cancel on the first sample stops decoding, and the codec must still be
        // released exactly once.
        AndroidDecoder.fromExtractor(source).decode(source, sample -> Decoder.FrameConsumerResult.Cancel);
        assertEquals(1, ReleaseCountingCodec.released);
    }

    @Implements(MediaCodec.class)
    public static class ReleaseCountingCodec extends ShadowMediaCodec {
        static int released;

        /**
         * Replaces the native release with a counter, so the test can see how often a codec was
         * released.
         */
        @Implementation
        protected void native_release() {
            released++;
        }
    }
}
