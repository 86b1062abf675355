package com.brilaro.wiz.node;

import com.brilaro.wiz.Options;

import java.io.DataInput;
import java.io.IOException;

import javax.annotation.Nullable;

/**
 * The header of a stored blob together with its encoding and, for references, the hash of its
 * hash list.
 */
public final class StatNodeBlob extends StatNode {
    private NodeBlob.DataEncoding encoding;
    private byte[] reference;

    @Override
    protected void readInvariant(Options options, DataInput in, int size) throws IOException {
        if (size < 1) {
            throw new IOException("invalid invariant size " + size);
        }
        encoding = NodeBlob.DataEncoding.fromId(in.readByte());
        if (encoding == NodeBlob.DataEncoding.Reference) {
            int hashSize = options.getHashAlgorithm().getSize();
            if (reference == null || reference.length != hashSize) {
                reference = new byte[hashSize];
            }
            in.readFully(reference);
            skip(in, size - 1 - hashSize);
        } else {
            skip(in, size - 1);
        }
    }

    public NodeBlob.DataEncoding getEncoding() {
        return encoding;
    }

    /**
     * Only for the Reference encoding: the bytes of the hash list's hash. The array belongs to this
     * instance and is overwritten by the next read; copy it to keep it.
     */
    @Nullable
    public byte[] getReferenceHash() {
        return encoding == NodeBlob.DataEncoding.Reference ? reference : null;
    }
}
