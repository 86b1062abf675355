/*
 * Wraps a native bitmap handle as an IBitmap. createBitmap checks the size and format, registers
 * the byte count with MemoryManager, and then sets the native info and allocates pixels. One
 * reentrant lock guards most state, and lockData keeps it held until the matching unlockData, so
 * pixel access stays on one thread between those calls. destroy releases the memory accounting and
 * the native handle once, unless setDestroyable(false) has suppressed it; finalize clears that
 * suppression before destroying. The default pixel format is chosen at class load by probing which
 * format can be JPEG-encoded.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.DestroyableInterceptor;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.MemoryManager;
import com.brilaro.wdg.PixelFormat;
import com.brilaro.wdg.SurrogatePointer;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.internal.Native;

import de.brilaro.core.log.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.LoggerFactory;

public class ImageBitmap implements IBitmap, DestroyableInterceptor
{
   private long mSkBitmap;

   private int mDensity = 0;

   private ReentrantLock mThreadLock = new ReentrantLock();

   private boolean mIgnoreDestroy;

   private int mLockCount;

   private ByteBuffer mPixelData;

   private volatile boolean mDestroyed;

   private PixelFormat mPixelFormat;

   private static final PixelFormat sDefaultPixelformat;

   private Dimension mDimension;

   /**
    * Tries RGBA first, then BGRA. A format is accepted only if a 1x1 bitmap in it can be
    * JPEG-encoded at quality 90, and the first success becomes the default. If both fail, class
    * initialization fails, so no ImageBitmap can be created.
    */
   static
   {
      Native.ensure();

      PixelFormat found = null;
      for (PixelFormat pf : new PixelFormat[]{PixelFormat.PM_RGBA_8888, PixelFormat.PM_BGRA_8888})
      {
         try
         {
            ImageBitmap tmp = ImageBitmap.createBitmap(1, 1, pf);
            ImageEncoder.encodeStream(tmp, new ByteArrayOutputStream(), ImageFormat.JPEG, 90);
            found = pf;
            break;
         }
         catch (Throwable t)
         {
            // ignore, search the next
         }
      }

      if (found == null)
      {
         throw new RuntimeException("no compatible pixelformat");
      }

      sDefaultPixelformat = found;
   }

   ImageBitmap()
   {
      mSkBitmap = nativeCreate();
      // A zero handle means native creation failed.
      if (mSkBitmap == 0)
      {
         throw new OutOfMemoryError("Failed to alloc instance");
      }
   }

   /**
    * Creates a bitmap according to {@link #getDefaultPixelFormat()}.
    */
   public static ImageBitmap createBitmap(int width, int height)
   {
      return createBitmap(width, height, getDefaultPixelFormat());
   }

   public static ImageBitmap createBitmap(int width, int height, PixelFormat pixelFormat)
   {
      if (width <= 0)
      {
         throw new IllegalArgumentException("width must be > 0");
      }

      if (height <= 0)
      {
         throw new IllegalArgumentException("height must be > 0");
      }

      if (pixelFormat == null)
      {
         throw new IllegalArgumentException("format must be != null");
      }

      ImageBitmap tmp = new ImageBitmap();

      // The byte count is registered before any native allocation and freed on each failure path
      // below, so a failed create leaves the accounting unchanged.
      SurrogatePointer surrogatePointer = SurrogatePointer.create(tmp, pixelFormat.getBytes(width, height));
      MemoryManager.malloc(surrogatePointer);

      // Row stride in bytes; for example, 32 bits per pixel at width 10 gives 32*10/8 = 40.
      int rowBytes = pixelFormat.getBitsPerPixel() * width / 8;
      if (!nativeSetInfo(tmp.getSkBitmap(), width, height, rowBytes,
            SkImageInfo.getSKPixelformat(pixelFormat), true))
      {
         MemoryManager.free(surrogatePointer);
         throw new RuntimeException("not able to set info properly");
      }

      if (!nativeAllocPixels(tmp.getSkBitmap()))
      {
         MemoryManager.free(surrogatePointer);
         throw new OutOfMemoryError("not able to allocate pixels for " + width + "x" + height + "@"
               + pixelFormat);
      }

      // Clears the newly allocated pixels to 0, so the content starts defined.
      tmp.eraseColor(0);
      tmp.mDimension = new Dimension(width, height);
      return tmp;
   }

   @Override
   protected void finalize() throws Throwable
   {
      try
      {
         mThreadLock.lock();
         // Clears any setDestroyable(false), so the native bitmap is released when the object is
         // finalized.
         mIgnoreDestroy = false;
         destroy();
      }
      finally
      {
         super.finalize();
         mThreadLock.unlock();
      }
   }

   public static PixelFormat getDefaultPixelFormat()
   {
      return sDefaultPixelformat;
   }

   @Override
   public void destroy()
   {
      try
      {
         mThreadLock.lock();

         if (mIgnoreDestroy)
         {
            return;
         }

         if (mDestroyed)
         {
            return;
         }

         if (SkiaGraphics.getInstance().logDestroy())
         {
            Log.d(getClass(), String.format("Destroying %d", mSkBitmap));
         }

         // The accounting is freed while mSkBitmap is still set, because the surrogate pointer is
         // built from this bitmap.
         if (!nativeIsNull(mSkBitmap))
         {
            MemoryManager.free(SurrogatePointer.createFromBitmap(this));
         }
         
         // Set before the native release. Later destroy calls return early, and accessors throw
         // through checkState.
         mDestroyed = true;

         
         if (mSkBitmap != 0)
         {
            nativeDestroy(mSkBitmap);
            mSkBitmap = 0;
         }
         
        
      }
      finally
      {
         mThreadLock.unlock();
      }
   }

   @Override
   public boolean isDestroyed()
   {
      return mDestroyed;
   }

   @Override
   public int getDensity()
   {
      return mDensity;
   }

   long getSkBitmap()
   {
      checkState();
      return mSkBitmap;
   }

   @Override
   public int getWidth()
   {
      checkState();
      return nativeGetWidth(mSkBitmap);
   }

   @Override
   public int getHeight()
   {
      checkState();
      return nativeGetHeight(mSkBitmap);
   }

   @Override
   public PixelFormat getPixelFormat()
   {
      try
      {
         mThreadLock.lock();

         checkState();

         // A format set through setPixelFormat overrides the one derived from the native color
         // type.
         if (mPixelFormat != null)
         {
            return mPixelFormat;
         }

         return SkImageInfo.getPixelformat(nativeGetColorType(mSkBitmap));
      }
      finally
      {
         mThreadLock.unlock();
      }
   }

   public void setPixelFormat(PixelFormat f)
   {
      try
      {
         mThreadLock.lock();

         this.mPixelFormat = f;
      }
      finally
      {
         mThreadLock.unlock();
      }
   }

   @Override
   public ByteBuffer lockData()
   {
      try
      {
         mThreadLock.lock();
         checkState();

         // Each call pins the pixels and increments mLockCount. Only the first call wraps the
         // native pixel address in a ByteBuffer; nested calls reuse it after clear resets position
         // and limit. The thread lock stays held on return and is released only by unlockData, or
         // by the catch below on failure.
         nativeLockPixels(mSkBitmap);
         mLockCount++;

         if (mLockCount == 1)
         {
            mPixelData = MemoryManager.getByteBufferFromAddress(nativeGetPixels(mSkBitmap), nativeGetSize(mSkBitmap));
         }
         else
         {
            mPixelData.clear();
         }

         return mPixelData;
      }
      catch (Throwable t)
      {
         mThreadLock.unlock();
         throw t;
      }
   }

   @Override
   public synchronized void unlockData()
   {
      // Must run on the thread that called lockData, because each call releases one hold of that
      // lock.
      if (!mThreadLock.isHeldByCurrentThread())
      {
         throw new IllegalMonitorStateException();
      }
      try
      {
         checkState();
         if (mLockCount == 0)
         {
            // An unbalanced call only logs a warning, but the finally block still releases one
            // hold of the lock.
            LoggerFactory.getLogger(getClass()).warn("unbalanced call to unlockData");
         }
         else
         {
            nativeUnlockPixels(mSkBitmap);
            mLockCount--;
            if (mLockCount == 0)
            {
               // The buffer is dropped once the last nested lock is released.
               mPixelData = null;
            }
         }
      }
      finally
      {
         mThreadLock.unlock();
      }
   }

   @Override
   public void setDensity(int density)
   {
      mDensity = density;
   }

   @Override
   public void setDestroyable(boolean value)
   {
      try
      {
         mThreadLock.lock();
         // Passing false makes destroy a no-op until setDestroyable(true) is called or finalize
         // runs.
         mIgnoreDestroy = !value;
      }
      finally
      {
         mThreadLock.unlock();
      }
   }

   @Override
   public int getPixel(int x, int y)
   {
      try
      {
         mThreadLock.lock();
         return UtilBitmap.getPixel(this, x, y);
      }
      finally
      {
         mThreadLock.unlock();
      }
   }

   @Override
   public void eraseColor(int color)
   {
      // checkState runs before the lock is taken.
      checkState();
      try
      {
         mThreadLock.lock();
         nativeEraseColor(mSkBitmap, color);
      }
      finally
      {
         mThreadLock.unlock();
      }

   }

   @Override
   public void checkDestroyed()
   {
      checkState();
   }

   @Override
   public long getAllocationByteCount()
   {
      checkState();
      if (nativeIsNull(mSkBitmap))
      {
         return 0L;
      }

      // Computed from the dimensions and bits per pixel rather than read from the native side; for
      // example, 100x50 at 32 bpp gives 20000 bytes. The long casts keep large products from
      // overflowing int.
      return ((long) getWidth() * (long) getHeight() * (long) getPixelFormat().getBitsPerPixel()) / 8L;
   }

   @Override
   public long getByteCount()
   {
      return getAllocationByteCount();
   }

   private void checkState()
   {
      if (mDestroyed)
      {
         throw new IllegalStateException("already destroyed");
      }
   }

   public boolean convertToPixelFormat(PixelFormat f) throws IllegalArgumentException
   {
      try
      {
         mThreadLock.lock();

         // Compares only against an explicit override. With no override set, conversion proceeds
         // even if the native type already matches.
         if (mPixelFormat == f)
         {
            return true;
         }

         int colType = SkImageInfo.getSKPixelformat(f);
         if (colType == SkImageInfo.kUnknown_SkColorType)
         {
            throw new IllegalArgumentException("Cannot convert to unknown pixel type");
         }

         // Byte difference between the old and new formats. Converting 100x100 from 32 to 8 bpp
         // gives 24*10000/8 = 30000 bytes, freed after success. Going from 8 to 32 gives -30000,
         // which is reserved up front and released if the conversion fails.
         int delta = getPixelFormat().getBitsPerPixel() - f.getBitsPerPixel();
         delta = delta * getWidth() * getHeight();
         delta = delta / 8;

         if (delta < 0)
         {
            MemoryManager.malloc("delta-", -delta);
         }
         
            if (convertToColorType(mSkBitmap, colType))
            {
               // Cleared so that getPixelFormat reports the converted native color type.
               mPixelFormat = null;
               if (delta > 0)
               {
                  MemoryManager.free(SurrogatePointer.create("delta+", delta));
               }
               return true;
            }
          
            
         //free if failed
         if (delta < 0)
         {
            MemoryManager.free(SurrogatePointer.create("delta-", -delta));
         }
      }
      finally
      {
         mThreadLock.unlock();
      }

      return false;
   }

   @Override
   public void lockBitmap()
   {
      // Exposes the internal lock so callers can group several calls under it; each lockBitmap
      // needs a matching unlockBitmap on the same thread.
      mThreadLock.lock();
   }

   @Override
   public void unlockBitmap()
   {
      mThreadLock.unlock();
   }

   @Override
   public SkiaGraphics getGraphics()
   {
      return SkiaGraphics.getInstance();
   }
   
   @Override
   public Dimension getDimension()
   {
      return mDimension;
   }

   /**
    * Each of the native functions below takes the handle returned by nativeCreate.
    */
   private static native long nativeCreate();

   private static native boolean nativeAllocPixels(long skBitmap);

   private static native boolean nativeSetInfo(long skBitmap, int width, int height, int rowBytes, int colorType,
         boolean alphaType);

   private static native long nativeGetSize(long skBitmap);

   private static native long nativeGetPixels(long skBitmap);

   private static native int nativeGetWidth(long skBitmap);

   private static native boolean nativeIsNull(long skBitmap);

   private static native int nativeGetHeight(long skBitmap);

   private static native void nativeLockPixels(long skBitmap);

   private static native void nativeUnlockPixels(long skBitmap);

   private static native void nativeDestroy(long skBitmap);

   private static native void nativeEraseColor(long skBitmap, int color);

   private static native int nativeGetColorType(long skBitmap);
   
   /**
    * Package-visible; takes a color type as produced by SkImageInfo.getSKPixelformat.
    */
   static native boolean convertToColorType(long skBitmap, int colorType);

   static native int nativekGray8();
   
   static native int nativekRGBA();
   
   static native int nativekBGRA();
   
   static native int nativekN32();
   
   static native int nativekUnkown();
   
   
   
   static native int nativekAlpha8();

}
