/*
 * Appends one text line per pack addition, pack removal or head update to a journal file, and
 * reads the lines back as typed entries in file order. Every write goes through a single
 * synchronized append. It opens the file in append mode, writes the line and a newline, and closes
 * the file again, so no stream stays open between calls. forEach parses each non-empty line into a
 * LogEntry subclass, keeps lines of unknown kind as plain entries, and stops early when the
 * visitor returns false. A logger without a file, such as NONE, ignores writes and replays
 * nothing.
 */
package com.brilaro.wiz.log;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Options;

import io.Base16;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import std.ExceptionalFunction;

/**
 * Journal of the pack files added to and removed from a repository and of every head update, one
 * line per event ("add <pack> <size>", "remove <pack>", "head <name> <commit>"). Replaying it gives
 * the packs and heads that the repository is expected to hold.
 */
public class PackLogger {
    /**
     * Records nothing and replays nothing.
     */
    public static final PackLogger NONE = new PackLogger(null);

    /**
     * Null means the logger neither writes nor reads.
     */
    private final File file;

    private PackLogger(File file) {
        this.file = file;
    }

    public void addPack(Hash pack, long size) throws IOException {
        append("add " + pack + " " + size);
    }

    /**
     * Unlike the other writers, a failure to record a removal is only logged as a warning and is
     * never thrown to the caller.
     */
    public void removePack(Hash pack) {
        try {
            append("remove " + pack);
        } catch (IOException e) {
            org.slf4j.LoggerFactory.getLogger(getClass()).warn("failed to log removal of {}", pack, e);
        }
    }

    public void setHead(String head, Hash commit) throws IOException {
        append("head " + head + " " + commit);
    }

    /**
     * Synchronized so that lines appended through one instance by concurrent callers are not
     * interleaved.
     */
    private synchronized void append(String line) throws IOException {
        if (file == null) {
            return;
        }
        // Append mode keeps the earlier lines, and closing the writer at the end of the try block
        // flushes the line to the file.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            w.write(line);
            w.write('\n');
        }
    }

    /**
     * Replays the log in order until the visitor returns false.
     */
    public void forEach(Options options, ExceptionalFunction<Boolean, LogEntry, IOException> visitor) throws IOException {
        if (file == null || !file.exists()) {
            return;
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Blank lines are skipped here; in parse they would fall through to the default
                // case as empty plain entries.
                if (line.isEmpty()) {
                    continue;
                }
                if (!visitor.apply(parse(line))) {
                    return;
                }
            }
        }
    }

    private static LogEntry parse(String line) throws IOException {
        // Fields are split on single spaces; for example "head main 0a1b" gives p = [head, main,
        // 0a1b].
        String[] p = line.split(" ");
        try {
            switch (p[0]) {
                case "add":
                    return new LogEntryPackAdd(hash(p[1]), Long.parseLong(p[2]));
                case "remove":
                    return new LogEntryPackRemove(hash(p[1]));
                case "head":
                    return new LogEntryHead(p[1], hash(p[2]));
                default:
                    return new LogEntry(line);
            }
        } catch (RuntimeException e) {
            throw new IOException("invalid pack log line: " + line, e);
        }
    }

    private static Hash hash(String s) {
        return new Hash(Base16.decode(s));
    }

    public void close() {
    }

    public interface Factory {
        /**
         * The constructor reference creates a logger that writes to the given file.
         */
        Factory TEXT = PackLogger::new;

        PackLogger createLogger(File file);
    }

    /**
     * A line of the log; lines of unknown kind are kept as they are.
     */
    public static class LogEntry {
        private final String text;

        LogEntry(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public static final class LogEntryPackAdd extends LogEntry {
        private final Hash packHash;
        private final long size;

        LogEntryPackAdd(Hash packHash, long size) {
            // The text is rebuilt from the fields in the same layout the writer methods use.
            super("add " + packHash + " " + size);
            this.packHash = packHash;
            this.size = size;
        }

        public Hash getPackHash() {
            return packHash;
        }

        public long getSize() {
            return size;
        }
    }

    public static final class LogEntryPackRemove extends LogEntry {
        private final Hash packHash;

        LogEntryPackRemove(Hash packHash) {
            super("remove " + packHash);
            this.packHash = packHash;
        }

        public Hash getPackHash() {
            return packHash;
        }
    }

    public static final class LogEntryHead extends LogEntry {
        private final String head;
        private final Hash commitHash;

        LogEntryHead(String head, Hash commitHash) {
            super("head " + head + " " + commitHash);
            this.head = head;
            this.commitHash = commitHash;
        }

        public String getHead() {
            return head;
        }

        public Hash getCommitHash() {
            return commitHash;
        }
    }
}
