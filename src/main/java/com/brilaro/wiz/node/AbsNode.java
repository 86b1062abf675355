/*
 * Serializes and deserializes the content-addressed node record shared by every concrete node.
 * Subclasses supply only their payload through onWrite/onRead, and optional trailing data through
 * onWriteInvariant/onReadInvariant. write renders the payload into a pooled buffer and hashes the
 * type, the uncompressed bytes and their length. It may then compress, and emits the type id,
 * hash, compressed size, compression id, the uncompressed size when compressed, the payload, and
 * finally a length-prefixed invariant section when hasInvariantData is true. read consumes the
 * same record starting after the type id, which its caller passes in as a NodeType, and hands the
 * decompressed payload to onRead. Temporary arrays come from the Options array pool and go back to
 * it, and each profiler start is paired with a stop in a finally block, so nesting stays balanced
 * on exceptions.
 */
package com.brilaro.wiz.node;

import com.brilaro.wiz.Compression;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.compression.Snappy;

import io.Streams;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import std.HashCalculator;
import std.Lang;
import std.Panic;

/**
 * The default super implementation of all Nodes, which manages the compression, encoding, checks and
 * read/write management. Also it implements the default hash calculation.
 */
abstract class AbsNode implements Node {
    private static final boolean BUFFER_UNCOMPRESSED = true;

    /**
     * A Node is content addressed and is uniquely identified by the type, its content and its size in bytes.
     * this field is available on read and write.
     */
    private Hash hash;
    /**
     * The uncompressed size of the data block in bytes.
     */
    private int sizeUncompressed;
    /**
     * Byte count of the payload as stored; equals sizeUncompressed when compression is None.
     */
    private int sizeCompressed;

    /**
     * The compression algorithm.
     */
    private Compression compression;

    private NodeType type;

    /**
     * Supplies hash algorithm, block size limits, array pool and profiler; set by init or read,
     * and required by write.
     */
    private Options options;


    /**
     * Prepares a node for write; compression may be None, GZIP, AutoGZIP or SNAPPY, and write
     * replaces AutoGZIP with whichever of None or GZIP it actually used.
     */
    void init(Options options,
              NodeType type,
              Compression compression) {
        this.options = options;
        this.type = type;
        this.compression = compression;
    }

