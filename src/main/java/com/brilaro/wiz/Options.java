/*
 * Holds the settings shared by everything that reads or writes a repository's nodes, together with
 * some shared helpers: a byte array pool, a profiler, a pack logger and a node cache.
 * OptionsBuilder fills one private instance, and create returns a copy of it. Each copy shares the
 * array pool, profiler and logger factory with its source but builds its own ARC. forRepository
 * then swaps the no-op pack logger for one that writes into that repository's pack.log.
 */
package com.brilaro.wiz;

import com.brilaro.wiz.log.PackLogger;
import com.brilaro.wiz.profiler.Profiler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

/**
 * Settings of a repository and of everything that reads or writes its nodes. Built by
 * {@link OptionsBuilder}; a repository binds its pack log with {@link #forRepository(File)}.
 */
public final class Options {
    private HashAlgorithm hashAlgorithm = HashAlgorithm.SHA256;
    private Compression compression = Compression.SNAPPY;
    /**
     * 256 * 1024 gives 262144 bytes per block.
     */
    private int maxBlockSize = 256 * 1024;
    private boolean cacheText = true;
    private boolean multithreaded;
    @Nullable
    private ExecutorService threadPoolWrite;
    private boolean embeddSingleBlock = true;
    private float autoCompressionThreshold = 0.9f;
    private boolean fullyBufferedNodeWrite;
    private boolean fsync;
    private ArrayPool arrayPool = new ArrayPool();
    private Profiler profiler = Profiler.NONE;
    private PackLogger.Factory packLoggerFactory = PackLogger.Factory.TEXT;
    private PackLogger packLogger = PackLogger.NONE;
    private ARC arc = new ARC(256);

    private Options() {
    }

    /**
     * The copy is shallow: threadPoolWrite, arrayPool, profiler and both loggers are the same
     * objects as in the source, and only arc is new.
     */
    private Options copy() {
        Options o = new Options();
        o.hashAlgorithm = hashAlgorithm;
        o.compression = compression;
        o.maxBlockSize = maxBlockSize;
        o.cacheText = cacheText;
        o.multithreaded = multithreaded;
        o.threadPoolWrite = threadPoolWrite;
        o.embeddSingleBlock = embeddSingleBlock;
        o.autoCompressionThreshold = autoCompressionThreshold;
        o.fullyBufferedNodeWrite = fullyBufferedNodeWrite;
        o.fsync = fsync;
        o.arrayPool = arrayPool;
        o.profiler = profiler;
        o.packLoggerFactory = packLoggerFactory;
        o.packLogger = packLogger;
        // Each copy gets its own ARC built with 256 rather than sharing this one, so two
        // repositories opened from the same Options never share cached nodes.
        o.arc = new ARC(256);
        return o;
    }

    /**
     * The same options, with the pack log and node cache of the repository in the given folder.
     */
    public Options forRepository(File repositoryFolder) {
        Options o = copy();
        // The file is pack.log inside the repository folder, and the factory picks the log format,
        // which is TEXT unless changed.
        o.packLogger = packLoggerFactory.createLogger(new File(repositoryFolder, "pack.log"));
        return o;
    }

    public HashAlgorithm getHashAlgorithm() {
        return hashAlgorithm;
    }

    public Compression getCompression() {
        return compression;
    }

    public int getMaxBlockSize() {
        return maxBlockSize;
    }

    public boolean isCacheText() {
        return cacheText;
    }

    public boolean isMultithreaded() {
        return multithreaded;
    }

    @Nullable
    public ExecutorService getThreadPoolWrite() {
        return threadPoolWrite;
    }

    public boolean isEmbeddSingleBlock() {
        return embeddSingleBlock;
    }

    public float getAutoCompressionThreshold() {
        return autoCompressionThreshold;
    }

    public boolean isFullyBufferedNodeWrite() {
        return fullyBufferedNodeWrite;
    }

    public boolean isFsync() {
        return fsync;
    }

    public ArrayPool getArrayPool() {
        return arrayPool;
    }

    public Profiler getProfiler() {
        return profiler;
    }

    public PackLogger.Factory getPackLoggerFactory() {
        return packLoggerFactory;
    }

    public PackLogger getPackLogger() {
        return packLogger;
    }

    public ARC getARC() {
        return arc;
    }

    public static final class OptionsBuilder {
        private final Options options = new Options();

        private OptionsBuilder() {
        }

        /**
         * SHA-256, snappy, 256 KiB blocks, small blobs embedded.
         */
        public static OptionsBuilder createDefaultV1() {
            // No setters are applied here, so the field initialisers of Options are the defaults.
            return new OptionsBuilder();
        }

        public OptionsBuilder setCompression(Compression compression) {
            options.compression = compression;
            return this;
        }

        public OptionsBuilder setMaxBlockSize(int maxBlockSize) {
            options.maxBlockSize = maxBlockSize;
            return this;
        }

        public OptionsBuilder setEmbeddSingleBlock(boolean embedd) {
            options.embeddSingleBlock = embedd;
            return this;
        }

        /**
         * The flag and the pool are stored as given, and neither is checked against the other.
         */
        public OptionsBuilder setMultithreaded(boolean multithreaded, @Nullable ExecutorService threadPoolWrite) {
            options.multithreaded = multithreaded;
            options.threadPoolWrite = threadPoolWrite;
            return this;
        }

        public OptionsBuilder setFsync(boolean fsync) {
            options.fsync = fsync;
            return this;
        }

        public Options create() {
            // A copy is returned so the builder can go on changing and be used again without
            // touching Options it already produced.
            return options.copy();
        }
    }

    /**
     * Reuses freed arrays of the exact requested length; other arrays are left to the garbage
     * collector.
     */
    public static final class ArrayPool {
        /**
         * Once 16 arrays are pooled, further freed arrays are dropped and left to the garbage
         * collector.
         */
        private static final int MAX_POOLED = 16;
        private final List<byte[]> free = new ArrayList<>();

        public synchronized byte[] alloc(int size) {
            // The search runs from the end, so the most recently freed array of that exact length
            // is reused first.
            for (int i = free.size() - 1; i >= 0; i--) {
                if (free.get(i).length == size) {
                    // The array is removed from the pool, so it is never handed to two callers at
                    // once.
                    return free.remove(i);
                }
            }
            return new byte[size];
        }

        public synchronized void free(byte[] array) {
            // Null is ignored.
            if (array == null || free.size() >= MAX_POOLED) {
                return;
            }
            // Arrays are compared by identity, not content. Freeing the same array twice therefore
            // keeps one entry, and alloc cannot hand it out twice.
            for (byte[] b : free) {
                if (b == array) {
                    return;
                }
            }
            free.add(array);
        }
    }
}
