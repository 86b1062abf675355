package com.brilaro.wdg.skia;

import com.brilaro.wdg.DecodingException;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.ImageOrientation;
import com.brilaro.wdg.MemoryManager;
import com.brilaro.wdg.MetaTags;
import com.brilaro.wdg.SurrogatePointer;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.codec.ImageCodec;
import com.brilaro.wdg.codec.ImageCodecFactory;
import com.brilaro.wdg.internal.Native;

import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.lang.RefObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

import std.datasource.DSErr;

/**
 * High level function to decode images from files, streams, etc.
 */
public abstract class ImageDecoder {
    private static final boolean DEBUG                    = false;
    private static       DecodingCompleteCallback sDecodingCompleteNotifier;
    private static final SkImageDecoder           sDefaultDecoder;

    static {
        // The native library must be loaded before any native decode method runs.
        Native.ensure();
        // All static entry points share this one instance, so its out-of-memory lock coordinates
        // every caller in the process.
        sDefaultDecoder = new CombinedImageDecoder();
    }

    public static ImageBitmap decodeFile(File file) throws DecodingException {
        if (file == null) {
            throw new IllegalArgumentException("null path");
        }
        try {
            final FileInputStream fileInputStream = new FileInputStream(file);
            try {
                return decodeStream(fileInputStream);
            } finally {
                fileInputStream.close();
            }
        } catch (Exception e) {
            // Every exception, including a DecodingException from the decoder, is wrapped anew
            // with the file name.
            DecodingException decodingException = new DecodingException("failed to decode " + file, e);
            decodingException.setImageName(file.getName());
            throw decodingException;
        }
    }

    public static ImageBitmap decodeStream(final InputStream inputStream) throws DecodingException {
        return decodeStream(inputStream, null);
    }

    /**
     * @param file    the file to decode
     * @param options the config options or null which means defaults
     * @return the decoded image
     * @throws DecodingException if anything failed
     */
    public static ImageBitmap decodeFile(File file, ImageDecoderOptions options) throws DecodingException {
        if (file == null) {
            throw new IllegalArgumentException("null path");
        }
        try {
            final FileInputStream fileInputStream = new FileInputStream(file);
            try {
                return decodeStream(fileInputStream, options);
            } finally {
                fileInputStream.close();
            }
        } catch (Exception e) {
            // An existing DecodingException is rethrown with the file name added. Other exceptions
            // are wrapped without the name.
            if (e instanceof DecodingException) {
                ((DecodingException) e).setImageName(file.getName());
                throw (DecodingException) e;
            }

            throw new DecodingException("failed to decode " + file, e);
        }
    }

    /**
     * Loads the stream and decodes it into the backend platform specific object.
     *
     * @param stream  the stream to decode, which must not be null
     * @param options maybe null, to use defaults
     * @return the successfully decoded object
     * @throws DecodingException is thrown if the decoding fails
     */
    public static ImageBitmap decodeStream(final InputStream stream, ImageDecoderOptions options) throws DecodingException {
        return sDefaultDecoder.decodeImage(stream, options);
    }

    /**
     * This decoding reads just the info block of the image to read the size, meta tags and other things.
     *
     * @param file the file to decode
     * @return the image info or null
     * @throws DecodingException if anything failed
     */
    public static ImageInfo decodeInfo(File file) throws DecodingException {
        if (file == null) {
            throw new IllegalArgumentException("null path");
        }
        try {
            final FileInputStream fileInputStream = new FileInputStream(file);
            try {
                return decodeInfo(fileInputStream);
            } finally {
                fileInputStream.close();
            }
        } catch (IOException e) {
            // Only IOExceptions get the file name. Other exceptions from decodeInfo pass through
            // unchanged.
            DecodingException decodingException = new DecodingException(e);
            decodingException.setImageName(file.getName());
            throw decodingException;
        }
    }

    public static ImageInfo decodeInfo(final InputStream stream) throws DecodingException {
        return sDefaultDecoder.decodeImageInfo(stream);
    }

    /**
     * Sets the notifier, which is called when a decoding by skia has completed successfully, e.g. for statistics.
     *
     * @param decodingCompleteNotifier nullable
     */
    public static void setDecodingCompleteNotifier(DecodingCompleteCallback decodingCompleteNotifier) {
        sDecodingCompleteNotifier = decodingCompleteNotifier;
    }

    private static void notifyDecodingComplete(IBitmap decodedBitmap) {
        // The field is read once into a local, so a concurrent reset to null cannot slip between
        // the check and the call.
        DecodingCompleteCallback decodingCompleteNotifier = sDecodingCompleteNotifier;
        if (decodingCompleteNotifier != null) {
            decodingCompleteNotifier.decodingComplete(decodedBitmap);
        }
    }

