package com.brilaro.wiz;

import com.brilaro.wiz.exception.ChecksumMismatchException;
import com.brilaro.wiz.exception.NodeNotFoundException;
import com.brilaro.wiz.exception.WrongNodeTypeException;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeBlock;
import com.brilaro.wiz.node.NodeHashList;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.annotation.Nullable;

import std.ExceptionalFunction;
import std.HashCalculator;
import std.Lang;

/**
 * Reads the content of a blob as a stream, from its embedded data or from the blocks of its hash
 * list. The content is checked against the blob's stream hash when the stream reaches its end.
 */
public class BlobReader {
    /**
     * String: blob = 0x62, 0x6c, 0x6f, 0x62; hashed in front of the content of every blob.
     */
    public static final byte[] BLOB_PREFIX = {0x62, 0x6c, 0x6f, 0x62};

    private final Options options;
    private final NodeReader reader;

    public BlobReader(Options options, NodeReader reader) {
        this.options = options;
        this.reader = reader;
    }

    /**
     * A source of bytes that can be read at any position.
     */
    public interface DataBuffer {
        /**
         * Copies up to len bytes from position src into dest.
         *
         * @return the number of bytes copied
         */
        int bufferRead(int src, byte[] dest, int destOff, int len) throws IOException;

        int bufferSize() throws IOException;
    }

    /**
     * @return null if hash is null or no such node exists, otherwise the blob and the value of the
     * callback
     */
    @Nullable
    public <R> BlobWriter.StreamInfo<R> readStream(@Nullable Hash hash, ExceptionalFunction<R, InputStream, IOException> callback) throws IOException, NodeNotFoundException, ChecksumMismatchException, WrongNodeTypeException {
        if (hash == null) {
            return null;
        }
        Node node = reader.readNode(hash);
        if (node == null) {
            return null;
        }
        if (!(node instanceof NodeBlob)) {
            throw new WrongNodeTypeException(NodeType.Blob, node.getType());
        }
        NodeBlob blob = (NodeBlob) node;
        BlobStream in = new BlobStream(blob);
        try {
            return new BlobWriter.StreamInfo<>(blob, callback.apply(in));
        } finally {
            in.close();
        }
    }

    private final class BlobStream extends InputStream {
        private final NodeBlob blob;
        private final HashCalculator hashCalculator;
        private final List<Hash> blocks;
        private int nextBlock;
        private DataBuffer current;
        private int pos;
        private long total;
        private boolean verified;
        private final byte[] one = new byte[1];

        BlobStream(NodeBlob blob) throws IOException {
            this.blob = blob;
            hashCalculator = Lang.getHashCalculator(options.getHashAlgorithm());
            hashCalculator.update(BLOB_PREFIX);
            if (blob.getEncoding() == NodeBlob.DataEncoding.Reference) {
                NodeHashList list = reader.readNode(blob.getRootNode());
                if (list == null) {
                    throw new NodeNotFoundException(blob.getRootNode());
                }
                blocks = list.getChildren();
            } else {
                blocks = null;
                current = blob;
            }
        }

        private boolean advance() throws IOException {
            while (current == null || pos >= current.bufferSize()) {
                if (blocks == null || nextBlock >= blocks.size()) {
                    return false;
                }
                Hash h = blocks.get(nextBlock++);
                NodeBlock block = reader.readNode(h);
                if (block == null) {
                    throw new NodeNotFoundException(h);
                }
                current = block;
                pos = 0;
            }
            return true;
        }

        @Override
        public int read() throws IOException {
            int n = read(one, 0, 1);
            return n < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            if (!advance()) {
                verify();
                return -1;
            }
            int n = current.bufferRead(pos, b, off, len);
            pos += n;
            total += n;
            hashCalculator.update(b, off, n);
            return n;
        }

        private void verify() throws ChecksumMismatchException {
            if (verified) {
                return;
            }
            verified = true;
            hashCalculator.update(total);
            Hash actual = new Hash(hashCalculator.getHashBytes());
            if (total != blob.getStreamSize() || !actual.equals(blob.getStreamHash())) {
                throw new ChecksumMismatchException("blob " + blob.getHash() + " has content " + actual + " of " + total + " bytes");
            }
        }
    }
}