    /**
     * Expects the stream positioned just after the type id byte that write emits first; that type
     * arrives as t instead. Throws IOException when a size field is out of range, plus whatever
     * onRead or onReadInvariant throw.
     */
    void read(Options opts, NodeType t, DataInput in) throws IOException {
        this.options = opts;
        opts.getProfiler().start(getClass(), "read(Options,NodeType,DataInput)");
        try {
            this.type = t;
            // Layout: hash+compressedSize(4)+compression(1)[+uncompressedSize(4)]+payload
            int len = options.getHashAlgorithm().getSize();
            // The hash has no length prefix, so reader and writer must use the same hash algorithm
            // or every following field is misaligned.
            byte[] bytes = new byte[len];
            in.readFully(bytes);
            hash = new Hash(bytes);

            int maxBlockSize = options.getMaxBlockSize();
            // Snappy's worst-case output for a full block serves as the common upper bound for
            // every compression; the None case tightens it to maxBlockSize below.
            sizeCompressed = checkSize(in.readInt(), Snappy.getSnappy().getMaxCompressedLength(maxBlockSize));

            // read compression
            compression = Compression.fromId(in.readByte());
            // write turns AutoGZIP into None or GZIP before emitting the id, so None, GZIP and
            // SNAPPY are the ids it produces; any other id reaches the default and panics.
            switch (compression) {
                case None: {
                    // Uncompressed records carry a single size field, so that size is also the
                    // payload size and must itself fit in a block.
                    checkSize(sizeCompressed, maxBlockSize);
                    sizeUncompressed = sizeCompressed;
                    byte[] payload = getOptions().getArrayPool().alloc(sizeCompressed);
                    in.readFully(payload, 0, sizeCompressed);
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(payload, 0, sizeCompressed);
                    DataInputStream buff = new DataInputStream(byteArrayInputStream);
                    onRead(buff, sizeCompressed);
                    // The pooled array is returned only after onRead has finished with the stream
                    // over it.
                    getOptions().getArrayPool().free(payload);
                    break;
                }
                case GZIP: {
                    // For compressed records the extra int after the compression id is the
                    // uncompressed size.
                    sizeUncompressed = checkSize(in.readInt(), maxBlockSize);
                    byte[] payload = getOptions().getArrayPool().alloc(sizeCompressed);
                    in.readFully(payload, 0, sizeCompressed);

                    // A full block is reserved because GZIP is inflated by streaming rather than
                    // into an array of exact size.
                    byte[] uncompressed = getOptions().getArrayPool().alloc(options.getMaxBlockSize());

                    Streams.ByteArrayOutputStream uncompressedBuf = new Streams.ByteArrayOutputStream(uncompressed);
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(payload, 0, sizeCompressed);
                    GZIPInputStream gzipIn = new GZIPInputStream(byteArrayInputStream);
                    try {
                        Streams.transfer(gzipIn, uncompressedBuf);
                    } finally {
                        gzipIn.close();
                    }
                    byte[] backingArray = uncompressedBuf.getBackingArray();
                    // onRead receives the actual inflated byte count, not the sizeUncompressed
                    // value from the header.
                    int size = uncompressedBuf.size();
                    ByteArrayInputStream uncompressedIn = new ByteArrayInputStream(backingArray, 0, size);
                    DataInputStream buff = new DataInputStream(uncompressedIn);
                    onRead(buff, size);
                    getOptions().getArrayPool().free(payload);
                    // backingArray is freed instead of uncompressed because it is the array the
                    // output stream ended up holding.
                    getOptions().getArrayPool().free(backingArray);
                    break;
                }
                case SNAPPY: {
                    sizeUncompressed = checkSize(in.readInt(), maxBlockSize);
                    byte[] payload = getOptions().getArrayPool().alloc(sizeCompressed);
                    in.readFully(payload, 0, sizeCompressed);
                    // Snappy inflates straight into an array of exactly the header's uncompressed
                    // size.
                    byte[] uncompressed = getOptions().getArrayPool().alloc(sizeUncompressed);
                    Snappy.getSnappy().uncompress(payload, 0, sizeCompressed, uncompressed, 0);
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(uncompressed, 0, sizeUncompressed);
                    DataInputStream buff = new DataInputStream(byteArrayInputStream);
                    onRead(buff, sizeUncompressed);
                    getOptions().getArrayPool().free(payload);
                    getOptions().getArrayPool().free(uncompressed);
                    break;
                }
                default:
                    throw new Panic();
            }

            // The invariant section follows the payload with its own 4-byte length and is never
            // compressed; its size is only checked to be non-negative.
            if (hasInvariantData()) {
                int numBytes = checkSize(in.readInt(), Integer.MAX_VALUE);
                onReadInvariant(in, numBytes);
            }
        } finally {
            getOptions().getProfiler().stop();
        }
    }

    /**
     * Returns size unchanged when 0 <= size <= max; for example size -1 with max 10 throws
     * "invalid size -1, expected 0..10".
     */
    private static int checkSize(int size, int max) throws IOException {
        if (size < 0 || size > max) {
            throw new IOException("invalid size " + size + ", expected 0.." + max);
        }
        return size;
    }

