package com.brilaro.wdg.ffmpeg;

import java.nio.ByteBuffer;

/**
 * A source of media bytes for the demuxer.
 */
public interface InputAbstraction {
    /**
     * Reads into the buffer from its position up to its limit.
     *
     * @return the bytes read, 0 at the end, -1 on an error
     */
    int read(ByteBuffer buffer);
}