    /**
     * This is a callback which can be registered globally via setDecodingCompleteNotifier. It will be called
     * on every successful skia decoding.
     */
    public interface DecodingCompleteCallback {
        void decodingComplete(IBitmap decodedBitmap);
    }

    private static boolean nativeCheckedDecodeStream(InputStream inputStream, byte[] tmpStorage, long nativeBitmapPtr,
                                                     int decodeModeValue, JNI_Callback errorCallback) throws Exception {
        // Uses sample size 1, no slow decoding and premultiplied output.
        return nativeCheckedDecodeStreamAdvanced(inputStream, tmpStorage, nativeBitmapPtr, decodeModeValue, 1, false, false, errorCallback);
    }

    private static boolean nativeCheckedDecodeStreamAdvanced(InputStream inputStream, byte[] tmpStorage, long nativeBitmapPtr,
                                                             int decodeModeValue, int sampleSize, boolean allowSlow,
                                                             boolean requireUnpremul, JNI_Callback errorCallback) throws Exception {
        // runs the native decoding under the interrupt control of Interrupt
        return Interrupt.checked(() -> nativeDecodeStreamAdvanced(inputStream, tmpStorage, nativeBitmapPtr, decodeModeValue, sampleSize, allowSlow, requireUnpremul, errorCallback));
    }

    private static native boolean nativeDecodeStreamAdvanced(InputStream inputStream, byte[] tmpStorage,
                                                             long nativeBitmapPtr, int decodeModeValue, int sampleSize,
                                                             boolean allowSlow, boolean requireUnpremul, JNI_Callback errorCallback) throws Exception;

    public abstract ImageBitmap decodeImage(InputStream inputStream, ImageDecoderOptions options) throws DecodingException;

    public abstract ImageInfo decodeImageInfo(InputStream inputStream) throws DecodingException;

    /**
     * Codes the native decoder reports through onError. Callers treat any nonzero code as a
     * failure.
     */
    interface JNI_Callback {
        int NO_ERROR = 0;
        int INVALID_ARGUMENT = 1;
        int INVALID_OPERATION = 2;
        int INVALID_HANDLE = 3;
        int INVALID_PAINT = 4;
        int OUT_OF_MEMORY = 5;
        int PARSE_ERROR = 6;
        int INTERNAL_ERROR = 7;

        void onError(int errorCode, String errorDescription);

        /**
         * TODO this is not used/supported yet
         *
         * @param profile
         * ICC color space profile
         */
        void onICCProfile(byte[] profile);
    }

    /**
     * Implemented by anything where an outer InputStream is deriving a wrapped one, e.g. in GZIPInputStreams.
     */
    public interface DelegatedStream {
        InputStream getDelegateStream();
    }

    /**
     * Currently buffers the whole inputStream in memory.
     */
    static class FullBufferedInputStream extends InputStream implements DelegatedStream {
        private static final boolean REDIRECT_FILECHANNEL = true; // for optimization we use the file channel
        private final byte[] mTmp       = new byte[1];
        private final InputStream mIn;
        private       boolean mUseBuffer;
        private       byte[]    mBuffer;
        private       int       mBufferPos;
        private final int       mInitialBufferSize;
        private       int       mBufferFilledBytes;
        private       long      mBytesReadTotal;
        private       boolean mDisableBufferWhenExceeding;
        private final FileChannel mFileChannel;
        private final long mFileChannelStartPos;

        /**
         * @param inputStream the source input stream
         * @param initialSize the initial buffer size, which will be grown, if more space is required. If grown, both sides double their size
         * @throws IOException maybe!
         */
        public FullBufferedInputStream(InputStream inputStream, int initialSize) throws IOException {
            mIn = inputStream;
            mBuffer = new byte[initialSize];
            mInitialBufferSize = initialSize;
            mUseBuffer = true;

            // optimization for file channel
            if (inputStream instanceof FileInputStream) {
                mFileChannel = ((FileInputStream) inputStream).getChannel();
                // The starting channel position is kept, so rewind returns to where the stream
                // stood when it was wrapped, not to the start of the file.
                mFileChannelStartPos = mFileChannel.position();
            } else {
                mFileChannel = null;
                mFileChannelStartPos = -1;
            }
        }

        /**
         * Returns the wrapped delegated source stream.
         *
         * @return the wrapped backing {@link InputStream}
         */
        public InputStream getDelegateStream() {
            return mIn;
        }

