/*
 * Stores each row as a blob whose path fans out by the key's hash, and answers queries through the
 * MDBDSL statement chain. onOpen must run first: it builds or loads the column index, reads the
 * fanout depth and allocates the reusable buffers that update and the DSL rely on. update fills a
 * reused entry through the caller's procedure and writes its bytes to the key's path in the stage.
 */
package com.brilaro.wiz.relational.magedb;

import com.brilaro.wiz.Name;
import com.brilaro.wiz.NamePath;
import com.brilaro.wiz.pack.UnionStage;
import com.brilaro.wiz.relational.Entry;
import com.brilaro.wiz.relational.RelationalEngine;
import com.brilaro.wiz.relational.WizDBTransaction;
import com.brilaro.wiz.relational.WizDBTxContext;

import io.RandomAccessArray;

import java.io.IOException;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Procedure;

/**
 * MageDB implements the wiz.relational.RelationalEngine SPI.
 */
public class MageDB implements RelationalEngine {
    private RandomAccessArray tmp; // use wise
    private int fanoutDepth;
    private NamePath root;
    private WriteableEntry tmpEntry; // use wise
    private ColumnIndex index;
    private WizDBTxContext context;
    private UnionStage unionStage;

    @Override
    public void onOpen(WizDBTxContext tx) throws IOException {
        this.context = tx;
        this.root = tx.getDataRoot();

        // On creation the index is built from the schema's "columns" list in order, so column i is
        // the i-th listed name, and saved under the meta root; otherwise the saved index is
        // loaded.
        if (tx.getSchemaInfo().isCreating()) {
            LoggerFactory.getLogger(getClass()).info("rebuilding column index");

            List<String> columns = tx.getSchemaInfo().getList("columns");
            index = ColumnIndex.createEmpty();
            for (String s : columns) {
                index.put(s);
            }

            index.write(tx.getMetaRoot(), tx.getStage());
        } else {
            index = ColumnIndex.parse(tx.getMetaRoot(), tx.getStage());
        }

        fanoutDepth = tx.getSchemaInfo().getInt("fanout");

        tmp = new RandomAccessArray();
        tmpEntry = new WriteableEntry();
        unionStage = tx.getStage();
    }


    public WizDBTxContext getContext() {
        return context;
    }

    ColumnIndex getIndex() {
        return index;
    }

    UnionStage getStage(){
        return unionStage;
    }

    @Override
    public void onClose(WizDBTransaction tx) {
        this.context = null;
    }


    @Override
    public WizDBTransaction.Table createTableStatement(UnionStage unionStage) {
        return new MDBDSL.MDBTable(this);
    }

    @Override
    public void update(String key, Procedure<Entry> procedure) throws IOException {
        synchronized (unionStage){ // serializes use of the shared tmp buffers
            NamePath path = getPath(fanoutDepth, key);
            // The shared entry is bound to this key and index before the procedure fills it, and
            // its bytes are serialized only after the procedure returns.
            tmpEntry.reset(index, key);
            procedure.apply(tmpEntry);


            unionStage.write(path, out -> {
                tmp.setLength(0);
                tmpEntry.write(tmp);
                out.write(tmp.getBuffer(), 0, tmp.getBufferSize());
                return null;
            });
        }
    }

    /**
     * Takes one byte of the key's hash per level, lowest byte first, then the key as leaf name;
     * with depth 2 and hashCode 0x1234ABCD the levels are the single bytes 0xCD then 0xAB,
     * followed by the key, and depth 0 puts the key directly under root.
     */
    private NamePath getPath(int depth, String key) {
        int hc = key.hashCode();
        Name[] names = new Name[depth + 1];
        for (int i = 0; i < depth; i++) {
            byte[] p = new byte[1];
            p[0] = (byte) (hc & 0xFF);
            hc = hc >> 8;
            names[i] = new Name(p, false);
        }

        names[depth] = Name.create(key);
        return root.concat(NamePath.wrap(names));
    }

}
