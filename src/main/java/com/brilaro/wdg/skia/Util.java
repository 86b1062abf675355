/*
 * Copies streams. Every overload ends in the four-argument transfer, which reads chunks until end
 * of stream, writes each one and returns the total byte count. Only the File overload opens and
 * closes its stream.
 */
package com.brilaro.wdg.skia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {
    private static final int DEFAULT_BUFFER_SIZE = 0x8000;

    /**
     * Returns the internal buffer without copying; only its first size() bytes are valid.
     */
    static class OpenByteArrayOutputStream extends ByteArrayOutputStream {
        public byte[] getBackingBuffer() {
            return buf;
        }

    }


    public static long transfer(InputStream in, OutputStream out) throws IOException {
        return transfer(in, out, new byte[DEFAULT_BUFFER_SIZE]);
    }

    public static long transfer(InputStream in, File file) throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        FileOutputStream fout = new FileOutputStream(file);
        try {
            return transfer(in, fout, buffer);
        } finally {
            fout.close();
        }
    }

    public static long transfer(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        return transfer(in, out, buffer, 0);
    }

    public static long transfer(InputStream in, OutputStream out, byte[] buffer, long startTime) throws IOException {
        int read;
        long len = 0;
        // A read returning 0 bytes just loops again; only -1 ends the copy.
        while (-1 != (read = in.read(buffer))) {

            out.write(buffer, 0, read);
            len += read;

        }
        return len;
    }
}
