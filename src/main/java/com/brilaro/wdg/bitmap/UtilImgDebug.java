/*
 * Walks a JPEG byte stream marker by marker and logs what it finds. scanJFIF checks the start
 * marker, then for each segment logs the marker, reads its length and skips the payload, logging
 * frame dimensions on the way. At a start-of-scan it hands off to skipSOS, which reads through the
 * scan data to the next marker and returns it. The walk ends at end-of-image, or with an
 * EOFException if the stream runs out first.
 */
package com.brilaro.wdg.bitmap;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UtilImgDebug {
    private static final char JFIF_SOF0 = 0xFFC0;
    private static final char JFIF_DHT = 0xFFC4;
    private static final char JFIF_JPG = 0xFFC8;
    private static final char JFIF_SOF15 = 0xFFCF;
    private static final char JFIF_SOS = 0xFFDA;
    private static final char JFIF_EOI = 0xFFD9;
    private static final Logger sLogger = LoggerFactory.getLogger(UtilImgDebug.class);

    private UtilImgDebug() {
        // Throwing here keeps the class uninstantiable even through reflection.
        throw new InternalError();
    }

    static void scanJFIF(DataInputStream in) throws IOException {
        // readChar combines two bytes big-endian, matching how JPEG stores markers and lengths.
        char magic = in.readChar(); // first two bytes are always magic
        if (magic != 0xFFD8) {
            sLogger.info("jpg: not a jpeg: {}", Integer.toHexString(magic));
            return;
        }
        sLogger.info("jpg: magic indicated jpg");


        char marker = in.readChar();
        while (true) {
            sLogger.info("jpg: marker {}", Integer.toHexString(marker));
            switch (marker) {


                case JFIF_EOI:
                    sLogger.info("jpg: EOI");
                    return;
                case JFIF_SOS:
                    marker = skipSOS(in);
                    continue;
                default:
                    // Example: a stored length of 17 leaves 15 payload bytes; for a frame header 5
                    // of them are read below, so 10 are skipped.
                    char len = (char) (in.readChar() - 2); // length indicator includes itself
                    // Markers C0 to CF other than C4 and C8 are treated as frame headers, which
                    // begin with one precision byte, then height, then width.
                    if (marker >= JFIF_SOF0 && marker <= JFIF_SOF15 && marker != JFIF_DHT && marker != JFIF_JPG) {
                        in.readByte(); // precision
                        char h = in.readChar();
                        char w = in.readChar();
                        sLogger.info("jpg: dimensions: {}x{}", (int) w, (int) h);
                        len -= 5; // precision, height and width are already read
                    }
                    sLogger.info("jpg:    skipping {} bytes", (int) len);
                    in.skipBytes(len);
                    marker = in.readChar();
            }
        }
    }

    private static char skipSOS(DataInputStream in) throws IOException {
        while (true) {
            int c = in.read();
            if (c < 0) {
                throw new EOFException();
            }
            if (c == 0xFF) {
                int d = in.read();
                // c is 0xFF here, so the OR is negative only when d hit end of stream.
                if ((c | d) < 0) {
                    throw new EOFException();
                }
                char marker = ((char) ((c <<  8) +  (d <<  0)));
                // Stuffed zeros and restart markers belong to the scan data, so scanning goes on;
                // any other marker ends the scan and is returned for scanJFIF to process.
                switch (marker) {
                    case '\uff00': // stuffed zero byte inside the scan data
                    case '\uffd0':
                    case '\uffd1':
                    case '\uffd2':
                    case '\uffd3':
                    case '\uffd4':
                    case '\uffd5':
                    case '\uffd6':
                    case '\uffd7':
                        sLogger.info("jpg: restart marker {}", Integer.toHexString(marker));
                        break;
                    default:
                        if (c == 0xFF) {
                            return marker;
                        }
                }
            }
        }
    }
}