    /**
     * The hash covers type, payload and size.
     *
     * @param out
     * @throws IOException
     */
    void write(DataOutput out) throws IOException {
        // Produces the record read expects, preceded by the type id byte; this first profiler
        // start is closed by the outermost finally.
        options.getProfiler().start(getClass(), "write(DataOutput)");
        try {
            // The payload is rendered into a block-sized pooled array, which goes back to the pool
            // once the payload has been copied to the output.
            byte[] uncompressedBuffer = getOptions().getArrayPool().alloc(options.getMaxBlockSize());
            final byte[] payload;
            int payloadSize;

            Streams.ByteArrayOutputStream uncompressedBuf = new Streams.ByteArrayOutputStream(uncompressedBuffer);

            DataOutputStream uncompressedOut;
            try {
                uncompressedOut = new DataOutputStream(uncompressedBuf);
                options.getProfiler().start(getClass(), "->payload");
                onWrite(uncompressedOut);
                // flush pushes bytes still buffered in the DataOutputStream into uncompressedBuf
                // before its size is taken.
                uncompressedOut.flush();
            } finally {
                options.getProfiler().stop();
            }
            final int uncompressedLen = uncompressedBuf.size();

            final byte[] uncompressedPayload;
            uncompressedPayload = uncompressedBuf.getBackingArray();

            options.getProfiler().start(getClass(), "hc->update");
            try {
                // the hash covers the uncompressed content only, so it does not change with the compression settings
                HashCalculator hashCalculator = Lang.getHashCalculator(options.getHashAlgorithm());
                // Type, payload bytes and payload length go in in this order; invariant data
                // written later lies outside the hash, so nodes differing only there share a hash.
                hashCalculator.update(getType());
                hashCalculator.update(uncompressedPayload, 0, uncompressedLen);
                hashCalculator.update(uncompressedLen);
                byte[] hashBytes = hashCalculator.getHashBytes();
                hash = new Hash(hashBytes);
            } finally {
                options.getProfiler().stop();
            }

            // getSize reports this value after write.
            sizeUncompressed = uncompressedLen;

            switch (compression) {
                // Reuses the same array, so payload == uncompressedPayload, which the free logic
                // below checks so the array is not returned twice.
                case None:
                    payload = uncompressedPayload;
                    payloadSize = uncompressedLen;
                    break;
                case GZIP:
                case AutoGZIP: {
                    // the gzip buffer always uses the max block size instead of the actual buffer size
                    byte[] gzipBuf = getOptions().getArrayPool().alloc(options.getMaxBlockSize());
                    Streams.ByteArrayOutputStream compressedBuffer = new Streams.ByteArrayOutputStream(gzipBuf);
                    GZIPOutputStream gzip = new GZIPOutputStream(compressedBuffer);
                    gzip.write(uncompressedPayload, 0, uncompressedLen);
                    // finish writes the GZIP trailer, so compressedBuffer.size() is final before
                    // it is used.
                    gzip.finish();
                    gzip.close();
                    if (compression == Compression.GZIP) { // force
                        payload = compressedBuffer.getBackingArray();
                        payloadSize = compressedBuffer.size();
                        break;
                    }

                    // check if it is worth to compress the data at all
                    float compressionThreshold = (float) compressedBuffer.size() / (float) uncompressedLen;
                    if (compressionThreshold > options.getAutoCompressionThreshold()) {
                        // Overwriting the field makes both the header and getCompression report
                        // the algorithm actually used.
                        compression = Compression.None;
                        getOptions().getArrayPool().free(compressedBuffer.getBackingArray());
                        payload = uncompressedPayload;
                        payloadSize = uncompressedLen;
                    } else {
                        payload = compressedBuffer.getBackingArray();
                        payloadSize = compressedBuffer.size();
                        compression = Compression.GZIP;
                    }
                    break;
                }
                case SNAPPY: {
                    options.getProfiler().start(getClass(), "->snappy");
                    try {
                        // The output array is sized for Snappy's worst case for this input;
                        // compress returns the real length.
                        payload = getOptions().getArrayPool().alloc(Snappy.getSnappy().getMaxCompressedLength(sizeUncompressed));
                        payloadSize = Snappy.getSnappy().compress(uncompressedPayload, 0, uncompressedLen, payload, 0);
                        // break leaves the switch, and the finally still stops the "->snappy"
                        // profiler section.
                        break;
                    } finally {
                        options.getProfiler().stop();
                    }
                }
                default:
                    throw new Panic();
            }

            sizeCompressed = payloadSize;

            options.getProfiler().start(getClass(), "buf->write");
            try {
                // Both branches emit the same bytes; the fully buffered one assembles the whole
                // record in a pooled block-sized array and makes a single write to out.
                if (options.isFullyBufferedNodeWrite()) {
                    // buffer and then write everything
                    byte[] buf = getOptions().getArrayPool().alloc(options.getMaxBlockSize());
                    Streams.ByteArrayOutputStream compressedBuffer = new Streams.ByteArrayOutputStream(buf);
                    DataOutputStream compressedOut = new DataOutputStream(compressedBuffer);


                    // The hash bytes go out without a length prefix; read derives their length
                    // from the hash algorithm.
                    compressedOut.writeByte(getType().getId());
                    Streams.writeBytes(compressedOut, hash);
                    compressedOut.writeInt(sizeCompressed);
                    compressedOut.writeByte(compression.getId());
                    // if there is no compression, we only need one size

                    if (compression != Compression.None) {
                        compressedOut.writeInt(sizeUncompressed);
                    }
                    compressedOut.write(payload, 0, payloadSize);

                    // release temp space
                    getOptions().getArrayPool().free(uncompressedPayload);
                    if (uncompressedPayload != payload) {
                        getOptions().getArrayPool().free(payload);
                    }

                    // Invariant data is rendered into its own buffer so its length can be written
                    // before the bytes.
                    if (hasInvariantData()) {

                        byte[] invBuf = getOptions().getArrayPool().alloc(options.getMaxBlockSize());
                        Streams.ByteArrayOutputStream invariantOut = new Streams.ByteArrayOutputStream(invBuf);
                        DataOutputStream invDos = new DataOutputStream(invariantOut);

                        onWriteInvariant(invDos);
                        invDos.flush();

                        byte[] backingArray = invariantOut.getBackingArray();
                        int size = invariantOut.size();
                        compressedOut.writeInt(size);
                        compressedOut.write(backingArray, 0, size);
                        getOptions().getArrayPool().free(invariantOut.getBackingArray());
                    }

                    compressedOut.flush();

                    out.write(compressedBuffer.getBackingArray(), 0, compressedBuffer.size());
                    getOptions().getArrayPool().free(compressedBuffer.getBackingArray());
                } else {
                    // directly write
                    out.writeByte(getType().getId());
                    Streams.writeBytes(out, hash);
                    out.writeInt(sizeCompressed);
                    out.writeByte(compression.getId());
                    // if there is no compression, we only need one size

                    if (compression != Compression.None) {
                        out.writeInt(sizeUncompressed);
                    }

                    out.write(payload, 0, payloadSize);
                    // release temp space
                    getOptions().getArrayPool().free(uncompressedPayload);
                    if (uncompressedPayload != payload) {
                        getOptions().getArrayPool().free(payload);
                    }

                    if (hasInvariantData()) {
                        byte[] invBuf = getOptions().getArrayPool().alloc(options.getMaxBlockSize());
                        Streams.ByteArrayOutputStream invariantOut = new Streams.ByteArrayOutputStream(invBuf);
                        DataOutputStream invDos = new DataOutputStream(invariantOut);

                        onWriteInvariant(invDos);
                        invDos.flush();

                        out.writeInt(invariantOut.size());
                        out.write(invariantOut.getBackingArray(), 0, invariantOut.size());
                        getOptions().getArrayPool().free(invariantOut.getBackingArray());
                    }
                }
            } finally {
                options.getProfiler().stop();
            }
        } finally {
            options.getProfiler().stop();
        }
    }