        /**
         * Reads into the given byte array bytes. May buffer into internal buffer if buffer is enabled.
         *
         * @param buffer
         * the buffer to read into
         * @param offset
         * the offset in the given buffer
         * @param length
         * the length of allowed read bytes at max.
         * @return the count of read bytes. Besides the contract of inputStream, this function is not allowed to read 0
         * even if that would be valid somehow.
         * @throws IOException
         * the backing stream throws IOException
         */
        public int read(byte buffer[], int offset, int length) throws IOException {
            // An interrupted thread sees end of stream, so the native decoder stops reading
            // instead of blocking.
            if (Thread.currentThread().isInterrupted()) {
                return -1;
            }
            // A FileInputStream is read through its channel and the byte buffer is bypassed
            // completely. In that mode rewind seeks the file, buffering flags have no effect, and
            // the total byte count is not updated.
            if (mFileChannel != null) {
                ByteBuffer bbuffer = ByteBuffer.wrap(buffer, offset, length);
                return mFileChannel.read(bbuffer);
            } else {
                if (mUseBuffer) {
                    int bytesAsked = length;
                    int bytesRead = 0;
                    // The bytes replayed after a rewind are served first. If the request is larger
                    // than what remains, mBufferPos ends equal to mBufferFilledBytes. New source
                    // data is therefore always appended at the end of the filled region.
                    int bytesInBuffer = Math.min(length, mBufferFilledBytes - mBufferPos);
                    System.arraycopy(mBuffer, mBufferPos, buffer, offset, bytesInBuffer);
                    offset += bytesInBuffer;
                    bytesAsked -= bytesInBuffer;
                    mBufferPos += bytesInBuffer;
                    bytesRead += bytesInBuffer;

                    boolean resizeHappened = false;
                    // The buffer doubles until the rest of the request fits after mBufferPos. For
                    // example, with 2048 bytes, 100 filled and a request of 4000, it grows to
                    // 4096, which is still too small at 3996 free, and then to 8192.
                    while (mBuffer.length - mBufferPos < bytesAsked) { // while sufficient buffer space is not available
                        enlargeBuffer();
                        resizeHappened = true;
                    }

                    int readNow = 0;
                    // If the buffer already satisfied the whole request, the source is not
                    // touched.
                    if (bytesAsked != 0) {
                        readNow = mIn.read(mBuffer, mBufferPos, bytesAsked);
                    }
                    // At end of source, the replayed bytes are still returned, and -1 only comes
                    // when none were available. Returning 0 would make callers loop without end.
                    if (readNow == -1) {
                        return bytesInBuffer > 0 ? bytesInBuffer : -1; // when reading 0, we will block endless
                    }

                    // The source may return fewer bytes than asked, so only readNow bytes are
                    // recorded and copied out.
                    System.arraycopy(mBuffer, mBufferPos, buffer, offset, readNow);
                    bytesRead += readNow;
                    mBufferPos += readNow;
                    mBufferFilledBytes += readNow;
                    mBytesReadTotal += readNow;

                    // Buffering is switched off only after this read has been served. Any later
                    // rewind in buffer mode then throws, so this flag must be set only before the
                    // last pass over the stream.
                    if (resizeHappened && mDisableBufferWhenExceeding) {
                        setBufferingEnabled(false);
                    }
                    return bytesRead;
                } else {
                    int read = mIn.read(buffer, offset, length);
                    if (read != -1) {
                        mBytesReadTotal += read;
                    }
                    return read;
                }
            }
        }

        private void enlargeBuffer() {
            byte[] newBuff = new byte[mBuffer.length * 2];
            System.arraycopy(mBuffer, 0, newBuff, 0, mBuffer.length);
            mBuffer = newBuff;
        }

        public int read() throws IOException {
            int read = read(mTmp);
            // A read of 0 bytes is reported as end of stream too.
            if (read <= 0) {
                return -1;
            } else {
                return mTmp[0] & 0xFF;
            }
        }

        /**
         * Reads the byte array. Does buffer if buffer is enabled.
         *
         * @param buffer buffer to read into.
         * @return same as {@link InputStream#read(byte[])}
         * @throws IOException depending on inner stream
         */
        public int read(byte[] buffer) throws IOException {
            return read(buffer, 0, buffer.length);
        }

        /**
         * Returns the current position in the internal buffer.
         *
         * @return the current buffer position.
         */
        public int getPosition() {
            // This is only the buffer position. In channel mode it stays at 0, and it is -1 while
            // buffering is disabled.
            return mBufferPos;
        }

        /**
         * Rewinds the internal buffer to the zero position, so that reads can start from the beginning. Only valid if
         * the buffer is selected, exception otherwise.
         *
         * @throws IOException is thrown if the current buffer is disabled.
         */
        public void rewind() throws IOException {
            // Rewinding replays only bytes still held in the buffer. After buffering has been
            // disabled, or re-enabled with a fresh empty buffer, earlier bytes cannot be replayed.
            if (mFileChannel != null) {
                mFileChannel.position(mFileChannelStartPos);
            } else {
                if (!mUseBuffer) {
                    throw new IOException("buffering is currently disabled");
                }
                mBufferPos = 0;
            }
        }

