package com.brilaro.wiz.root;

import com.brilaro.wiz.Hash;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A named, movable reference to a commit, kept as a file under refs/heads that holds the commit
 * hash in hex.
 */
public final class Head extends Tag {

    public Head(String name, Hash commit) {
        super(name, commit);
    }

    /**
     * @return the names of all heads in dir, sorted; empty if dir does not exist
     */
    public static List<String> getHeads(File dir) {
        return getTags(dir);
    }

    /**
     * @return the head or null if it does not exist or cannot be parsed
     */
    @Nullable
    public static Head read(File dir, String name) {
        Hash h = readHash(dir, name);
        return h == null ? null : new Head(name, h);
    }

    /**
     * Replaces the file atomically, so readers see the old or the new commit.
     */
    public void write(File dir) throws IOException {
        writeHash(dir, getName(), getCommit());
    }
}
