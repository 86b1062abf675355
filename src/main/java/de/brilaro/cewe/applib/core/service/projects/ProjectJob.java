package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.applib.core.sources.DataSourceHashResources;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.json.JSONObject;

import java.util.UUID;

import std.Result;
import std.concurrent.Progress;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;

/**
 * A job of the project queue of {@link ServiceProjects}: works on one project (its local id, or
 * the cloud id for a pull), reports its progress under the project's broadcasting id and can be
 * cancelled. Jobs are kept as JSON (toJson) so the queue survives a restart.
 */
public abstract class ProjectJob {

    /**
     * Where the photos of synchronized projects are kept.
     */
    public enum OnlineResourceMode {
        /** the projects refer to the photos in the cloud */
        CLOUD_STYLE,
        /** the projects refer to local copies of the photos (hash resources) */
        LOCAL_STYLE
    }

    private final ServiceProjects mService;
    private final String mJobId;
    private final String mProjectId;
    private volatile boolean mForceLock;
    private volatile boolean mCancelled;
    private volatile QueueJobStatus mStatus = QueueJobStatus.WAIT;
    private volatile float mProgress;

    /**
     * A new job for the project.
     */
    ProjectJob(ServiceProjects service, String projectId) {
        this(service, UUID.randomUUID().toString(), projectId);
    }

    /**
     * A job restored from the queue.
     */
    ProjectJob(ServiceProjects service, String jobId, String projectId) {
        mService = service;
        mJobId = jobId;
        mProjectId = projectId;
    }

    public abstract QueueJobKind getKind();

    abstract void process() throws ProcessingException;

    abstract JSONObject toJson();

    public String getJobId() {
        return mJobId;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public QueueJobStatus getStatus() {
        return mStatus;
    }

    void setStatus(QueueJobStatus status) {
        mStatus = status;
        mService.publish(mProjectId).onStatusChanged(mProjectId, getKind(), status);
    }

    /**
     * @return from 0 to 1
     */
    public float getProgress() {
        return mProgress;
    }

    boolean isForceLock() {
        return mForceLock;
    }

    /**
     * Whether a lock of the cloud copy (by another device) is taken over.
     */
    void setForceLock(boolean forceLock) {
        mForceLock = forceLock;
    }

    void cancel() {
        mCancelled = true;
    }

    boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Throws when the job was cancelled, so it ends before (or between) its steps.
     */
    void waitOrCancel() throws ProcessingException {
        if (mCancelled || Thread.currentThread().isInterrupted()) {
            throw new ProcessingException("the job " + mJobId + " was cancelled");
        }
    }

    /**
     * Publishes the progress (0..1) of the job; interrupted once the job is cancelled.
     */
    Progress<Float> getProgressContext() {
        return new Progress<Float>() {
            @Override
            public boolean isInterrupted() {
                return mCancelled;
            }

            @Override
            public void publishProgress(Float progress) {
                mProgress = progress;
                mService.publish(mProjectId).onProgress(mProjectId, getKind(), progress);
            }
        };
    }

    ServiceProjects getService() {
        return mService;
    }

    CWWorkspace getWorkspace() {
        return mService.getWorkspace();
    }

    DataSourcePool getPool() {
        return mService.getPool();
    }

    DataSourceHashResources getHashResources() {
        return mService.getHashResources();
    }

    OnlineResourceMode getOnlineResourceMode() {
        return mService.getOnlineResourceMode();
    }

    CWResources getCwResources() {
        return mService.getCwResources();
    }

    ISession getCMP() throws ProcessingException {
        return mService.getCMP();
    }

    /**
     * The keyaccount the app orders for; 0 when the order service is not available.
     */
    int getKeyaccount() {
        XTCIService xtci = mService.getXtciService();
        return xtci == null ? 0 : xtci.getClientData().getKeyaccountId();
    }

    /**
     * Removes the lock of the cloud copy of the project.
     */
    void deleteLock(String remoteProjectId) throws ProcessingException {
        ISession session = getCMP();
        Result<CMPProject, DSErr> project = session.getProject(remoteProjectId);
        if (project.hasErr()) {
            throw new ProcessingException("cannot get the project " + remoteProjectId, project.getErr().asException());
        }
        Result<?, DSErr> r = session.deleteLock(project.get());
        if (r.hasErr()) {
            throw new ProcessingException("cannot remove the lock of " + remoteProjectId, r.getErr().asException());
        }
    }

    @Override
    public String toString() {
        return getKind() + " " + mProjectId + " (" + mJobId + ", " + mStatus + ")";
    }
}
