package std;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Read access to a sequence of bytes.
 */
public interface ByteArray {
    long size();

    byte get(long idx) throws IndexOutOfBoundsException;

    void write(DataOutput writer) throws IOException;
}
