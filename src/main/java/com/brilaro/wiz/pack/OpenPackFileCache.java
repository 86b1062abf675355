package com.brilaro.wiz.pack;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.node.RawNode;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Keeps the most recently used pack files of a repository open for reading; the least recently
 * used is closed when more than a few are open.
 */
public final class OpenPackFileCache {
    private static final int MAX_OPEN = 16;
    private final File repositoryFolder;
    private final Options options;
    private final Map<File, PackFileReader> readers = new LinkedHashMap<File, PackFileReader>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<File, PackFileReader> eldest) {
            if (size() > MAX_OPEN) {
                try {
                    eldest.getValue().close();
                } catch (IOException e) {
                    LoggerFactory.getLogger(OpenPackFileCache.class).warn("failed to close {}", eldest.getKey(), e);
                }
                return true;
            }
            return false;
        }
    };

    public OpenPackFileCache(File repositoryFolder, Options options) {
        this.repositoryFolder = repositoryFolder;
        this.options = options;
    }

    /**
     * Reads the stored bytes of the node from the given pack into node.
     */
    public synchronized void readFromPackFile(File pack, Hash hash, RawNode node) throws IOException {
        PackFileReader reader = readers.get(pack);
        if (reader == null) {
            reader = PackFileReader.open(options, pack);
            readers.put(pack, reader);
        }
        if (reader.readRaw(hash, node) == null) {
            throw new IOException("node " + hash + " is not in " + pack + " of " + repositoryFolder);
        }
    }
}
