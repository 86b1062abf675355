/*
 * Converts between byte streams and UTF-8 text, and joins or splits strings on a single character.
 * split and join undo each other: join(split(s, c), c) gives s back, because split keeps every
 * empty part.
 */
package std;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * String helpers.
 */
public final class Strings {

    private Strings() {
    }

    /**
     * Reads the whole stream as UTF-8.
     */
    public static String readUTF(InputStream in) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int r;
        // Reads until read() returns -1; the stream is not closed here.
        while ((r = in.read(buf)) != -1) {
            bout.write(buf, 0, r);
        }
        // Decodes once over all collected bytes, so a multi-byte character that spans two reads is
        // still decoded correctly.
        return new String(bout.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Writes the string as UTF-8.
     */
    public static void writeUTF(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
        // Flushes so that a buffering stream passes the bytes on; the stream stays open.
        out.flush();
    }

    public static String join(String[] parts, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /**
     * Splits at each separator; empty parts are kept.
     */
    public static String[] split(String s, char separator) {
        List<String> res = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == separator) {
                res.add(s.substring(start, i));
                start = i + 1;
            }
        }
        // The part after the last separator is always added, so "a,,b" gives three parts, "a,"
        // gives "a" and "", and "" gives one empty part.
        res.add(s.substring(start));
        return res.toArray(new String[0]);
    }
}
