/*
 * Holds a run of blob bytes, written and read as the raw node payload, and serves those bytes to a
 * blob reader by offset through bufferRead.
 */
package com.brilaro.wiz.node;

import com.brilaro.wiz.BlobReader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A block of blob content, at most the maximum block size long.
 */
public final class NodeBlock extends AbsNode implements BlobReader.DataBuffer {
    private byte[] data;
    private int length;

    NodeBlock() {
    }

    void initBlock(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    @Override
    protected void onWrite(DataOutput out) throws IOException {
        out.write(data, 0, length);
    }

    @Override
    protected void onRead(DataInput in, int size) throws IOException {
        // The payload size from the header sets the array size, so after reading, the block fills
        // its array exactly.
        data = new byte[size];
        in.readFully(data);
        length = size;
    }

    @Override
    public int bufferRead(int src, byte[] dest, int destOff, int len) {
        // Copies at most the bytes left after src; for example, with length 100, src 90 and len
        // 32, it copies 10.
        int x = Math.min(len, length - src);
        System.arraycopy(data, src, dest, destOff, x);
        return x;
    }

    @Override
    public int bufferSize() {
        return length;
    }
}
