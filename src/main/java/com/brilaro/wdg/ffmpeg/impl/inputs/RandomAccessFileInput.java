package com.brilaro.wdg.ffmpeg.impl.inputs;

import com.brilaro.wdg.ffmpeg.SeekableInput;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import org.slf4j.LoggerFactory;

/**
 * Reads pass through an intermediate byte array, so a single read copies at most that array's
 * length. The file stays open until {@link #close()}.
 */
public class RandomAccessFileInput implements SeekableInput, Closeable {
  RandomAccessFile myFile;
  byte[] myBuffer;

  public RandomAccessFileInput(File pFile, int pBufferSize) throws FileNotFoundException {
    myFile = new RandomAccessFile(pFile, "r");
    myBuffer = new byte[pBufferSize];
  }

  public RandomAccessFileInput(File pFile) throws FileNotFoundException {
    this(pFile, 2048);
  }

  @SuppressWarnings({"UnusedReturnValue", "unused"})
  @Override
  public long seek(long pOffset, int pWhence) {
    try {
      switch (pWhence) {
        case 0: // relative to the start
          myFile.seek(pOffset);
          break;
        case -1: // relative to the end
          myFile.seek(myFile.length() + pOffset);
          break;
        case 1: // relative to the current position
          myFile.seek(myFile.getFilePointer() + pOffset);
          break;
        default:
          throw new RuntimeException("Unknown whence");
      }
      return myFile.getFilePointer();
    } catch (IOException ioexcept) {
      LoggerFactory.getLogger(getClass()).warn("failed to seek", ioexcept);
      return -1;
    }
  }

  @Override
  public int read(ByteBuffer pByteBuffer) {
    // The byte count is bounded by the target's remaining space and by the internal array. For
    // example, 4096 bytes remaining with the default 2048 array reads at most 2048 bytes.
    int iMaxWrite = Math.min(pByteBuffer.remaining(), myBuffer.length);
    try {
      int iRead = myFile.read(myBuffer, 0, iMaxWrite);
      // End of file is reported as 0, so -1 only signals an I/O error.
      if (iRead < 0) {
        return 0;
      }
      // put advances the target buffer's position by iRead.
      pByteBuffer.put(myBuffer, 0, iRead);
      return iRead;
    } catch (IOException ioexcept) {
      LoggerFactory.getLogger(getClass()).warn("failed to read", ioexcept);
      return -1;
    }

  }

  @Override
  public long filesize() {
    try {
      return myFile.length();
    } catch (IOException ioexcept) {
      LoggerFactory.getLogger(getClass()).warn("failed to get length", ioexcept);
      return -1;
    }
  }

  @Override
  public void close() throws IOException {
    myFile.close();
  }
}