        /**
         * Enables or disables the internal buffer. If disabled, the read takes directly place of the backing stream. If
         * enabled, the first buffer is allocated again and position and filled count are reset to zero.
         *
         * @param enabled true to enable buffering.
         */
        public void setBufferingEnabled(boolean enabled) {
            // Enabling allocates a new empty buffer and drops everything read so far. Disabling
            // marks position and fill count as -1.
            mUseBuffer = enabled;
            if (!enabled) {
                mBuffer = null;
                mBufferPos = -1;
                mBufferFilledBytes = -1;
            } else {
                mBuffer = new byte[mInitialBufferSize];
                mBufferPos = 0;
                mBufferFilledBytes = 0;
            }
        }

        /**
         * Advanced option, if disabled, a buffer grow will not disable the buffer, even if disabled is set. By default
         * this option is disabled.
         *
         * @param enabled if disabled, no {@link #setBufferingEnabled(boolean)} call caused by a buffer expanse will
         *                occur.
         */
        public void disableBufferingWhenExceeding(boolean enabled) {
            mDisableBufferWhenExceeding = enabled;
        }

        /**
         * Get the total count of bytes read from the backing stream
         *
         * @return the sum of all read bytes from the backing stream, independently from the internal buffer state.
         */
        public long getTotalBytesRead() {
            return mBytesReadTotal;
        }

        /**
         * Returns the current buffer size.
         *
         * @return the current buffer size
         */
        public int getBufferSize() {
            // Returns 0 while buffering is disabled.
            if (mBuffer == null) {
                return 0;
            } else {
                return mBuffer.length;
            }
        }
    }

    /**
     * Exposes the position and the buffer size of a {@link BufferedInputStream}.
     */
    private static class MyBufferedInputStream extends BufferedInputStream {
        public MyBufferedInputStream(InputStream inputStream, int size) {
            super(inputStream, size);
        }

        /**
         * pos and buf are the protected fields of BufferedInputStream.
         */
        public int getPosition() {
            return pos;
        }

        /**
         * Returns the capacity of the internal array, not the number of valid bytes in it.
         */
        public int getBufferedBytes() {
            return buf.length;
        }
    }

    /**
     * A skia based implementation which also observes the OOM detection for us.
     */
    private static class SkImageDecoder extends ImageDecoder {
        AtomicInteger mDecodeJobs = new AtomicInteger();
        AtomicBoolean mDecoderLocked = new AtomicBoolean();

        /**
         * Every decode runs as a counted job unless one thread holds the exclusive lock after
         * running out of memory. In that case new callers wait here until the lock is released.
         * The lock waits on the mDecoderLocked monitor and the job count waits on the mDecodeJobs
         * monitor, so each notifyAll must use the same object as its matching wait.
         */
        @Override
        public ImageBitmap decodeImage(InputStream inputStream, ImageDecoderOptions options) throws DecodingException {
            try {
                if (inputStream != null && !(inputStream instanceof FileInputStream) && inputStream.markSupported()) {
                    inputStream.mark(Integer.MAX_VALUE);
                }
                synchronized (mDecoderLocked) {
                    while (mDecoderLocked.get()) {
                        mDecoderLocked.wait();
                    }
                    mDecodeJobs.incrementAndGet();
                }
                try {
                    ImageBitmap decodedImage;
                    try {
                        decodedImage = decodeImage(inputStream, options, true);
                    } finally {
                        synchronized (mDecodeJobs) {
                            mDecodeJobs.decrementAndGet();
                            mDecodeJobs.notifyAll();
                        }
                    }
                    return decodedImage;
                } catch (OutOfMemoryError e) {

                    // if we were overcommitting and had an error, we are really out of memory, otherwise emulating would fail anyway
                    if (MemoryManager.isOvercommitting()) {
                        throw e;
                    }

                    // a consumed stream which cannot be reset cannot be decoded again
                    if (!(inputStream instanceof FileInputStream) && !inputStream.markSupported()) {
                        throw new DecodingException("cannot replay stream", e);
                    }

                    synchronized (mDecoderLocked) {
                        // The compareAndSet lets only one failing thread become the exclusive
                        // retrier. Other threads that also hit OutOfMemoryError queue here until
                        // it releases the lock.
                        while (!mDecoderLocked.compareAndSet(false, true)) {
                            mDecoderLocked.wait();
                        }
                    }

                    try {

                        synchronized (mDecodeJobs) {
                            // New callers are held back at the lock check above, so the job count
                            // can only fall here. The retry starts once every running decode has
                            // finished.
                            while (mDecodeJobs.get() > 0) {
                                mDecodeJobs.wait();
                            }
                            // The retry counts itself as a job, so any later exclusive retrier
                            // also waits for it.
                            mDecodeJobs.incrementAndGet();
                        }

                        try {
                            if (!(inputStream instanceof FileInputStream)) {
                                try {
                                    inputStream.reset();
                                } catch (IOException resetError) {
                                    throw new DecodingException("cannot replay stream", resetError);
                                }
                            }
                            // The retry passes useAllMemory false, which registers a smaller
                            // memory surrogate than the first attempt did.
                            return decodeImage(inputStream, options, false);
                        } finally {
                            synchronized (mDecodeJobs) {
                                mDecodeJobs.decrementAndGet();
                                mDecodeJobs.notifyAll();
                            }
                        }

                    } finally {
                        // The lock is always cleared and waiters woken, even if the retry throws.
                        // Otherwise every later decode would block forever.
                        synchronized (mDecoderLocked) {
                            mDecoderLocked.set(false);
                            mDecoderLocked.notifyAll();
                        }
                    }
                }
            } catch (InterruptedException e) {
                throw new DecodingException("interrupted in wait", e);
            }

        }

