/*
 * Adapts a FileChannel to SeekableInput: seeks move the channel position, reads and size queries
 * go to the channel, and each IOException is logged as a warning and returned as -1.
 */
package com.brilaro.wdg.ffmpeg.impl.inputs;

import com.brilaro.wdg.ffmpeg.SeekableInput;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.slf4j.LoggerFactory;

public class FileChannelInput implements SeekableInput {

  private final FileChannel mChannel;

  public FileChannelInput(FileChannel pChannel) {
    mChannel = pChannel;
  }


  @SuppressWarnings({"unused", "UnusedReturnValue"})
  @Override
  public long seek(long pOffset, int pWhence) {
    try {
      switch (pWhence) {
        case 0: // relative to the start
          mChannel.position(pOffset);
          break;
        case -1: // relative to the end
          mChannel.position(mChannel.size() + pOffset);
          break;
        case 1: // relative to the current position
          mChannel.position(mChannel.position() + pOffset);
          break;
        // An unknown whence throws an unchecked exception, which the IOException handler does not
        // catch.
        default:
          throw new RuntimeException("Unknown whence");
      }
      // Reports the channel's resulting position; for example, size 1000 with offset -200 and
      // whence -1 gives 800.
      return mChannel.position();
    } catch (IOException ioexcept) {
      LoggerFactory.getLogger(getClass()).warn("failed to seek", ioexcept);
      return -1;
    }
  }

  @Override
  public long filesize() {
    try {
      return mChannel.size();
    } catch (IOException ioexcept) {
      LoggerFactory.getLogger(getClass()).warn("failed to get length", ioexcept);
      return -1;
    }
  }

  @Override
  public int read(ByteBuffer pByteBuffer) {
    try {
      // The channel returns -1 at end of stream, the same value returned on a logged failure.
      return mChannel.read(pByteBuffer);
    } catch (IOException ioexcept) {
      LoggerFactory.getLogger(getClass()).warn("failed to read", ioexcept);
      return -1;
    }
  }


}
