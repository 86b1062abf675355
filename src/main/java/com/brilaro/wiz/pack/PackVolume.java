/*
 * Serves one folder as a node store. Finished packs are opened as readers once, on first use, and
 * new nodes go to a single PackFileWriter on a file named ".pending", created on the first write.
 * flush closes that writer, then deletes the file if it holds no nodes or renames it to its pack
 * hash and opens it as a reader. Lookups ask the pending writer first, then the finished packs in
 * insertion order, and return the first hit. The non-private methods other than putBlob and
 * getFolder are synchronized on the volume.
 */
package com.brilaro.wiz.pack;

import com.brilaro.wiz.BlobWriter;
import com.brilaro.wiz.Compression;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.node.BufferedNode;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeBlock;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeHashList;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.node.NodeWizMeta;
import com.brilaro.wiz.node.RawNode;
import com.brilaro.wiz.node.StatNode;
import com.brilaro.wiz.tree.Tree;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import std.ExceptionalFunction;

/**
 * The {@link VolumeLocal} of a folder: finished packs lie in the folder under their hex name, the
 * pack being written under ".pending".
 */
final class PackVolume implements VolumeLocal {
    private final Options options;
    private final File folder;
    /**
     * LinkedHashMap keeps the lookup order: sorted names from openPacks, then packs finished
     * later.
     */
    private final Map<File, PackFileReader> finished = new LinkedHashMap<>();
    @Nullable
    private PackFileWriter writer;
    /**
     * Set once the folder has been scanned; close clears it so the next use scans again.
     */
    private boolean opened;

    PackVolume(Options options, File folder) {
        this.options = options;
        this.folder = folder;
    }

    private synchronized void openPacks() throws IOException {
        if (opened) {
            return;
        }
        // The folder is created on first use rather than in the constructor.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        for (File f : listPacks()) {
            // Skips files that already have a reader, so one pack is not opened twice.
            if (!finished.containsKey(f)) {
                finished.put(f, PackFileReader.open(options, f));
            }
        }
        opened = true;
    }

    private List<File> listPacks() {
        List<File> packs = new ArrayList<>();
        // listFiles returns null for a missing or unreadable folder, which yields no packs.
        File[] files = folder.listFiles();
        if (files != null) {
            // Sorting fixes the lookup order independently of how the file system lists the
            // folder.
            Arrays.sort(files);
            for (File f : files) {
                // The leading-dot test keeps ".pending" out; isPackFile filters the remaining
                // files.
                if (f.isFile() && !f.getName().startsWith(".") && PackFileReader.isPackFile(options, f)) {
                    packs.add(f);
                }
            }
        }
        return packs;
    }

    private synchronized PackFileWriter writer() throws IOException {
        openPacks();
        if (writer == null) {
            // create truncates, so a ".pending" left in the folder from earlier is overwritten.
            writer = PackFileWriter.create(options, new File(folder, ".pending"));
        }
        return writer;
    }

    @Override
    public File getFolder() {
        return folder;
    }

    @Override
    public <R> BlobWriter.StreamInfo<R> putBlob(ExceptionalFunction<R, OutputStream, IOException> callback) throws IOException {
        return new BlobWriter(options, this, this).writeStream(callback);
    }

    @Override
    public synchronized List<File> getPacks() {
        // Lists the folder afresh each time instead of returning the opened readers.
        return listPacks();
    }

    @Override
    public synchronized void flush() throws IOException {
        if (writer == null) {
            return;
        }
        PackFileWriter w = writer;
        // Cleared before close, so even if close fails the next write starts a new ".pending".
        writer = null;
        w.close();
        File tmp = new File(folder, ".pending");
        // A pack with no nodes is deleted instead of being named.
        if (w.getCount() == 0) {
            if (!tmp.delete()) {
                throw new IOException("cannot delete " + tmp);
            }
            return;
        }
        // The name is the pack hash, which depends only on the node hashes and their order.
        File dst = new File(folder, w.getCurrentHash().toString());
        if (!tmp.renameTo(dst)) {
            throw new IOException("cannot rename " + tmp + " to " + dst);
        }
        // Opens the renamed file as a reader so its nodes stay readable now that the writer is
        // gone.
        finished.put(dst, PackFileReader.open(options, dst));
    }

    @Override
    public synchronized void close() throws IOException {
        flush();
        for (PackFileReader r : finished.values()) {
            r.close();
        }
        finished.clear();
        // Lets the next call reopen the packs in the folder.
        opened = false;
    }

    @Override
    public synchronized void deleteBlob(Hash blob) {
        // Only the pending pack can be marked; with no writer, or a blob in a finished pack,
        // nothing changes, and the result of markDeleted is ignored.
        if (writer != null) {
            writer.markDeleted(blob);
        }
    }

    @Override
    public synchronized NodeHashList writeHashList(List<Hash> hashes) throws IOException {
        // writer() opens the packs and the pending file on demand.
        return writer().writeHashList(hashes);
    }

    @Override
    public synchronized NodeBlob writeBlob(Hash streamHash, long streamLength, Hash rootNode) throws IOException {
        return writer().writeBlob(streamHash, streamLength, rootNode);
    }

    @Override
    public synchronized NodeBlob writeBlob(byte[] data, int offset, int len) throws IOException {
        return writer().writeBlob(data, offset, len);
    }

    @Override
    public synchronized NodeCommit writeCommit(NodeCommit.Commit commit) throws IOException {
        return writer().writeCommit(commit);
    }

    @Override
    public synchronized NodeTree writeTree(Tree tree) throws IOException {
        return writer().writeTree(tree);
    }

    @Override
    public synchronized NodeBlock writeBlock(Compression compression, byte[] data) throws IOException {
        return writer().writeBlock(compression, data);
    }

    @Override
    public synchronized NodeWizMeta writeWizMeta(NodeWizMeta.WizMeta meta) throws IOException {
        return writer().writeWizMeta(meta);
    }

    @Override
    public synchronized void writeRaw(RawNode rawNode) throws IOException {
        writer().writeRaw(rawNode);
    }

    @Override
    public synchronized <N extends Node> N writeNode(BufferedNode<N> blueprint) throws IOException {
        return writer().writeNode(blueprint);
    }

    @Nullable
    @Override
    public synchronized NodeType getType(Hash id) throws IOException {
        // Ensures finished packs are loaded even if nothing has been written yet.
        openPacks();
        // The pending pack is asked first; a hash found there is not looked up in finished packs.
        if (writer != null) {
            NodeType t = writer.getType(id);
            if (t != null) {
                return t;
            }
        }
        for (PackFileReader r : finished.values()) {
            NodeType t = r.getType(id);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public synchronized <N extends Node> N readNode(Hash id) throws IOException {
        openPacks();
        if (writer != null) {
            N n = writer.readNode(id);
            if (n != null) {
                return n;
            }
        }
        for (PackFileReader r : finished.values()) {
            N n = r.readNode(id);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public synchronized RawNode readRaw(Hash id, @Nullable RawNode buf) throws IOException {
        openPacks();
        if (writer != null) {
            RawNode n = writer.readRaw(id, buf);
            if (n != null) {
                return n;
            }
        }
        for (PackFileReader r : finished.values()) {
            RawNode n = r.readRaw(id, buf);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public synchronized <S extends StatNode> S readStat(Hash id, @Nullable S next) throws IOException {
        openPacks();
        if (writer != null) {
            S n = writer.readStat(id, next);
            if (n != null) {
                return n;
            }
        }
        for (PackFileReader r : finished.values()) {
            S n = r.readStat(id, next);
            if (n != null) {
                return n;
            }
        }
        return null;
    }
}