        /**
         * Decodes the given stream into an {@link ImageBitmap} by using the skia library to decode the inputStream, if
         * possible and falls back to {@link #fallbackDecodeImage(FullBufferedInputStream, ImageDecoderOptions)} if
         * necessary.
         *
         * @param inputStream
         * when decoding an image via InputStream
         * @param options
         * maybe null, which implies the default options.
         * @param useAllMemory
         * true to account twice the image size as extra memory while decoding
         * @return the decoded image bitmap
         */
        public ImageBitmap decodeImage(InputStream inputStream, ImageDecoderOptions options, boolean useAllMemory) throws DecodingException {
            if (inputStream == null) {
                throw new IllegalArgumentException("null stream");
            }

            if (options == null) {
                options = new ImageDecoderOptions(); // currently do not reuse them, since they are mutable
            }

            byte[] tmpStorage = options.getTmpStorage();

            ImageInfo imageInfo = null;
            try {
                FullBufferedInputStream internalBuffer = new FullBufferedInputStream(inputStream, 2048);

                ImageOrientation orientation = ImageOrientation.TopLeftSide;
                if (options.isAutoRotate()) {
                    // Orientation is read first from the leading bytes, and the rewind below lets
                    // the native decoder start at byte 0.
                    orientation = ImageOrientation.decodeFromStream(internalBuffer);
                }
                internalBuffer.rewind();

                ImageBitmap skImage = new ImageBitmap();
                ImageBitmap decodedImage = null;
                try {
                    /*
                    at first, we only decode the bounds
                     */

                    SkiaError skiaError = new SkiaError();
                    Throwable otherError = null;
                    boolean decodeBoundsSuccess = false;

                    RefObject<ByteBuffer> exifBuffer = new RefObject<>();
                    try {
                        decodeBoundsSuccess = nativeCheckedDecodeStream(internalBuffer, tmpStorage, skImage.getSkBitmap(), DecoderMode.kDecodeBounds_Mode.getId(), new JNI_Callback() {
                            @Override
                            public void onError(int errorCode, String errorString) {
                                skiaError.errorCode = errorCode;
                                skiaError.errorString = errorString;
                            }

                            @SuppressWarnings("unused")
                            @Override
                            public void onICCProfile(byte[] buffer) {

                            }
                        });
                    } catch (Throwable throwable) {
                        // Interrupts abort right away without trying the fallback codecs. Any
                        // other failure is kept and leads to the fallback.
                        otherError = throwable;
                        if (otherError instanceof IOException) {
                            //wrap android style exceptions
                            otherError = DSErr.auto(otherError).asException();
                        } else {
                            if (Interrupt.traceContainsInterrupt(otherError)) {
                                throw new DecodingException(otherError);
                            }
                        }
                    }
                    // transfer skia error
                    if (skiaError.errorCode != 0) {
                        otherError = new Exception("SkiaError: " + skiaError.errorCode + " Desc:" + skiaError.errorString, otherError);
                    }

                    /*
                all insufficients will be corrected by the fallback algorithm.
                 */
                    if (!decodeBoundsSuccess || otherError != null) {
                        internalBuffer.rewind();
                        // The fallback returns a finished, already scaled image, so the sampling
                        // stage below is skipped. A null result means no codec could read the
                        // stream.
                        decodedImage = fallbackDecodeImage(internalBuffer, options);
                        if (decodedImage == null) {
                            throw new DecodingException("cannot decode from stream", otherError);
                        }
                    } else {
                        MetaTags.IExifRead exif;
                        try {
                            // EXIF is read from the start, and the stream is rewound again
                            // afterwards, so the next stage also starts at byte 0.
                            internalBuffer.rewind();
                            exif = MetaTags.loadFromStream(internalBuffer).toExifRead();
                        } finally {
                            internalBuffer.rewind();
                        }


                        // builds the ImageInfo for the user
                        imageInfo = new ImageInfo(new Dimension(skImage.getWidth(), skImage.getHeight()), orientation, exif);
                        // A bounds decode that reports a zero width or height is rejected.
                        if (imageInfo.getRotatedSize().getWidth() > 0 && imageInfo.getRotatedSize().getHeight() > 0) {
                            options.setOutImageInfo(imageInfo);
                        } else {
                            throw new DecodingException("read bad values: width/height are 0");
                        }
                    }
                } catch (Throwable t) {
                    skImage.destroy();
                    throw t;
                }

                // the bounds bitmap is released before the real decoding
                skImage.destroy();

                if (decodedImage != null) {
                    return decodedImage;
                }

                internalBuffer.rewind();
                Dimension bitmapSize;
                if (options.isAutoRotate()) { // since we now have the information from the ImageInfo object,
                    // we have to unscale before
                    bitmapSize = imageInfo.getRotatedSize();
                } else {
                    bitmapSize = imageInfo.getSize();
                }

                // determine sampling factor, we prefer memory and do the fine tuning later
                Dimension realDimension = options.getScale().apply(bitmapSize);
                if (realDimension.getWidth() <= 0 || realDimension.getHeight() <= 0) {
                    throw new DecodingException("The given scale will create an invalid bitmap: " + options.getScale() + " on " + bitmapSize + " => " + realDimension);
                }

                // The integer sample size favours memory. For example, 4000x3000 scaled to
                // 1000x1000 gives min(4.0, 3.0) = 3. A target larger than the source gives a ratio
                // below 1, which truncates to 0.
                int sampleSize = (int) Math.min((float) bitmapSize.getWidth() / realDimension.getWidth(),
                        (float) bitmapSize.getHeight() / realDimension.getHeight());
                if (sampleSize <= 0) {
                    //TODO log or exception?
                    sampleSize = 1;
                }

                {
                    // GIF images are decoded without sampling
                    byte[] tmp = new byte[3];
                    // A short stream with fewer than 3 bytes keeps the computed sample size.
                    int count = internalBuffer.read(tmp, 0, 3);
                    if (count == 3) {
                        if (tmp[0] == 'G' && tmp[1] == 'I' && tmp[2] == 'F') {
                            sampleSize = 1;
                        }
                    }
                    internalBuffer.rewind();
                }

                // next stage: try create the real image
                internalBuffer.disableBufferingWhenExceeding(true);

                skImage = new ImageBitmap();

                // and account some extra memory for that
                long lowerBoundCopySize = Math.max(bitmapSize.getWidth() * bitmapSize.getHeight() * 4 /**argb_8888*/ -
                        skImage.getAllocationByteCount(), 0);
                long extra = (useAllMemory ? lowerBoundCopySize * 2 : lowerBoundCopySize);
                MemoryManager.malloc("decodingSurrogate", lowerBoundCopySize + extra);


                SkiaError skiaFullErr = new SkiaError();
                RefObject<ByteBuffer> fullExifBuffer = new RefObject<>();
                boolean success = false;
                Throwable fullFileError = null;
                try {
                    // mode 1 decodes the pixels instead of the bounds only
                    success = nativeCheckedDecodeStreamAdvanced(internalBuffer, tmpStorage, skImage.getSkBitmap(), 1, sampleSize, options.isPreferQualityOverSpeed(), false, new JNI_Callback() {
                        @SuppressWarnings("unused")
                        @Override
                        public void onError(int errorCode, String errorString) {
                            skiaFullErr.errorString = errorString;
                            skiaFullErr.errorCode = errorCode;
                        }

                        @SuppressWarnings("unused")
                        @Override
                        public void onICCProfile(byte[] buffer) {

                        }
                    });
                } catch (Throwable e) {
                    fullFileError = e;

                    if (fullFileError instanceof IOException) {
                        //wrap android style exceptions
                        fullFileError = DSErr.auto(fullFileError).asException();
                    }
                } finally {
                    // The extra part is always released. lowerBoundCopySize stays registered until
                    // success or failure settles it below.
                    MemoryManager.free(SurrogatePointer.create("just the tmp buffer", extra));
                }

                if (skiaFullErr.errorCode != 0) {
                    fullFileError = new Exception("Skia error " + skiaFullErr.errorCode + ": " + skiaFullErr.errorString, fullFileError);
                }

                if (success) {
                    //free the unsed bytes again, but keep our sampled version
                    MemoryManager.free(SurrogatePointer.create("deltaToMaxImage", Math.max(0, lowerBoundCopySize - skImage.getAllocationByteCount())));

                    // The integer sample size rarely hits the target exactly, so the matrix does
                    // the fine scaling and applies any rotation in one copy.
                    if (imageInfo.getOrientation().getDegree() != 0 || skImage.getWidth() != realDimension.getWidth() || skImage.getHeight() != realDimension.getHeight()) {
                        Dimension rotatedRealDimension = options.getScale().apply(imageInfo.getRotatedSize());
                        rotatedRealDimension = imageInfo.getOrientation().rotate(rotatedRealDimension);
                        // The scale factors are relative to the width and height of the decoded
                        // bitmap.
                        float scaleWidth = ((float) rotatedRealDimension.getWidth()) / skImage.getWidth();
                        float scaleHeight = ((float) rotatedRealDimension.getHeight()) / skImage.getHeight();


                        // CREATE A MATRIX FOR THE MANIPULATION
                        Matrix matrix = new Matrix();
                        // RESIZE THE BIG BITMAP TO THE WANTED SIZE
                        matrix.preScale(scaleWidth, scaleHeight);
                        // ROTATE THE BITMAP
                        matrix.preRotate(imageInfo.getOrientation().getDegree());

                        ImageBitmap rotatedImage = UtilBitmap.createBitmap(skImage, 0, 0, skImage.getWidth(), skImage.getHeight(), matrix, true);
                        // createBitmap may return its source unchanged, and only a distinct source
                        // is destroyed.
                        if (rotatedImage != skImage) {
                            skImage.destroy();
                        }
                        notifyDecodingComplete(rotatedImage);
                        return rotatedImage;
                    } else {
                        notifyDecodingComplete(skImage);
                        return skImage;
                    }
                }

                // we can return our used scale buffer
                MemoryManager.free(SurrogatePointer.create("already account for real image", lowerBoundCopySize));

                skImage.destroy();

                throw new DecodingException("cannot decode from stream", fullFileError);
            } catch (Exception e) {
                DecodingException decodingException = new DecodingException(e);
                decodingException.setImageInfo(imageInfo);
                throw decodingException;
            }
        }

