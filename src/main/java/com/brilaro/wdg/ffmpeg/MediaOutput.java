package com.brilaro.wdg.ffmpeg;

/**
 * A media file being written.
 */
public interface MediaOutput {
    enum ContainerFormat {
        MP4
    }

    void close() throws Exception;
}