    /**
     * Don't forget to perform the write.
     *
     * @param out
     * @throws IOException
     */
    protected abstract void onWrite(DataOutput out) throws IOException;


    /**
     * Perform a reading action, but don't read more than the given size.
     *
     * @param in
     * @param size the size of this block
     * @throws IOException
     */
    protected abstract void onRead(DataInput in, int size) throws IOException;

    /**
     * Read the rest of the stream according to the invariant size.
     *
     * @param in
     * @param size
     */
    protected void onReadInvariant(DataInput in, int size) throws IOException {
    }

    /**
     * Write the data which follows the payload and is not covered by the hash.
     *
     * @param out
     */
    protected void onWriteInvariant(DataOutput out) throws IOException {

    }

    /**
     * Subclasses return true to make read and write handle the length-prefixed section after the
     * payload.
     */
    protected boolean hasInvariantData() {
        return false;
    }

    @Override
    public long getSize() {
        // Uncompressed payload size; 0 until read or write has set it.
        return sizeUncompressed;
    }

    /**
     * @return the compression which was used for export.
     */
    @Override
    public Compression getCompression() {
        return compression;
    }

    @Override
    public Options getOptions() {
        return options;
    }

    @Override
    public Hash getHash() {
        // The hash is set only by read or write, so a node just prepared with init has none yet.
        if (hash == null) {
            throw new Panic("hash is only available after bufferRead or write");
        }
        return hash;
    }

    @Override
    public NodeType getType() {
        return type;
    }
}