        @Override
        public ImageInfo decodeImageInfo(InputStream inputStream) throws DecodingException {
            if (inputStream == null) {
                // Unlike decodeImage, a null stream here is a DecodingException and not an
                // IllegalArgumentException.
                throw new DecodingException("null stream");
            }

            try {
                byte[] tmpStorage = new byte[16 * 1024];

                FullBufferedInputStream internalBuffer = new FullBufferedInputStream(inputStream, 2048);

                ImageBitmap skImage = new ImageBitmap();

                try {
                    SkiaError skiaError = new SkiaError();
                    Exception otherError = null;
                    boolean decodeBoundsSuccess = false;
                    try {
                        decodeBoundsSuccess = nativeCheckedDecodeStream(internalBuffer, tmpStorage, skImage.getSkBitmap(), DecoderMode.kDecodeBounds_Mode.getId(), new JNI_Callback() {
                            @Override
                            public void onError(int errorCode, String errorString) {
                                skiaError.errorCode = errorCode;
                                skiaError.errorString = errorString;
                            }

                            @SuppressWarnings("unused")
                            @Override
                            public void onICCProfile(byte[] buffer) {

                            }
                        });
                    } catch (Exception e) {
                        //  TODO not good but normally it would be right to add a interrupted flag to DecodingException
                        otherError = e;
                        if (Interrupt.traceContainsInterrupt(otherError)) {
                            throw new DecodingException(otherError);
                        }
                    }
                    // transfer skia error
                    if (skiaError.errorCode != 0) {
                        otherError = new Exception("Skia error " + skiaError.errorCode + " :" + skiaError.errorString, otherError);
                    }

                    /*
 all insufficients will be corrected by the fallback algorithm
  */
                    if (!decodeBoundsSuccess) {
                        internalBuffer.rewind();
                        ImageInfo imageInfo = fallbackDecodeImageInfo(internalBuffer);
                        if (imageInfo == null) {
                            throw new DecodingException("failed to decode image info from " + inputStream, otherError);
                        }
                        return imageInfo;
                    }

                    if (skImage.getWidth() > 0 && skImage.getHeight() > 0) {
                        MetaTags.IExifRead exif;
                        try {
                            internalBuffer.rewind();
                            exif = MetaTags.loadFromStream(internalBuffer).toExifRead();
                        } finally {
                            internalBuffer.rewind();
                        }

                        // now calculate rotation from the stream of some leading bytes
                        internalBuffer.rewind();
                        // Orientation is read last, because no rewind is needed afterwards and the
                        // buffer may be dropped once it grows.
                        internalBuffer.disableBufferingWhenExceeding(true);
                        ImageOrientation orientation = ImageOrientation.decodeFromStream(internalBuffer);

                        // builds the ImageInfo for the user
                        return new ImageInfo(new Dimension(skImage.getWidth(), skImage.getHeight()), orientation, exif);

                    }


                    throw new DecodingException("decoding was successfull but the dimension (" + skImage.getWidth() + "x" + skImage.getHeight() + ") is bad " + inputStream);
                } finally {
                    // The bounds bitmap is released on every path.
                    skImage.destroy();
                }
            } catch (IOException e) {
                throw new DecodingException(e);
            }
        }

