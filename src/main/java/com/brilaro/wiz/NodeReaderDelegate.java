/*
 * Chains NodeReaders so that each lookup tries them in the given order and returns the first
 * non-null answer, or null when none knows the hash. The second factory pairs a local volume with
 * a separate reader. Every write and volume operation goes to the destination, while the read
 * methods and putBlob's BlobWriter look up existing nodes through the reader.
 */
package com.brilaro.wiz;

import com.brilaro.wiz.node.BufferedNode;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeBlock;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeHashList;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.node.NodeWizMeta;
import com.brilaro.wiz.node.RawNode;
import com.brilaro.wiz.node.StatNode;
import com.brilaro.wiz.pack.VolumeLocal;
import com.brilaro.wiz.tree.Tree;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.annotation.Nullable;

import std.ExceptionalFunction;

/**
 * Reads through several readers in order; the first that knows a hash answers.
 */
public final class NodeReaderDelegate implements NodeReader {
    /**
     * Searched in array order, so the earlier reader wins when several know a hash.
     */
    private final NodeReader[] readers;

    private NodeReaderDelegate(NodeReader[] readers) {
        this.readers = readers;
    }

    public static NodeReader create(NodeReader... readers) {
        // The varargs array is cloned so that later changes to the caller's array cannot alter the
        // search order; an empty chain answers null to every lookup.
        return new NodeReaderDelegate(readers.clone());
    }

    /**
     * A volume that writes into dst and reads through reader, so that blobs written through it
     * reuse the nodes that reader already knows.
     */
    public static VolumeLocal create(Options options, VolumeLocal dst, NodeReader reader) {
        return new DelegatedVolume(options, dst, reader);
    }

    @Nullable
    @Override
    public NodeType getType(Hash id) throws IOException {
        // An exception from any reader ends the search at once, and later readers are not tried.
        for (NodeReader r : readers) {
            NodeType t = r.getType(id);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public <N extends Node> N readNode(Hash id) throws IOException {
        for (NodeReader r : readers) {
            // A null from one reader moves on to the next one.
            N n = r.readNode(id);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public RawNode readRaw(Hash id, @Nullable RawNode buf) throws IOException {
        for (NodeReader r : readers) {
            // The same caller buffer is offered to each reader in turn until one of them answers.
            RawNode n = r.readRaw(id, buf);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public <S extends StatNode> S readStat(Hash id, @Nullable S next) throws IOException {
        for (NodeReader r : readers) {
            S n = r.readStat(id, next);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    /**
     * Splits the volume role: writes, flush, close, deletion and pack listing go to dst, while
     * getType and the read methods ask only reader. Nodes written to dst are therefore readable
     * here only if reader also covers dst.
     */
    private static final class DelegatedVolume implements VolumeLocal {
        private final Options options;
        private final VolumeLocal dst;
        private final NodeReader reader;

        DelegatedVolume(Options options, VolumeLocal dst, NodeReader reader) {
            this.options = options;
            this.dst = dst;
            this.reader = reader;
        }

        @Override
        public File getFolder() {
            return dst.getFolder();
        }

        @Override
        public <R> BlobWriter.StreamInfo<R> putBlob(ExceptionalFunction<R, OutputStream, IOException> writer) throws IOException {
            // A new BlobWriter is made for each call; it looks up nodes through reader, writes to
            // dst, and takes its settings from options.
            return new BlobWriter(options, reader, dst).writeStream(writer);
        }

        @Override
        public List<File> getPacks() throws IOException {
            return dst.getPacks();
        }

        @Override
        public void flush() throws IOException {
            dst.flush();
        }

        @Override
        public void close() throws IOException {
            // Closing the wrapper closes dst itself, so any other holder of dst sees it closed.
            dst.close();
        }

        @Override
        public void deleteBlob(Hash blob) throws IOException {
            dst.deleteBlob(blob);
        }

        @Override
        public NodeHashList writeHashList(List<Hash> hashes) throws IOException {
            return dst.writeHashList(hashes);
        }

        @Override
        public NodeBlob writeBlob(Hash streamHash, long streamLength, Hash rootNode) throws IOException {
            return dst.writeBlob(streamHash, streamLength, rootNode);
        }

        @Override
        public NodeBlob writeBlob(byte[] data, int offset, int len) throws IOException {
            return dst.writeBlob(data, offset, len);
        }

        @Override
        public NodeCommit writeCommit(NodeCommit.Commit commit) throws IOException {
            return dst.writeCommit(commit);
        }

        @Override
        public NodeTree writeTree(Tree tree) throws IOException {
            return dst.writeTree(tree);
        }

        @Override
        public NodeBlock writeBlock(Compression compression, byte[] data) throws IOException {
            return dst.writeBlock(compression, data);
        }

        @Override
        public NodeWizMeta writeWizMeta(NodeWizMeta.WizMeta meta) throws IOException {
            return dst.writeWizMeta(meta);
        }

        @Override
        public void writeRaw(RawNode rawNode) throws IOException {
            dst.writeRaw(rawNode);
        }

        @Override
        public <N extends Node> N writeNode(BufferedNode<N> blueprint) throws IOException {
            return dst.writeNode(blueprint);
        }

        @Nullable
        @Override
        public NodeType getType(Hash id) throws IOException {
            // Reads bypass dst entirely and ask reader alone.
            return reader.getType(id);
        }

        @Nullable
        @Override
        public <N extends Node> N readNode(Hash id) throws IOException {
            return reader.readNode(id);
        }

        @Nullable
        @Override
        public RawNode readRaw(Hash id, @Nullable RawNode buf) throws IOException {
            return reader.readRaw(id, buf);
        }

        @Nullable
        @Override
        public <S extends StatNode> S readStat(Hash id, @Nullable S next) throws IOException {
            return reader.readStat(id, next);
        }
    }
}
