package com.brilaro.wiz;

/**
 * A content addressed unit of storage: its hash covers its type and uncompressed content.
 */
public interface Node {
    /**
     * @return the uncompressed size of the payload in bytes
     */
    long getSize();

    Compression getCompression();

    Options getOptions();

    Hash getHash();

    NodeType getType();
}
