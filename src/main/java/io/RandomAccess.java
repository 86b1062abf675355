package io;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Reading and writing at a movable position, like a RandomAccessFile.
 */
public interface RandomAccess extends DataInput, DataOutput, Closeable {

    enum Origin {
        /**
         * from the start
         */
        SEEK_SET,
        /**
         * from the current position
         */
        SEEK_CUR,
        /**
         * from the end (usually with a negative offset)
         */
        SEEK_END
    }

    void seek(long offset, Origin origin) throws IOException;

    long getPosition() throws IOException;

    void setPosition(long position) throws IOException;

    /**
     * Cuts or extends the data to the length.
     */
    void truncate(long newLength) throws IOException;

    /**
     * Writes buffered data through to the storage.
     */
    void sync() throws IOException;
}
