package com.brilaro.wiz.relational;

import com.brilaro.wiz.pack.UnionStage;

import java.io.IOException;

import std.Procedure;

/**
 * Stores the rows of one table inside the tree of a stage.
 */
public interface RelationalEngine {

    /**
     * Binds the engine to the table described by the context; a creating schema sets the table up.
     */
    void onOpen(WizDBTxContext context) throws IOException;

    void onClose(WizDBTransaction tx);

    WizDBTransaction.Table createTableStatement(UnionStage stage);

    /**
     * Replaces the row of key by the entry the procedure fills.
     */
    void update(String key, Procedure<Entry> procedure) throws IOException;
}
