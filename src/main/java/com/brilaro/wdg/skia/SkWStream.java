package com.brilaro.wdg.skia;

import com.brilaro.wdg.internal.Native;

import java.io.File;
import java.io.OutputStream;

/**
 * Native write stream, backed either by an OutputStream through a transfer buffer or by a file
 * path.
 */
class SkWStream
{
   static
   {
      Native.ensure();
   }

   private long mSkwStream;

   private boolean mDestroyed;

   private final byte[] mTmp;

   private final OutputStream mOut;

   public SkWStream(OutputStream out)
   {
      // transfer buffer handed to the native stream
      mTmp = new byte[16384];
      // The buffer is kept in a field, so it lives as long as this object.
      mSkwStream = nativeCreate(out, mTmp);
      mOut = out;
   }

   /**
    * File-backed streams have no delegate and no buffer, so getDelegate returns null for them.
    */
   private SkWStream(final long skwStream)
   {
      mTmp = null;
      mOut = null;
      mSkwStream = skwStream;
   }

   /**
    * Opens a native write stream on the given file.
    *
    * @param file
    * @return the created skwriteStream
    */
   static SkWStream openFile(File file)
   {
      return new SkWStream(nativeOpenFile(file.getAbsolutePath()));
   }

   /**
    * Returns the native skwriteStream pointer
    *
    * @return skwriteSteam handle
    */
   long getSkWStream()
   {
      checkState();
      return mSkwStream;
   }

   private void checkState()
   {
      if (mDestroyed)
      {
         throw new IllegalStateException("already destroyed");
      }
   }

   /**
    * Check if this skstream is destroyed
    *
    * @return true if destroyed
    */
   public boolean isDestroyed()
   {
      return mDestroyed;
   }

   @Override
   protected void finalize() throws Throwable
   {
      try
      {
         destroy();
      }
      finally
      {
         super.finalize();
      }
   }

   /**
    * Flushes and destroys the native stream; further use is not possible anymore
    */
   public synchronized void destroy()
   {
      if (mDestroyed)
      {
         return;
      }

      mDestroyed = true;
      nativeFlush(mSkwStream);
      nativeDestroy(mSkwStream);
   }

   /**
    * Returns the delegate Stream; may be null.
    *
    * @return maybe null
    */
   public OutputStream getDelegate()
   {
      return mOut;
   }

   private static native long nativeCreate(OutputStream outputStream, byte[] buffer);

   private static native long nativeOpenFile(String fileName);

   private static native void nativeDestroy(long skwriteStream);

   private static native void nativeFlush(long skwriteStream);

}
