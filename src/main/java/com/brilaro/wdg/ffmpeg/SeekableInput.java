package com.brilaro.wdg.ffmpeg;

/**
 * An input which can seek, like a file.
 */
public interface SeekableInput extends InputAbstraction {
    /**
     * @param whence 0 from the start, 1 from the current position, -1 from the end
     * @return the new absolute position, -1 on an error
     */
    long seek(long offset, int whence);

    /**
     * @return the size in bytes, -1 if unknown
     */
    long filesize();
}
