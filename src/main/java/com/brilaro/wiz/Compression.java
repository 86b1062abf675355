package com.brilaro.wiz;

/**
 * Compression of a node payload. The id is stored in every node header. AutoGZIP is resolved at
 * write time to GZIP or None and never stored.
 */
public enum Compression {
    None(0),
    GZIP(1),
    SNAPPY(2),
    AutoGZIP(3);

    private static final Compression[] VALUES = values();

    private final byte id;

    Compression(int id) {
        this.id = (byte) id;
    }

    public byte getId() {
        return id;
    }

    public static Compression fromId(byte id) throws java.io.IOException {
        if (id < 0 || id >= VALUES.length) {
            throw new java.io.IOException("unknown compression " + id);
        }
        return VALUES[id];
    }
}
