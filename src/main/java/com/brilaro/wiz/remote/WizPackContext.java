package com.brilaro.wiz.remote;

import com.brilaro.wiz.Options;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import std.ExceptionalFunction;

/**
 * The local side of a transfer: the packs a repository holds and the place new ones go.
 */
public interface WizPackContext {

    Options getOptions();

    List<WizPackFile> getPacks() throws IOException;

    /**
     * Stores the pack read from in under its id.
     */
    void addPack(String id, InputStream in) throws IOException;

    /**
     * Hands the content of the pack to the reader.
     */
    <R> R getPack(String id, ExceptionalFunction<R, InputStream, IOException> reader) throws IOException;

    /**
     * @param progress 0 to 1
     */
    void publishProgress(float progress);
}
