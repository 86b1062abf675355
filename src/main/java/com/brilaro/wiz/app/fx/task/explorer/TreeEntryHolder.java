/*
 * Pairs a tree entry with an optional explicit hash and a status prefix that can be changed, so a
 * JavaFX list or tree cell can show the entry and relabel it later.
 */
package com.brilaro.wiz.app.fx.task.explorer;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.tree.TreeEntry;

import javax.annotation.Nullable;

/**
 * Provides a tree entry in a mutable manner to be usable in a JavaFx context
 */
public class TreeEntryHolder {

    private String status = "";
    private TreeEntry entry;
    private Hash hash;

    public TreeEntryHolder(Hash hash, TreeEntry entry) {
        this.entry = entry;
        this.hash = hash;
    }

    @Nullable
    public TreeEntry getEntry() {
        return entry;
    }

    public Hash getHash() {
        // A hash given to the constructor takes priority. Otherwise only entries of type Tree
        // return their object hash, and all other types return null.
        if (hash != null) {
            return hash;
        }
        switch (entry.getType()) {
            case Tree:
                return entry.getObject();
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        // Without a TreeEntry the label is the status followed by the first six hash characters.
        // Otherwise it is the status, the type, the name and the first six characters of the
        // object hash.
        if (entry == null) {
            return status + hash.toString().substring(0, 6);
        }
        return status + entry.getType() + ": " + entry.getName() + " [" + entry.getObject().toString().substring(0, 6) + "]";
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
