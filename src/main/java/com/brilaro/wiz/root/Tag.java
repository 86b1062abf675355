/*
 * Stores each reference as a small text file named after it in a directory: writeHash puts the
 * commit's string form through a dot-prefixed temporary file and an atomic rename, readHash trims
 * and Base16-decodes the content, and getTags lists the names. Head reuses these static helpers
 * for branch files.
 */
package com.brilaro.wiz.root;

import com.brilaro.wiz.Hash;

import io.Base16;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A named reference to a commit, kept as a file under refs/tags that holds the commit hash in hex.
 */
public class Tag {
    private final String name;
    private final Hash commit;

    public Tag(String name, Hash commit) {
        this.name = name;
        this.commit = commit;
    }

    public String getName() {
        return name;
    }

    public Hash getCommit() {
        return commit;
    }

    /**
     * @return the names of all files in dir, sorted; empty if dir does not exist
     */
    public static List<String> getTags(File dir) {
        List<String> names = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Dot-prefixed names are skipped, which also hides the ".name.tmp" files writeHash
                // leaves while writing; directories are skipped too.
                if (f.isFile() && !f.getName().startsWith(".")) {
                    names.add(f.getName());
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    @Nullable
    public static Tag read(File dir, String name) {
        Hash h = readHash(dir, name);
        return h == null ? null : new Tag(name, h);
    }

    @Nullable
    static Hash readHash(File dir, String name) {
        try {
            // Trimming lets a trailing newline or spaces in the file still decode.
            String s = new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8).trim();
            if (s.isEmpty()) {
                return null;
            }
            return new Hash(Base16.decode(s));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static void writeHash(File dir, String name, Hash commit) throws IOException {
        // mkdirs also creates missing parents; the isDirectory check first avoids treating an
        // existing directory as a failure.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // The temporary file sits in the target directory so the move stays on one file system,
        // which ATOMIC_MOVE needs.
        File tmp = new File(dir, "." + name + ".tmp");
        Files.write(tmp.toPath(), commit.toString().getBytes(StandardCharsets.UTF_8));
        // Readers see either the old file or the complete new one, never a partial write; where
        // the file system cannot move atomically, Files.move throws instead.
        Files.move(tmp.toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    @Override
    public String toString() {
        return name + " -> " + commit;
    }
}
