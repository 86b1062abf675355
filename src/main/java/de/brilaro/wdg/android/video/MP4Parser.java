/*
 * Walks the box tree of the stream recursively. Container boxes are descended, and each trak
 * creates a Track that its nested leaf boxes fill. All parsing happens in the constructor, reading
 * forward only, so the stream is consumed once and getTracks just exposes the result in file
 * order.
 */
package de.brilaro.wdg.android.video;

import com.brilaro.wdg.Scalar;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the tracks of an MP4 (ISO base media) file from its boxes: the track header (tkhd), the
 * media header (mdhd), the handler (hdlr), the first sample description (stsd) and the sample
 * sizes (stsz). Sample data (mdat) is skipped.
 */
public class MP4Parser {
    /**
     * Header of a box with a 64-bit size: a 4-byte size, a 4-byte type and an 8-byte large size.
     */
    private static final int MAX_BOX_HEADER = 16;

    private final List<Track> mTracks = new ArrayList<>();

    /**
     * Reads the whole stream; it is not closed.
     */
    public MP4Parser(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // Long.MAX_VALUE as the limit means read until EOF. A null track means leaf boxes at this
        // level are skipped.
        readBoxes(data, Long.MAX_VALUE, null);
    }

    public List<Track> getTracks() {
        return Collections.unmodifiableList(mTracks);
    }

    /**
     * One track of the file.
     */
    public static final class Track {
        /**
         * Set by readBox as the matching boxes appear. A trak without one of these boxes keeps 0
         * or null.
         */
        private int mTrackId;
        private String mHandlerType;
        private String mCodec;
        private int mWidth;
        private int mHeight;
        private long mTimescale;
        private long mDuration;
        private long mSampleCount;

        public int getTrackId() {
            return mTrackId;
        }

        /**
         * @return "vide" for video, "soun" for audio, ...
         */
        public String getHandlerType() {
            return mHandlerType;
        }

        public boolean isVideo() {
            return "vide".equals(mHandlerType);
        }

        public boolean isAudio() {
            return "soun".equals(mHandlerType);
        }

        /**
         * @return the four character code of the sample format, e.g. "avc1" or "mp4a"
         */
        public String getCodec() {
            return mCodec;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public long getSampleCount() {
            return mSampleCount;
        }

        public Scalar<Scalar.UnitTime> getDuration() {
            // Duration in timescale units divided by units per second; for example, 90000 over
            // 30000 gives 3.0 s. A zero timescale yields 0 instead of Infinity or NaN.
            double seconds = mTimescale == 0 ? 0 : (double) mDuration / mTimescale;
            return Scalar.UnitTime.time(seconds, Scalar.UnitTime.SECONDS);
        }
    }

    /**
     * Reads boxes until limit bytes are consumed or the stream ends.
     */
    private void readBoxes(DataInputStream in, long limit, Track track) throws IOException {
        long consumed = 0;
        while (consumed < limit) {
            long size;
            int header = 8;
            try {
                // Read as unsigned 32 bits. EOF here, at a box boundary, ends reading without
                // error.
                size = in.readInt() & 0xFFFFFFFFL;
            } catch (EOFException e) {
                return;
            }
            String type = fourcc(in);
            // Size 1 means a 64-bit size follows the type. Size 0 means the box runs to the end of
            // its parent, or to EOF at top level.
            if (size == 1) {
                size = in.readLong();
                header = MAX_BOX_HEADER;
            } else if (size == 0) {
                size = limit == Long.MAX_VALUE ? Long.MAX_VALUE : limit - consumed;
            }
            // Rejects sizes smaller than the header, which would give a negative body.
            if (size < header) {
                throw new IOException("bad size of box " + type + ": " + size);
            }
            // Keeps the unbounded marker rather than subtracting, so readBox can recognise a box
            // that runs to EOF.
            long body = size == Long.MAX_VALUE ? Long.MAX_VALUE : size - header;
            readBox(in, type, body, track);
            // Counts header plus body. Adding Long.MAX_VALUE for a box that runs to EOF ends the
            // loop.
            consumed += size;
        }
    }

    private void readBox(DataInputStream in, String type, long body, Track track) throws IOException {
        switch (type) {
            // Plain containers pass the current track down, so their children fill it.
            case "moov":
            case "mdia":
            case "minf":
            case "stbl":
                readBoxes(in, body, track);
                return;
            case "trak": {
                // A new Track is added only after all its children are read.
                Track t = new Track();
                readBoxes(in, body, t);
                mTracks.add(t);
                return;
            }
            default:
                break;
        }
        // Leaf boxes outside any trak, and unbounded ones, are skipped without buffering.
        if (track == null || body == Long.MAX_VALUE) {
            skip(in, body);
            return;
        }
        // Every leaf inside a trak, unknown types included, is buffered whole and parsed from the
        // copy. A partial parse therefore never shifts the outer stream.
        byte[] b = new byte[(int) body];
        in.readFully(b);
        DataInputStream box = new DataInputStream(new java.io.ByteArrayInputStream(b));
        switch (type) {
            case "tkhd": {
                // The version is the top byte of the version/flags word. Version 1 has 64-bit
                // creation and modification times, hence 16 bytes skipped instead of 8.
                int version = box.readInt() >>> 24;
                box.skipBytes(version == 1 ? 16 : 8);
                track.mTrackId = box.readInt();
                // Skips a reserved field (4), the duration (8 or 4), reserved (8), layer,
                // alternate group, volume and reserved (8), and the 36-byte matrix.
                box.skipBytes(4 + (version == 1 ? 8 : 4) + 8 + 8 + 36);
                // Width and height are 16.16 fixed point, and the shift drops the fraction; for
                // example, 0x07800000 becomes 1920.
                track.mWidth = box.readInt() >>> 16;
                track.mHeight = box.readInt() >>> 16;
                break;
            }
            case "mdhd": {
                int version = box.readInt() >>> 24;
                box.skipBytes(version == 1 ? 16 : 8);
                // Timescale is units per second. The duration is 64-bit in version 1 and unsigned
                // 32-bit otherwise.
                track.mTimescale = box.readInt() & 0xFFFFFFFFL;
                track.mDuration = version == 1 ? box.readLong() : box.readInt() & 0xFFFFFFFFL;
                break;
            }
            case "hdlr":
                // Skips version/flags and pre_defined to reach the handler type code.
                box.skipBytes(8);
                track.mHandlerType = fourcc(box);
                break;
            case "stsd":
                // After version/flags comes the entry count. Only the first entry's format code is
                // read, past its 4-byte size.
                box.skipBytes(4);
                if (box.readInt() > 0) {
                    box.skipBytes(4);
                    track.mCodec = fourcc(box);
                }
                break;
            case "stsz":
                // Skips version/flags and sample_size; the sample count follows whether sizes are
                // constant or per sample.
                box.skipBytes(8);
                track.mSampleCount = box.readInt() & 0xFFFFFFFFL;
                break;
            default:
                break;
        }
    }

    private static String fourcc(DataInputStream in) throws IOException {
        byte[] b = new byte[4];
        in.readFully(b);
        // ISO-8859-1 maps each byte to one char, so any four bytes give four characters.
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    private static void skip(DataInputStream in, long n) throws IOException {
        while (n > 0) {
            // skip may return 0 before EOF, so a single read decides between progress and the end.
            // EOF ends without error.
            long s = in.skip(Math.min(n, Integer.MAX_VALUE));
            if (s <= 0) {
                if (in.read() < 0) {
                    return;
                }
                s = 1;
            }
            n -= s;
        }
    }
}
