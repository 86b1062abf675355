package com.brilaro.wiz.remote;

import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.exception.PushException;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeWizMeta;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A remote store of pack files and of the metadata (heads) of a repository.
 */
public interface RemotePackRepository extends Lockable {

    /**
     * Downloads the remote packs the context lacks.
     *
     * @return the remote metadata or null if the remote has none yet
     */
    @Nullable
    NodeWizMeta.WizMeta pullPacks(WizPackContext packContext) throws PullException;

    /**
     * Uploads the packs of the context the remote lacks.
     *
     * @return the remote metadata or null if the remote has none yet
     */
    @Nullable
    NodeWizMeta.WizMeta pushPacks(WizPackContext packContext) throws PushException;

    void setWizMeta(WizPackContext packContext, NodeWizMeta.WizMeta meta) throws PushException;

    @Nullable
    NodeWizMeta.WizMeta getWizMeta(WizPackContext packContext) throws PullException;

    void setCommits(WizPackContext packContext, String packId, List<NodeCommit> commits) throws PushException;

    List<NodeCommit> getCommits(WizPackContext packContext, String packId) throws PullException;

    List<WizPackFile> getPacks() throws PullException;
}
