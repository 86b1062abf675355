package com.brilaro.wiz.ser;

/**
 * A window of a byte array: offset and length within a backing array that is reused.
 */
public final class Arr {
    private byte[] array;
    private int offset;
    private int length;

    public Arr(byte[] array) {
        this.array = array;
        this.length = array.length;
    }

    public byte[] getArray() {
        return array;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
