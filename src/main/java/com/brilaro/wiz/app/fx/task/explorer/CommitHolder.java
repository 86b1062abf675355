/*
 * Wraps a commit hash and its loaded commit node, if any, so the commit can be listed with a text
 * label. The label is built from the commit time, the abbreviated hash and the commit message, and
 * an optional prefix can be put in front of it.
 */
package com.brilaro.wiz.app.fx.task.explorer;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.node.NodeCommit;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.Nullable;

public class CommitHolder {
    private final Hash hash;
    @Nullable
    private final NodeCommit commit;
    @Nullable
    private final String msg;
    private final static SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss:SSS");

    public CommitHolder(Hash hash, NodeCommit commit, @Nullable String msg) {
        this.hash = hash;
        this.commit = commit;
        this.msg = msg;
    }

    public Hash getHash() {
        return hash;
    }

    @Nullable
    public NodeCommit getNode() {
        return commit;
    }

    @Override
    public String toString() {
        // Without a node, only the first six hash characters are shown after "missing: ", and the
        // msg prefix is not applied.
        if (commit == null) {
            return "missing: " + hash.toString().substring(0, 6);
        }

        Date date = new Date(commit.getCommit().getTime());
        String s = sdf.format(date) + ": " + hash.toString().substring(0, 6) + " (" + commit.getCommit().getMessage() + ")";
        // When msg is set it is put directly before the label with no separator, for example msg
        // plus "01.02.2020, 10:00:00:000: abcdef (text)".
        if (msg != null) {
            return msg + s;
        }
        return s;
    }
}
