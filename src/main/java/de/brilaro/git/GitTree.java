/*
 * Holds the entries of one git tree object, decoded by parse into mode, name and hex SHA-1
 * triples. parse walks the bytes entry by entry: the ASCII mode up to a space, the UTF-8 name up
 * to a NUL, then 20 raw bytes turned into 40 hex characters. The entry list is wrapped
 * unmodifiable, and instances come only from parse.
 */
package de.brilaro.git;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A git tree object: entries of mode, name and object SHA-1.
 */
public final class GitTree {
    private final List<GitTreeEntry> entries;

    private GitTree(List<GitTreeEntry> entries) {
        this.entries = entries;
    }

    public List<GitTreeEntry> getEntries() {
        return entries;
    }

    /**
     * Parses the content of a tree object: per entry "&lt;octal mode&gt; &lt;name&gt;\0" and the
     * 20 raw bytes of the SHA-1.
     */
    static GitTree parse(byte[] content) {
        List<GitTreeEntry> entries = new ArrayList<>();
        int pos = 0;
        while (pos < content.length) {
            int space = indexOf(content, (byte) ' ', pos);
            // Searching from the space is enough because a mode holds no NUL. The name then spans
            // space+1 up to nul, leaving out both separators.
            int nul = indexOf(content, (byte) 0, space);
            String mode = new String(content, pos, space - pos, StandardCharsets.US_ASCII);
            String name = new String(content, space + 1, nul - space - 1, StandardCharsets.UTF_8);
            StringBuilder sha = new StringBuilder(40);
            // Masking with 0xFF makes a byte of -1 print as ff rather than ffffffff.
            for (int i = nul + 1; i < nul + 21; i++) {
                sha.append(String.format("%02x", content[i] & 0xFF));
            }
            entries.add(new GitTreeEntry(Mode.fromOctal(mode), name, sha.toString()));
            // The next entry starts right after the 20 hash bytes. For example, a NUL at 14 puts
            // the hash at 15 to 34 and the next mode at 35.
            pos = nul + 21;
        }
        return new GitTree(Collections.unmodifiableList(entries));
    }

    /**
     * Running off the end means the entry is cut short, so parsing stops with
     * IllegalArgumentException.
     */
    private static int indexOf(byte[] b, byte v, int from) {
        for (int i = from; i < b.length; i++) {
            if (b[i] == v) {
                return i;
            }
        }
        throw new IllegalArgumentException("malformed tree object");
    }

    public enum Mode {
        DIRECTORY,
        REGULAR_FILE,
        EXECUTABLE_FILE,
        SYMLINK,
        GITLINK;

        /**
         * Matches the exact strings git writes, so a directory appears as 40000 with no leading
         * zero. Anything else, including 160000, maps to GITLINK.
         */
        static Mode fromOctal(String mode) {
            switch (mode) {
                case "40000":
                    return DIRECTORY;
                case "100644":
                    return REGULAR_FILE;
                case "100755":
                    return EXECUTABLE_FILE;
                case "120000":
                    return SYMLINK;
                default:
                    return GITLINK;
            }
        }
    }

    public static final class GitTreeEntry {
        private final Mode mode;
        private final String name;
        private final String sha1;

        GitTreeEntry(Mode mode, String name, String sha1) {
            this.mode = mode;
            this.name = name;
            this.sha1 = sha1;
        }

        public Mode getMode() {
            return mode;
        }

        public String getName() {
            return name;
        }

        public String getSha1() {
            return sha1;
        }
    }
}
