/*
 * Checks that MP4Parser reads track metadata from a minimal ISO base media file built in memory.
 * box wraps payloads in size-and-type headers, data turns a lambda into raw bytes, and track nests
 * the tkhd, mdia, hdlr, minf, stbl, stsd and stsz boxes that hold a track's fields. The test puts
 * an mdat box before moov, so the parser has to skip top-level boxes it does not need before it
 * reaches the tracks.
 */
package de.brilaro.wdg.android.video;

import com.brilaro.wdg.Scalar;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MP4ParserTest {
    /**
     * Builds one box: a 4-byte big-endian size that counts the 8-byte header plus all children,
     * then the 4-character type, then the children in order. For example, an mdat with a 300-byte
     * body gets size 308.
     */
    private static byte[] box(String type, byte[]... children) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] c : children) {
            body.write(c);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(8 + body.size());
        d.write(type.getBytes(StandardCharsets.ISO_8859_1));
        body.writeTo(d);
        return out.toByteArray();
    }

    private interface Body {
        void write(DataOutputStream d) throws IOException;
    }

    private static byte[] data(Body body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        body.write(new DataOutputStream(out));
        return out.toByteArray();
    }

    /**
     * Produces a single trak box. Width and height only matter for video, and every sample is
     * given size 100 in stsz.
     */
    private static byte[] track(int id, String handler, String codec, int width, int height, int timescale, int duration,
                                int samples) throws IOException {
        byte[] tkhd = box("tkhd", data(d -> {
            d.writeInt(0); // version 0, flags
            d.writeInt(0);
            d.writeInt(0);
            d.writeInt(id);
            d.writeInt(0);
            d.writeInt(duration);
            // Skips 8 reserved bytes, 8 bytes of layer, group and volume fields, and the 36-byte
            // matrix, so that width and height fall at their version-0 offsets.
            d.write(new byte[8 + 8 + 36]);
            // Width and height are 16.16 fixed point, so 320 is written as 320 << 16.
            d.writeInt(width << 16);
            d.writeInt(height << 16);
        }));
        byte[] mdhd = box("mdhd", data(d -> {
            d.writeInt(0);
            d.writeInt(0);
            d.writeInt(0);
            d.writeInt(timescale);
            d.writeInt(duration);
            d.writeInt(0);
        }));
        byte[] hdlr = box("hdlr", data(d -> {
            d.writeInt(0);
            d.writeInt(0);
            d.write(handler.getBytes(StandardCharsets.ISO_8859_1));
            // Writes 12 reserved bytes plus one zero byte that ends an empty name.
            d.write(new byte[12 + 1]);
        }));
        byte[] stsd = box("stsd", data(d -> {
            d.writeInt(0);
            d.writeInt(1);
            // Sample entry size 16: this size word, the 4-character codec, then 8 bytes of
            // reserved and data-reference fields.
            d.writeInt(16);
            d.write(codec.getBytes(StandardCharsets.ISO_8859_1));
            d.write(new byte[8]);
        }));
        byte[] stsz = box("stsz", data(d -> {
            d.writeInt(0);
            // A default sample size of zero means that a size for each sample follows the count.
            d.writeInt(0);
            d.writeInt(samples);
            for (int i = 0; i < samples; i++) {
                d.writeInt(100);
            }
        }));
        return box("trak", tkhd, box("mdia", mdhd, hdlr, box("minf", box("stbl", stsd, stsz))));
    }

    @Test
    public void readsTheTracksOfAnMp4File() throws Exception {
        byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.ISO_8859_1), new byte[4]);
        byte[] mdat = box("mdat", new byte[300]);
        // Video comes first, so the parser is expected to return the tracks in their order in
        // moov.
        byte[] moov = box("moov", track(1, "vide", "avc1", 320, 240, 600, 1200, 3), track(2, "soun", "mp4a", 0, 0, 44100, 88200, 2));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(ftyp);
        file.write(mdat);
        file.write(moov);

        List<MP4Parser.Track> tracks = new MP4Parser(new ByteArrayInputStream(file.toByteArray())).getTracks();

        assertEquals(2, tracks.size());
        MP4Parser.Track video = tracks.get(0);
        assertTrue(video.isVideo());
        assertEquals(1, video.getTrackId());
        assertEquals("avc1", video.getCodec());
        assertEquals(320, video.getWidth());
        assertEquals(240, video.getHeight());
        assertEquals(3, video.getSampleCount());
        // 1200 / 600 gives 2.0 seconds for video, and 88200 / 44100 gives 2.0 for audio below.
        assertEquals(2.0, video.getDuration().getAs(Scalar.UnitTime.SECONDS).doubleValue(), 1e-9);
        MP4Parser.Track audio = tracks.get(1);
        assertTrue(audio.isAudio());
        assertFalse(audio.isVideo());
        assertEquals("mp4a", audio.getCodec());
        assertEquals(2.0, audio.getDuration().getAs(Scalar.UnitTime.SECONDS).doubleValue(), 1e-9);
    }
}
