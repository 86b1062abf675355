/*
 * Makes a markable InputStream seekable. The constructor marks the stream and measures its length
 * once; determineSize then resets myInput. Each seek resets myInput and skips forward to the
 * target. Reads go through StreamInput and advance a tracked position that relative seeks build
 * on.
 */
package com.brilaro.wdg.ffmpeg.impl.inputs;

import com.brilaro.wdg.ffmpeg.SeekableInput;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class SeekableStreamInput extends StreamInput implements SeekableInput {

  private long mySize;
  private long myPosition = 0;

  public SeekableStreamInput(InputStream pInput, int pBufferSize) throws IOException {
    super(pInput, pBufferSize);
    pInput.mark(Integer.MAX_VALUE); // tricky: some wrapped stream may not support mark
    determineSize();
  }

  public SeekableStreamInput(InputStream pInput) throws IOException {
    this(pInput, 2048);
  }

  private long determineSize() throws IOException {
    mySize = 0;
    while (true) {
      // A zero skip does not prove end of stream, so a one-byte read decides whether to keep
      // counting or stop.
      long n = myInput.skip(Long.MAX_VALUE);
      if (n > 0) {
        mySize += n;
      } else if (myInput.read() >= 0) {
        mySize++;
      } else {
        break;
      }
    }
    // Restores the marked start after counting, so the first read begins at byte 0.
    myInput.reset();
    return mySize;
  }

  private long setFilepointer(long pPos) throws IOException {
    myInput.reset();
    // The position becomes what skip actually moved, which can be less than requested, so a target
    // past the end yields a smaller position instead of an error.
    myPosition = myInput.skip(pPos);
    return myPosition;
  }

  @SuppressWarnings("unused")
  long getSize() {
    return mySize;
  }

  @Override
  public long seek(long pOffset, int pWhence) {
    switch (pWhence) {
      case 0: // relative to the start
        try {
          return setFilepointer(pOffset);
        } catch (IOException ioexcept) {
          ioexcept.printStackTrace();
          return -1;
        }

      case -1: // relative to the end
        try {
          return setFilepointer(mySize + pOffset);
        } catch (IOException ioexcept) {
          ioexcept.printStackTrace();
          return -1;
        }
      case 1: // relative to the current position

        try {
          return setFilepointer(myPosition + pOffset);
        } catch (IOException ioexcept) {
          ioexcept.printStackTrace();
          return -1;
        }
      default:
        throw new RuntimeException("Unknown whence");
    }
  }

  @Override
  public int read(ByteBuffer pByteBuffer) {
    int iReadCnt = super.read(pByteBuffer);
    // A result of 0 or -1 leaves the position unchanged.
    if (iReadCnt > 0) {
      myPosition += iReadCnt;
    }
    return iReadCnt;
  }

  @Override
  public long filesize() {
    return mySize;
  }
}
