package de.brilaro.cewe.applib.core.service.projects;

import android.content.Context;

import com.brilaro.wiz.connector.datasource.WIZDataSource;
import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.remote.RemoteStatus;
import com.brilaro.wdg.IBitmap;

import de.brilaro.android.sourcemanager.ISourceManager.ISource;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.sources.DataSourceHashResources;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.cewe.cmp2.photos.PhotosEndpoint;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTRemoteProjectId;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.wdg.android.AndroidGraphics;
import de.brilaro.wiz.CMPRemotePackRepository;

import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.Streams;
import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * The project synchronization service: a queue of jobs (push a project to the photo cloud, pull
 * one from it, import all, delete the cloud copy) that run one after another in the background.
 * The queue is kept in a file, so jobs that did not finish run again after a restart. Each job
 * reports to the listeners of its project ({@link #getBroadcastingId(String)}); a failed job
 * is kept with its failure until it is retried or cancelled.
 */
public class ServiceProjects {

    private static final String QUEUE_FILE = "projectqueue.json";
    private static final String HASH_RESOURCES_FOLDER = "hashresources";

    private final Context mContext;
    private final CWWorkspace mWorkspace;
    private final CWResources mResources;
    private final ProjectJob.OnlineResourceMode mOnlineResourceMode;
    private final File mQueueFile;
    private final DataSourceHashResources mHashResources;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /** waiting and running jobs, in order */
    private final LinkedList<ProjectJob> mQueue = new LinkedList<>();
    /** the latest job of each project */
    private final Map<String, ProjectJob> mLatest = new LinkedHashMap<>();
    /** failed jobs by project, with their failure */
    private final Map<String, ProjectJob> mFailed = new LinkedHashMap<>();
    private final Map<String, Throwable> mFailures = new LinkedHashMap<>();

    /**
     * Restores the jobs of the queue file and starts them.
     */
    public ServiceProjects(Context context, CWWorkspace workspace, CWResources resources, ProjectJob.OnlineResourceMode onlineResourceMode) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mWorkspace = workspace;
        mResources = resources;
        mOnlineResourceMode = onlineResourceMode;
        mQueueFile = new File(mContext.getFilesDir(), QUEUE_FILE);
        mHashResources = new DataSourceHashResources(new File(mContext.getFilesDir(), HASH_RESOURCES_FOLDER), this::downloadByHash);
        for (ProjectJob job : readQueue()) {
            enqueue(job);
        }
    }

    /**
     * The id under which the jobs of the project publish their {@link ServiceProjectProgress}.
     */
    public static String getBroadcastingId(String projectId) {
        return ServiceProjects.class.getName() + "/" + projectId;
    }

    ServiceProjectProgress publish(String projectId) {
        return MessageBusFactory.getStandardBroadcastingBus().publish(getBroadcastingId(projectId), ServiceProjectProgress.class);
    }

    public CWWorkspace getWorkspace() {
        return mWorkspace;
    }

    DataSourcePool getPool() {
        return SM.get().getDataSourcePool();
    }

    DataSourceHashResources getHashResources() {
        return mHashResources;
    }

    ProjectJob.OnlineResourceMode getOnlineResourceMode() {
        return mOnlineResourceMode;
    }

    CWResources getCwResources() {
        return mResources;
    }

    /**
     * The session of the photo cloud source; fails when the source is missing or not logged in.
     */
    ISession getCMP() throws ProcessingException {
        Optional<ISource> source = SM.get().getSourceBySourceId(SourceCWCloud.ID);
        if (!source.isPresent()) {
            throw new ProcessingException("the photo cloud source is not available");
        }
        return ((SourceCWCloud) source.get()).getDataSource().getSession()
                .getOrThrow(err -> new ProcessingException("no photo cloud session", err.asException()));
    }

    /**
     * The customer's projects in the photo cloud.
     */
    public Result<List<CMPProject>, DSErr> getRemoteProjects() {
        try {
            return getCMP().getProjects();
        } catch (ProcessingException e) {
            // the session's own error (AuthenticationDenied once logged out) where there is one
            return Result.err(DSErr.auto(e.getCause() == null ? e : e.getCause()));
        }
    }

    /**
     * The preview that the photo cloud holds for the project (its push uploads the teaser).
     */
    public Result<IBitmap, DSErr> getRemotePreview(String projectId) {
        try {
            ISession session = getCMP();
            return session.getProject(projectId).flatMap(project -> session.getPreview(project, in -> Result.ok(AndroidGraphics.getInstance().decodeStream(in))));
        } catch (ProcessingException e) {
            return Result.err(DSErr.auto(e));
        }
    }

    /**
     * The order service, or null when it is not available.
     */
    XTCIService getXtciService() {
        try {
            return AbsApplicationCewe.getXtciService(mContext);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Queues the job, unless a job of the same kind for the project is waiting already.
     */
    synchronized void enqueue(ProjectJob job) {
        for (ProjectJob queued : mQueue) {
            if (queued.getStatus() == QueueJobStatus.WAIT && queued.getKind() == job.getKind()
                    && queued.getProjectId().equals(job.getProjectId())) {
                return;
            }
        }
        mFailed.remove(job.getProjectId());
        mFailures.remove(job.getProjectId());
        mQueue.add(job);
        mLatest.put(job.getProjectId(), job);
        writeQueue();
        job.setStatus(QueueJobStatus.WAIT);
        mExecutor.execute(() -> run(job));
    }

    private void run(ProjectJob job) {
        if (job.isCancelled()) {
            finish(job, QueueJobStatus.CANCELLED, null);
            return;
        }
        job.setStatus(QueueJobStatus.PROCESSING);
        try {
            if (job instanceof ProjectJobPush) {
                ((ProjectJobPush) job).bringRequiredSourcesOnline();
            }
            job.process();
            finish(job, QueueJobStatus.SUCCESS, null);
        } catch (Exception | LinkageError e) {
            if (job.isCancelled()) {
                finish(job, QueueJobStatus.CANCELLED, null);
            } else {
                LoggerFactory.getLogger(getClass()).warn("job failed: {}", job, e);
                finish(job, QueueJobStatus.FAILED, e);
            }
        }
    }

    private synchronized void finish(ProjectJob job, QueueJobStatus status, Throwable failure) {
        mQueue.remove(job);
        if (status == QueueJobStatus.FAILED) {
            mFailed.put(job.getProjectId(), job);
            mFailures.put(job.getProjectId(), failure);
        }
        writeQueue();
        job.setStatus(status);
    }

    /**
     * The latest job of the project (waiting, running or ended).
     */
    public synchronized Optional<ProjectJob> getProjectJob(String projectId) {
        return Optional.some(mLatest.get(projectId));
    }

    public synchronized boolean isRetryable(String projectId) {
        return mFailed.containsKey(projectId);
    }

    /**
     * Why the last job of the project failed, if it did.
     */
    public synchronized Optional<Throwable> getLastFailure(String projectId) {
        return Optional.some(mFailures.get(projectId));
    }

    /**
     * Queues the failed job of the project again.
     */
    public synchronized void retry(String projectId) {
        ProjectJob failed = mFailed.get(projectId);
        if (failed != null) {
            enqueue(restore(failed));
        }
    }

    public synchronized void retryAll() {
        for (String projectId : new ArrayList<>(mFailed.keySet())) {
            retry(projectId);
        }
    }

    /**
     * The waiting or failed job of the project takes over a lock of the cloud copy.
     */
    public synchronized void forceLock(String projectId) {
        for (ProjectJob job : mQueue) {
            if (job.getProjectId().equals(projectId)) {
                job.setForceLock(true);
            }
        }
        ProjectJob failed = mFailed.get(projectId);
        if (failed != null) {
            failed.setForceLock(true);
        }
        writeQueue();
    }

    /**
     * Cancels the jobs of the project and forgets its failure.
     */
    public synchronized void cancel(String projectId) {
        for (ProjectJob job : mQueue) {
            if (job.getProjectId().equals(projectId)) {
                job.cancel();
            }
        }
        mFailed.remove(projectId);
        mFailures.remove(projectId);
    }

    /**
     * Queues the download of the cloud project (it is created on the device or updated there).
     *
     * @param analytics may be null (no events)
     */
    public void pull(String cmpProjectId, AbsAnalyticsCewe analytics) {
        enqueue(new ProjectJobPull(this, cmpProjectId, analytics));
    }

    /**
     * Queues the download of all projects of the photo cloud.
     */
    public void importAll() {
        enqueue(new ProjectJobImportAll(this));
    }

    /**
     * Deletes the project on the device; with remote also its cloud copy (as a job). The id is the
     * local id, or the cloud id of a project that is only in the cloud.
     */
    public void delete(String projectId, boolean remote) {
        cancel(projectId);
        String remoteId = null;
        if (remote) {
            Result<DataSource, DSErr> index = mWorkspace.getIndex();
            if (index.isOk()) {
                Result<DTO, DSErr> dto = DS.get(index.get(), Id.create(index.get().getId(), projectId));
                // a project that is not on the device is one only in the cloud, named by its cloud id
                remoteId = dto.isOk() ? dto.get().get(DTRemoteProjectId.class, null) : projectId;
            }
        }
        mWorkspace.remove(projectId).logErr();
        if (remoteId != null) {
            enqueue(new DeleteJob(this, remoteId));
        } else {
            // the listeners of the project learn that it is gone (the cloud's delete job tells them itself)
            publish(projectId).onStatusChanged(projectId, QueueJobKind.DELETE, QueueJobStatus.SUCCESS);
        }
    }

    /**
     * How the project on the device stands against its cloud copy (commits ahead and behind).
     */
    public Task<RemoteStatus> compareWithRemote(DTO dto) {
        return Task.create(Exec.inBackground(), () -> {
            String remoteId = dto.get(DTRemoteProjectId.class, null);
            if (remoteId == null) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "the project has no cloud copy"));
            }
            String localId = dto.get(DTId.class).get().getLastSegment();
            Result<CMPRemotePackRepository, DSErr> remote = CMPRemotePackRepository.open(getCMP(), remoteId, null);
            if (remote.hasErr()) {
                return Result.castErr(remote);
            }
            Result<DataSource, DSErr> local = mWorkspace.loadProjectDataSource(localId);
            if (local.hasErr()) {
                return Result.castErr(local);
            }
            try {
                List<RemoteStatus> statuses = ((WIZDataSource) local.get()).getWiz().getRemoteStatus(remote.get(), false);
                if (statuses.isEmpty()) {
                    return Result.err(new DSErr(DSErr.DSErrType.NoData, "no status of " + remoteId));
                }
                return Result.ok(statuses.get(0));
            } catch (PullException | LockException e) {
                return Result.err(DSErr.auto(e));
            } finally {
                Lang.destroy(local.get());
            }
        });
    }

    /**
     * The content of the hash from the photo cloud (the photo as the customer would download it).
     */
    private Result<None, DSErr> downloadByHash(String md5, OutputStream out) {
        ISession session;
        try {
            session = getCMP();
        } catch (ProcessingException e) {
            return Result.err(DSErr.auto(e));
        }
        Result<List<CMPPhoto>, DSErr> found = session.search("md5Hash", md5);
        if (found.hasErr()) {
            return Result.castErr(found);
        }
        if (found.get().isEmpty()) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no photo with hash " + md5));
        }
        return session.downloadPhoto(found.get().get(0), PhotosEndpoint.PhotoSize.SizeDownload, in -> {
            Streams.transfer(in, out);
            return Result.none();
        });
    }

    /**
     * A new job from the persisted form of the job, so a failed job runs from the start again.
     */
    private ProjectJob restore(ProjectJob job) {
        ProjectJob restored = parse(job.toJson());
        if (restored == null) {
            return job;
        }
        restored.setForceLock(job.isForceLock());
        return restored;
    }

    private ProjectJob parse(JSONObject json) {
        Optional<? extends ProjectJob> job = ProjectJobPush.parse(this, json);
        if (job.isEmpty()) {
            job = ProjectJobPull.parse(this, json);
        }
        if (job.isEmpty()) {
            job = ProjectJobImportAll.parse(this, json);
        }
        if (job.isEmpty()) {
            job = DeleteJob.parse(this, json);
        }
        return job.getOrNull();
    }

    private List<ProjectJob> readQueue() {
        List<ProjectJob> jobs = new ArrayList<>();
        if (!mQueueFile.isFile()) {
            return jobs;
        }
        try (InputStream in = new FileInputStream(mQueueFile)) {
            java.io.ByteArrayOutputStream content = new java.io.ByteArrayOutputStream();
            Streams.transfer(in, content);
            JSONArray array = new JSONArray(new String(content.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                ProjectJob job = parse(array.getJSONObject(i));
                if (job != null) {
                    job.setForceLock(array.getJSONObject(i).optBoolean("forceLock", false));
                    jobs.add(job);
                }
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).warn("cannot read the project queue {}", mQueueFile, e);
        }
        return jobs;
    }

    private synchronized void writeQueue() {
        JSONArray array = new JSONArray();
        for (ProjectJob job : mQueue) {
            JSONObject json = job.toJson();
            json.put("forceLock", job.isForceLock());
            array.put(json);
        }
        try (OutputStream out = new FileOutputStream(mQueueFile)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LoggerFactory.getLogger(getClass()).warn("cannot write the project queue {}", mQueueFile, e);
        }
    }

    /**
     * Deletes the cloud copy of a project (the project id of this job is the cloud id).
     */
    static final class DeleteJob extends ProjectJob {

        DeleteJob(ServiceProjects service, String remoteProjectId) {
            super(service, remoteProjectId);
        }

        private DeleteJob(ServiceProjects service, String jobId, String remoteProjectId) {
            super(service, jobId, remoteProjectId);
        }

        static Optional<DeleteJob> parse(ServiceProjects service, JSONObject json) {
            if (json.optString("type", "").equals(QueueJobKind.DELETE.name())) {
                return Optional.some(new DeleteJob(service, json.getString("id"), json.getString("cmpId")));
            }
            return Optional.none();
        }

        @Override
        public QueueJobKind getKind() {
            return QueueJobKind.DELETE;
        }

        @Override
        void process() throws ProcessingException {
            waitOrCancel();
            ISession session = getCMP();
            Result<CMPProject, DSErr> project = session.getProject(getProjectId());
            if (project.isErr(DSErr.DSErrType.ResourceNotFound)) {
                return;
            }
            if (project.hasErr()) {
                throw new ProcessingException("cannot get the project " + getProjectId(), project.getErr().asException());
            }
            if (isForceLock()) {
                session.forceLock(project.get()).logErr();
            }
            Result<None, DSErr> deleted = session.delete(project.get());
            if (deleted.hasErr()) {
                throw new ProcessingException("cannot delete the project " + getProjectId(), deleted.getErr().asException());
            }
        }

        @Override
        JSONObject toJson() {
            JSONObject json = new JSONObject();
            json.put("type", getKind().name());
            json.put("cmpId", getProjectId());
            json.put("id", getJobId());
            return json;
        }
    }
}
