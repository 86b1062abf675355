package com.brilaro.wiz.remote;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeWizMeta;

import java.util.List;

import javax.annotation.Nullable;

/**
 * How a head of a repository stands against a remote: the remote metadata, the local head commit,
 * the packs on each side and the commits each side lacks.
 */
public final class RemoteStatus {
    private final String branch;
    @Nullable
    private final NodeWizMeta.WizMeta remoteWizMeta;
    @Nullable
    private final NodeCommit localHead;
    private final List<WizPackFile> packsLocal;
    private final List<WizPackFile> packsRemote;
    private final List<Hash> ahead;
    private final List<Hash> behind;

    public RemoteStatus(String branch, @Nullable NodeWizMeta.WizMeta remoteWizMeta, @Nullable NodeCommit localHead, List<WizPackFile> packsLocal, List<WizPackFile> packsRemote,
                        List<Hash> ahead, List<Hash> behind) {
        this.branch = branch;
        this.remoteWizMeta = remoteWizMeta;
        this.localHead = localHead;
        this.packsLocal = packsLocal;
        this.packsRemote = packsRemote;
        this.ahead = ahead;
        this.behind = behind;
    }

    public String getBranch() {
        return branch;
    }

    @Nullable
    public NodeWizMeta.WizMeta getRemoteWizMeta() {
        return remoteWizMeta;
    }

    @Nullable
    public NodeCommit getLocalHead() {
        return localHead;
    }

    public List<WizPackFile> getPacksLocal() {
        return packsLocal;
    }

    public List<WizPackFile> getPacksRemote() {
        return packsRemote;
    }

    /**
     * @return the local commits the remote head lacks
     */
    public List<Hash> getAhead() {
        return ahead;
    }

    /**
     * @return the remote commits the local head lacks
     */
    public List<Hash> getBehind() {
        return behind;
    }
}
