package com.brilaro.wdg.ffmpeg.impl.inputs;

import com.brilaro.wdg.ffmpeg.InputAbstraction;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.slf4j.LoggerFactory;

/**
 * Reads a plain stream through an intermediate array of the given size.
 */
public class StreamInput implements InputAbstraction {
    protected final InputStream myInput;
    private final byte[] myBuffer;

    public StreamInput(InputStream pInput, int pBufferSize) {
        myInput = pInput;
        myBuffer = new byte[pBufferSize];
    }

    public StreamInput(InputStream pInput) {
        this(pInput, 2048);
    }

    /**
     * End of stream is reported as 0, an I/O error as -1.
     */
    @Override
    public int read(ByteBuffer pByteBuffer) {
        int max = Math.min(pByteBuffer.remaining(), myBuffer.length);
        try {
            int read = myInput.read(myBuffer, 0, max);
            if (read < 0) {
                return 0;
            }
            pByteBuffer.put(myBuffer, 0, read);
            return read;
        } catch (IOException e) {
            LoggerFactory.getLogger(getClass()).warn("failed to read", e);
            return -1;
        }
    }
}