        /**
         * The callback if skia failed, in the combined decoder it would delegate to the codec factory, otherwise it will just fail.
         *
         * @param bufferedInput the stream to read from
         * @param options       the decoding options
         * @return the decoded image or null
         * @throws IOException anything went wrong
         */
        protected ImageBitmap fallbackDecodeImage(FullBufferedInputStream bufferedInput, ImageDecoderOptions options) throws IOException {
            return null;
        }

        protected ImageInfo fallbackDecodeImageInfo(FullBufferedInputStream bufferedInput) throws IOException {
            return null;
        }

        /**
         * Mutable holder, because the anonymous callback cannot assign locals. A code of 0 means
         * nothing was reported.
         */
        class SkiaError {
            int errorCode = 0;
            String errorString = null;
        }
    }

    /**
     * An implementation which combines skia and our codec factory.
     */
    private static class CombinedImageDecoder extends SkImageDecoder {

        @Override
        protected ImageBitmap fallbackDecodeImage(FullBufferedInputStream bufferedInput, ImageDecoderOptions options) throws IOException {
            Iterator<ImageCodec> codecs = ImageCodecFactory.getCodecs();
            ImageCodec codec = null;
            ImageInfo imageInfo = null;

            // Each codec probes the header, and the stream is rewound after every miss so the next
            // codec starts at byte 0. The first codec that returns info is used.
            while (codecs.hasNext()) {
                codec = codecs.next();
                imageInfo = codec.decode(bufferedInput);
                if (imageInfo != null) {
                    break;
                }

                bufferedInput.rewind();
            }

            if (imageInfo == null) {
                return null;
            }

            bufferedInput.rewind();
            // The full decode is the last pass, so the buffer may be dropped once it grows.
            bufferedInput.disableBufferingWhenExceeding(true);

            ImageBitmap decodedImage = (ImageBitmap) codec.decode(SkiaGraphics.getInstance(), bufferedInput);
            if (decodedImage != null) {
                if (options.isAutoRotate()) {
                    // The target is computed from the rotated size, and the scale factors are
                    // taken relative to the decoded bitmap.
                    Dimension bitmapSize = imageInfo.getRotatedSize(); // since we now know from exif, we have to unscale before
                    //  to downscale the apply the new scale factor, before we upscale again

                    // determine sampling factor, we prefer memory and do the fine tuning later
                    Dimension realDimension = options.getScale().apply(bitmapSize);

                    realDimension = imageInfo.getOrientation().rotate(realDimension);
                    float scaleWidth = ((float) realDimension.getWidth()) / decodedImage.getWidth();
                    float scaleHeight = ((float) realDimension.getHeight()) / decodedImage.getHeight();

                    // CREATE A MATRIX FOR THE MANIPULATION
                    Matrix matrix = new Matrix();
                    // RESIZE THE BIG BITMAP TO THE WANTED SIZE
                    matrix.preScale(scaleWidth, scaleHeight);
                    // ROTATE THE BITMAP
                    matrix.preRotate(imageInfo.getOrientation().getDegree());

                    ImageBitmap rotatedImg = UtilBitmap.createBitmap(decodedImage, 0, 0, decodedImage.getWidth(), decodedImage.getHeight(), matrix, true);
                    // createBitmap may return its source, so only a distinct source is destroyed.
                    if (rotatedImg != decodedImage) {
                        decodedImage.destroy();
                    }
                    decodedImage = rotatedImg;
                } else {
                    // Without auto rotation, the scale applies to the unrotated size and the
                    // bitmap is resized directly.
                    Dimension dimension = options.getScale().apply(imageInfo.getUnrotatedSize());
                    ImageBitmap scaledImg = (ImageBitmap) UtilBitmap.createBitmap(decodedImage, dimension.getWidth(), dimension.getHeight(), true);
                    if (scaledImg != decodedImage) {
                        decodedImage.destroy();
                    }
                    decodedImage = scaledImg;
                }
                return decodedImage;
            } else {
                LoggerFactory.getLogger(getClass()).warn("fallback, {} cannot decode stream", codecs);
                return null;
            }


        }

        @Override
        protected ImageInfo fallbackDecodeImageInfo(FullBufferedInputStream bufferedInput) throws IOException {
            Iterator<ImageCodec> codecs = ImageCodecFactory.getCodecs();

            // Codecs are tried in factory order, rewinding after each miss. null means no codec
            // recognised the stream.
            while (codecs.hasNext()) {
                ImageCodec codec = codecs.next();
                ImageInfo imageInfo = codec.decode(bufferedInput);
                if (imageInfo != null) {
                    return imageInfo;
                }
                // try if we can decode
                bufferedInput.rewind();
            }
            return null;
        }

    }

}
