package com.brilaro.wiz;

import std.HashCalculator;

/**
 * The hash of nodes and packs. The index layout of pack files assumes a 32-byte hash.
 */
public enum HashAlgorithm implements HashCalculator.Algorithm {
    SHA256("SHA-256", 32);

    private final String digestName;
    private final int size;

    HashAlgorithm(String digestName, int size) {
        this.digestName = digestName;
        this.size = size;
    }

    @Override
    public String getDigestName() {
        return digestName;
    }

    /**
     * @return the length of a hash in bytes
     */
    public int getSize() {
        return size;
    }
}
