/*
 * Reads and writes the .wdyr format: a 16-byte header of four big endian ints, then the pixels as
 * ints in one deflate stream. readHeader is shared by both decode methods; the bitmap decode goes
 * on to inflate width × height ints and write them into a new bitmap, while the info decode stops
 * after the header. encode writes the header uncompressed, flushes it, then deflates the pixels
 * onto the same stream.
 */
package com.brilaro.wdg.codec;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.EncodingException;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.UtilBitmap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.slf4j.LoggerFactory;

/**
 * The library's own lossless image format (.wdyr): the magic "WDYR", a version, width and height
 * as big endian ints, then the premultiplied ARGB pixels row by row, deflate compressed. The
 * quality picks the compression level.
 */
public class CodecWDYR implements ImageCodec {
    /**
     * The four characters packed into one int, so a single readInt checks them.
     */
    private static final int MAGIC = ('W' << 24) | ('D' << 16) | ('Y' << 8) | 'R';
    private static final int VERSION = 1;

    /**
     * @return the size, or null if the stream does not start with a WDYR header or its pixel count
     * does not fit an int
     */
    private static Dimension readHeader(DataInputStream in) throws IOException {
        // The version is read only when the magic matched; on a mismatch the bytes already read
        // stay consumed.
        if (in.readInt() != MAGIC || in.readInt() != VERSION) {
            return null;
        }
        int w = in.readInt();
        int h = in.readInt();
        // The product is taken as long so huge sizes don't wrap: 50000 × 50000 is 2.5 billion,
        // over Integer.MAX_VALUE, and gives null, as do zero or negative sides.
        return w > 0 && h > 0 && (long) w * h <= Integer.MAX_VALUE ? new Dimension(w, h) : null;
    }

    @Override
    public IBitmap decode(IGraphics graphics, InputStream sourceStream) {
        try {
            DataInputStream in = new DataInputStream(sourceStream);
            Dimension d = readHeader(in);
            if (d == null) {
                return null;
            }
            int[] px = new int[d.getWidth() * d.getHeight()];
            Inflater inflater = new Inflater();
            try {
                // DataInputStream does not buffer, so sourceStream stands right after the header
                // here and the inflater starts at the first compressed byte.
                DataInputStream pixels = new DataInputStream(new InflaterInputStream(sourceStream, inflater));
                for (int i = 0; i < px.length; i++) {
                    // Data ending early throws EOFException, caught below, so the decode yields
                    // null.
                    px[i] = pixels.readInt();
                }
            } finally {
                // The inflater was created here and handed to the stream, so it is ended here to
                // free its native memory.
                inflater.end();
            }
            IBitmap bmp = graphics.createBitmap(d.getWidth(), d.getHeight());
            bmp.lockBitmap();
            try {
                UtilBitmap.writePremultiplied(bmp, px);
            } finally {
                bmp.unlockBitmap();
            }
            return bmp;
        } catch (IOException e) {
            // Only read failures are logged; a header mismatch returns null quietly.
            LoggerFactory.getLogger(getClass()).warn("failed to decode wdyr", e);
            return null;
        }
    }

    @Override
    public ImageInfo decode(InputStream sourceStream) {
        try {
            Dimension d = readHeader(new DataInputStream(sourceStream));
            return d == null ? null : new ImageInfo(d);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void encode(IBitmap bitmap, OutputStream destinationStream, int quality) throws EncodingException {
        try {
            DataOutputStream out = new DataOutputStream(destinationStream);
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeInt(bitmap.getWidth());
            out.writeInt(bitmap.getHeight());
            // The header is flushed before the deflater writes to the same stream, so it comes
            // first and uncompressed.
            out.flush();
            int[] px = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.lockBitmap();
            try {
                UtilBitmap.readPremultiplied(bitmap, px);
            } finally {
                bitmap.unlockBitmap();
            }
            // Maps quality to a deflate level from 1 to 9: 100 gives 9, 50 gives 4, and 5 gives 0,
            // which is raised to 1.
            int level = Math.max(1, Math.min(9, quality / 11));
            Deflater deflater = new Deflater(level);
            try {
                DeflaterOutputStream deflate = new DeflaterOutputStream(destinationStream, deflater);
                DataOutputStream pixels = new DataOutputStream(deflate);
                for (int p : px) {
                    pixels.writeInt(p);
                }
                pixels.flush();
                // finish writes the end of the deflate data without closing destinationStream,
                // which stays open for the caller.
                deflate.finish();
            } finally {
                deflater.end();
            }
        } catch (IOException e) {
            throw new EncodingException("failed to encode wdyr", e);
        }
    }
}
