package com.brilaro.wiz.pack;

import com.brilaro.wiz.BlobWriter;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.NodeReader;
import com.brilaro.wiz.Options;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import std.ExceptionalFunction;

/**
 * A folder of pack files that nodes are written into and read back from. Written nodes become a
 * finished pack, named by the hex entries hash of its index, on flush or close.
 */
public interface VolumeLocal extends VolumeWriteable, NodeReader {

    /**
     * Opens the volume in folder, creating the folder if needed; packs already there are read.
     */
    static VolumeLocal open(Options options, File folder) {
        return new PackVolume(options, folder);
    }

    File getFolder();

    /**
     * Writes the stream of the writer as a blob.
     */
    <R> BlobWriter.StreamInfo<R> putBlob(ExceptionalFunction<R, OutputStream, IOException> writer) throws IOException;

    /**
     * @return the finished pack files of this volume
     */
    List<File> getPacks() throws IOException;

    /**
     * Finishes the pack being written, if any.
     */
    void flush() throws IOException;

    /**
     * Finishes the pack being written; a later write starts a new pack.
     */
    void close() throws IOException;

    /**
     * Marks the blob as deleted if it lies in the pack being written, so a repack drops it.
     */
    void deleteBlob(Hash blob) throws IOException;
}
