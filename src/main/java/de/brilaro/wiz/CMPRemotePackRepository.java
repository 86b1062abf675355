/*
 * Exposes a cloud project as a RemotePackRepository by building a DefaultRemotePackRepository over
 * a CMPRemoteRepositoryAdapter for the session and project, and forwarding every interface call to
 * it unchanged. Instances come only from open, which fetches an existing project, or createNew,
 * which makes one; both turn the project the session returns into a repository through Result.map.
 * The project object is kept only for getProject; pack, commit, meta and lock calls never touch it
 * directly.
 */
package de.brilaro.wiz;

import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.exception.PushException;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeWizMeta;
import com.brilaro.wiz.remote.DefaultRemotePackRepository;
import com.brilaro.wiz.remote.RemotePackRepository;
import com.brilaro.wiz.remote.WizPackContext;
import com.brilaro.wiz.remote.WizPackFile;

import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.projects.CMPNewProject;
import de.brilaro.cewe.cmp2.projects.CMPProject;

import java.util.List;

import javax.annotation.Nullable;

import std.Result;
import std.datasource.DSErr;

/**
 * A remote pack repository kept in the files of a cloud project.
 */
public final class CMPRemotePackRepository implements RemotePackRepository {
    /**
     * Kept as fetched or created; nothing here refreshes it after pushes.
     */
    private final CMPProject project;
    private final RemotePackRepository delegate;

    private CMPRemotePackRepository(ISession session, CMPProject project, @Nullable CMPNewProject.OpsOrderData opsOrderData) {
        this.project = project;
        // The adapter gets the same session, project and order data, which may be null, and the
        // delegate reaches the project's files through it by path.
        this.delegate = DefaultRemotePackRepository.createWithPathResources(new CMPRemoteRepositoryAdapter(session, project, opsOrderData));
    }

    /**
     * Opens the repository of an existing cloud project.
     */
    public static Result<CMPRemotePackRepository, DSErr> open(ISession session, String projectId, @Nullable CMPNewProject.OpsOrderData opsOrderData) {
        // No repository is built unless the session's lookup of projectId gives a project.
        return session.getProject(projectId).map(p -> new CMPRemotePackRepository(session, p, opsOrderData));
    }

    /**
     * Creates a cloud project and opens its (empty) repository.
     */
    public static Result<CMPRemotePackRepository, DSErr> createNew(ISession session, String title, int tradingPartnerId, int articleGroupId, int articleId,
                                                                   String orderTxtToken, String productDescription, String clientMetaInfo,
                                                                   @Nullable CMPNewProject.OpsOrderData opsOrderData) {
        // The order data goes both into the new project and into the adapter of its repository.
        return session.createProject(title, tradingPartnerId, articleGroupId, articleId, orderTxtToken, productDescription, clientMetaInfo, opsOrderData)
                .map(p -> new CMPRemotePackRepository(session, p, opsOrderData));
    }

    /**
     * @return the cloud project as it was when this repository was opened
     */
    public CMPProject getProject() {
        return project;
    }

    @Nullable
    @Override
    public NodeWizMeta.WizMeta pullPacks(WizPackContext packContext) throws PullException {
        // A null result from pull or push comes straight from the delegate.
        return delegate.pullPacks(packContext);
    }

    @Nullable
    @Override
    public NodeWizMeta.WizMeta pushPacks(WizPackContext packContext) throws PushException {
        return delegate.pushPacks(packContext);
    }

    @Override
    public void setWizMeta(WizPackContext packContext, NodeWizMeta.WizMeta meta) throws PushException {
        delegate.setWizMeta(packContext, meta);
    }

    @Nullable
    @Override
    public NodeWizMeta.WizMeta getWizMeta(WizPackContext packContext) throws PullException {
        return delegate.getWizMeta(packContext);
    }

    @Override
    public void setCommits(WizPackContext packContext, String packId, List<NodeCommit> commits) throws PushException {
        delegate.setCommits(packContext, packId, commits);
    }

    @Override
    public List<NodeCommit> getCommits(WizPackContext packContext, String packId) throws PullException {
        return delegate.getCommits(packContext, packId);
    }

    @Override
    public List<WizPackFile> getPacks() throws PullException {
        return delegate.getPacks();
    }

    @Override
    public void lock(boolean force) throws LockException {
        // Locking, like every call here, is done entirely by the delegate; force is passed on as
        // is.
        delegate.lock(force);
    }

    @Override
    public void unlock() throws LockException {
        delegate.unlock();
    }
}
