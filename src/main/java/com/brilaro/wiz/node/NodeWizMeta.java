/*
 * Wraps the list of heads as a node payload. WizMeta serializes a version number, the head count,
 * and each head's name and commit hash, and parses the same layout back. The node reads and writes
 * only through WizMeta, so the format is defined in one place.
 */
package com.brilaro.wiz.node;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.root.Head;

import io.Streams;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The metadata a remote repository publishes: its heads.
 */
public final class NodeWizMeta extends AbsNode {
    private WizMeta meta;

    NodeWizMeta() {
    }

    void initMeta(WizMeta meta) {
        this.meta = meta;
    }

    @Override
    protected void onWrite(DataOutput out) throws IOException {
        meta.write(out);
    }

    @Override
    protected void onRead(DataInput in, int size) throws IOException {
        meta = WizMeta.read(getOptions(), in);
    }

    public WizMeta getMeta() {
        return meta;
    }

    public static final class WizMeta {
        private static final int VERSION = 1;
        private final List<Head> heads;

        public WizMeta(List<Head> heads) {
            // Stored as a copy; getHeads exposes only a read-only view.
            this.heads = new ArrayList<>(heads);
        }

        public List<Head> getHeads() {
            return Collections.unmodifiableList(heads);
        }

        @Nullable
        public Head getHead(String name) {
            // A linear search that returns the first head with the given name, or null when there
            // is none.
            for (Head h : heads) {
                if (h.getName().equals(name)) {
                    return h;
                }
            }
            return null;
        }

        public void write(DataOutput out) throws IOException {
            out.writeInt(VERSION);
            out.writeInt(heads.size());
            for (Head h : heads) {
                // writeUTF uses modified UTF-8 with a two-byte length prefix, which limits a name
                // to 65535 encoded bytes.
                out.writeUTF(h.getName());
                Streams.writeBytes(out, h.getCommit());
            }
        }

        public static WizMeta read(Options options, DataInput in) throws IOException {
            int version = in.readInt();
            // Any version other than the one written here is rejected, so a different layout fails
            // instead of being misread.
            if (version != VERSION) {
                throw new IOException("unsupported meta version " + version);
            }
            int count = in.readInt();
            if (count < 0) {
                throw new IOException("invalid head count " + count);
            }
            // Not presized from count, so a corrupt large count fails while reading rather than on
            // one big allocation.
            List<Head> heads = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                String name = in.readUTF();
                // The hash length is not stored in the stream; it comes from the configured hash
                // algorithm.
                byte[] b = new byte[options.getHashAlgorithm().getSize()];
                in.readFully(b);
                heads.add(new Head(name, new Hash(b)));
            }
            return new WizMeta(heads);
        }
    }
}
