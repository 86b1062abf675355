/*
 * Opens a pack by reading its index once, then answers lookups by hash. The index gives each
 * node's offset and type, and a NodeSource seeks to that offset and hands out a buffered
 * DataInput. From there the node is parsed in full, copied raw, or read as a header only. A hash
 * that is not in the index yields null from every lookup method. Each call seeks the one shared
 * RandomAccessFile, so callers must serialize access, as OpenPackFileCache does through its
 * synchronized method.
 */
package com.brilaro.wiz.pack;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeReader;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.VisitResult;
import com.brilaro.wiz.node.FactoryNodes;
import com.brilaro.wiz.node.NodeIndex;
import com.brilaro.wiz.node.RawNode;
import com.brilaro.wiz.node.StatNode;
import com.brilaro.wiz.node.StatNodeBlob;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import std.ExceptionalFunction;

/**
 * Reads the nodes of a finished pack file through its index.
 */
public final class PackFileReader implements NodeReader, Closeable {
    private final Options options;
    private final File file;
    private final NodeIndex index;
    private final NodeSource source;
    private final FactoryNodes nodes;

    private PackFileReader(Options options, File file, NodeIndex index, NodeSource source) {
        this.options = options;
        this.file = file;
        this.index = index;
        this.source = source;
        // One factory per reader, built with the same options as the index.
        this.nodes = new FactoryNodes(options);
    }

    public static PackFileReader open(Options options, File file) throws IOException {
        // Fails if the file has no readable index; the file is opened for node reads only after
        // the index has been read.
        NodeIndex index = NodeIndex.read(options, file);
        return new PackFileReader(options, file, index, new NodeSource(file));
    }

    /**
     * @return true if the file starts with the pack magic and version
     */
    public static boolean isPackFile(Options options, File file) {
        // A file too short to hold the magic and the four-byte version is rejected without being
        // opened.
        if (!file.isFile() || file.length() < PackFileWriter.MAGIC.length + 4) {
            return false;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] magic = new byte[PackFileWriter.MAGIC.length];
            in.readFully(magic);
            return Arrays.equals(magic, PackFileWriter.MAGIC) && in.readInt() == PackFileWriter.VERSION;
        } catch (IOException e) {
            // Any read failure, such as a truncated header, counts as not a pack.
            return false;
        }
    }

    public File getFile() {
        return file;
    }

    /**
     * Visits the index entries in the order the nodes are stored, deleted ones included.
     */
    public void forEach(ExceptionalFunction<VisitResult, NodeIndex.IndexEntry, IOException> visitor) throws IOException {
        // Copies the index list so that sorting by offset leaves the index's own order untouched;
        // for example, offsets 900, 12 and 400 are visited as 12, 400, 900.
        List<NodeIndex.IndexEntry> entries = new ArrayList<>(index.asList());
        entries.sort(Comparator.comparingLong(NodeIndex.IndexEntry::getOffset));
        for (NodeIndex.IndexEntry e : entries) {
            if (visitor.apply(e) == VisitResult.Terminate) {
                return;
            }
        }
    }

    @Nullable
    @Override
    public NodeType getType(Hash id) {
        NodeIndex.IndexEntry e = index.get(id);
        return e == null ? null : e.getType();
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <N extends Node> N readNode(Hash id) throws IOException {
        NodeIndex.IndexEntry e = index.get(id);
        // The cast is unchecked, so a caller that expects the wrong node class gets a
        // ClassCastException where it uses the result.
        return e == null ? null : (N) nodes.parse(source.at(e.getOffset()));
    }

    @Nullable
    @Override
    public RawNode readRaw(Hash id, @Nullable RawNode buf) throws IOException {
        NodeIndex.IndexEntry e = index.get(id);
        return e == null ? null : readRaw(options, source, e.getOffset(), buf);
    }

    @Nullable
    @Override
    public <S extends StatNode> S readStat(Hash id, @Nullable S next) throws IOException {
        NodeIndex.IndexEntry e = index.get(id);
        return e == null ? null : readStat(options, source, e.getOffset(), next);
    }

    static RawNode readRaw(Options options, NodeSource source, long offset, @Nullable RawNode buf) throws IOException {
        // A buffer that is passed in is reused and its previous content replaced; otherwise a new
        // RawNode is created.
        RawNode raw = buf == null ? new RawNode() : buf;
        raw.read(options, source.at(offset));
        return raw;
    }

    @SuppressWarnings("unchecked")
    static <S extends StatNode> S readStat(Options options, NodeSource source, long offset, @Nullable S next) throws IOException {
        DataInput in = source.at(offset);
        // The type byte is read here because StatNode.read expects the stream positioned after it;
        // the type also selects StatNodeBlob for blobs when no instance is passed.
        NodeType type = NodeType.fromId(in.readByte());
        // A reused instance keeps its class, so passing a plain StatNode for a blob skips the
        // blob's encoding details.
        S stat = next;
        if (stat == null) {
            stat = (S) (type == NodeType.Blob ? new StatNodeBlob() : new StatNode());
        }
        stat.read(options, type, in);
        return stat;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    /**
     * Buffered reading from any position of a file.
     */
    static final class NodeSource implements Closeable {
        private final RandomAccessFile file;

        NodeSource(File f) throws IOException {
            file = new RandomAccessFile(f, "r");
        }

        DataInput at(long offset) throws IOException {
            // Each call moves the single file pointer, so a DataInput returned by an earlier call
            // is no longer positioned correctly once another call seeks.
            file.seek(offset);
            // read through the file itself: an interrupted reader would close the file's channel,
            // and with it the pack for every other reader
            InputStream in = new InputStream() {
                @Override
                public int read() throws IOException {
                    return file.read();
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return file.read(b, off, len);
                }
            };
            // The 8 KiB buffer may read past the end of the node; that does not matter, because
            // every call seeks again.
            return new DataInputStream(new BufferedInputStream(in, 8192));
        }

        @Override
        public void close() throws IOException {
            file.close();
        }
    }
}
