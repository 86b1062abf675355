/*
 * A queued job that brings one remote project into the local workspace. process searches the
 * workspace index for a local entry whose remote id matches; if there is none, pullNew creates a
 * local project named by the remote's client meta id and pulls into it, otherwise pull merges the
 * remote into the existing project and pushes the result back. In local resource mode it then
 * downloads the "hr" hash resources the project model references. Progress from every phase goes
 * through one ProgressDelegator, which maps each phase's 0..1 value onto a shared overall scale.
 * toJson and parse use the same keys, so a queued job can be stored and restored.
 */
package de.brilaro.cewe.applib.core.service.projects;

import com.brilaro.wiz.MergeStrategy;
import com.brilaro.wiz.connector.datasource.WIZDataSource;
import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.exception.PushException;

import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.actions.ProjectAction;
import de.brilaro.cewe.applib.core.sources.DataSourceHashResources;
import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTRemoteProjectId;
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;
import de.brilaro.core.json.JSONObject;
import de.brilaro.wiz.CMPRemotePackRepository;

import io.ByteProgress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Lang;
import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.Progress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Pull a project from remote
 */
class ProjectJobPull extends ProjectJob {
    private ProgressDelegator mProgressDelegator;
    /**
     * Left null by the restoring constructor, so restored jobs send no analytics events.
     */
    private AbsAnalyticsCewe mAnalytics;


    ProjectJobPull(ServiceProjects service, String projectId, AbsAnalyticsCewe analytics) {
        super(service, projectId);
        mAnalytics = analytics;
        mProgressDelegator = new ProgressDelegator();
    }

    private ProjectJobPull(ServiceProjects serviceProjects, String id, String cmpId) {
        super(serviceProjects, id, cmpId);
        mProgressDelegator = new ProgressDelegator();
    }

    /**
     * Returns none when "type" is missing or names another kind; forceLock defaults to false.
     */
    static Optional<ProjectJobPull> parse(ServiceProjects serviceProjects, JSONObject jsonObject) {
        if (jsonObject.optString("type", "").equals(QueueJobKind.PULL.name())) {
            ProjectJobPull pull = new ProjectJobPull(serviceProjects, jsonObject.getString("id"), jsonObject.getString("cmpId"));
            pull.setForceLock(jsonObject.optBoolean("forceLock", false));
            return Optional.some(pull);
        }

        return Optional.none();
    }

    @Override
    public void process() throws ProcessingException {
        waitOrCancel();
        Result<DataSource, DSErr> index = getWorkspace().getIndex();
        if (index.hasErr()) {
            throw new ProcessingException("the index cannot be loaded", index.getErr().asException());
        }

        String projectId = getProjectId();
        // Lists every index entry without filtering or sorting; a listing error is not turned into
        // a ProcessingException.
        List<DTO> allDTOs = DS.list(index.get(), DSQuery.Query.create(DSQuery.ProjectionBuilder.all(), DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none())).assertOk().get();

        DTO dto = null;
        try {

            // Linear search; the first entry whose remote project id equals projectId wins.
            for (DTO dto2 : allDTOs) {
                if (projectId.equals(dto2.get(DTRemoteProjectId.class, null))) {
                    dto = dto2;
                    break;
                }
            }

            if (dto == null) {
                // new project, need to create.
                if (mAnalytics != null) {
                    mAnalytics.eventProject(ProjectAction.DOWNLOAD);
                }

                // null means the remote project no longer exists, which ends the job quietly
                // rather than as an error.
                String newProjectId = pullNew(getCMP(), projectId);
                if (newProjectId == null) {
                    LoggerFactory.getLogger(getClass()).warn("failed to pull as new project {} because it does not exist anymore", projectId);
                    return;
                } else {
                    // all ok, in local mode ensure that the resources are also on the device
                    switch (getOnlineResourceMode()) {
                        case CLOUD_STYLE:
                            return;
                        case LOCAL_STYLE:
                            ensureHashResourcesOnDevice(newProjectId);
                            break;
                        default:
                            throw new Panic();
                    }
                }
            } else {
                if (mAnalytics != null) {
                    mAnalytics.eventProject(ProjectAction.UPDATE_DOWN);
                }

                // The local project id is the last segment of the entry's DTId.
                String localId = dto.get(DTId.class).get().getLastSegment();
                // existedRemotelyOnly is false here, so progress runs through the pull phase and
                // then the push phase.
                pull(localId, CMPRemotePackRepository.open(getCMP(), projectId, null), false);
                switch (getOnlineResourceMode()) {
                    case CLOUD_STYLE:
                        return;
                    case LOCAL_STYLE:
                        ensureHashResourcesOnDevice(localId);
                        return;
                    default:
                        throw new Panic();
                }

            }

        } catch (LockException e) {
            // With forceLock the lock is deleted and the whole job runs again from the start,
            // including the index lookup.
            if (isForceLock()) {
                deleteLock(projectId);
                process();
            } else {
                throw new ProcessingException(e);
            }
        } catch (PullException | PushException e) {
            throw new ProcessingException(e);
        }


    }

    /**
     * A project saved in an unsupported protocol version is skipped with a warning; any other load
     * error or a missing model fails the job. Only models implementing ProjectResourceAccess
     * contribute ids, and only those from the "hr" data source.
     */
    private void ensureHashResourcesOnDevice(String localId) throws ProcessingException {
        Result<CWProject, DSErr> pr = getWorkspace().load(localId);
        if (pr.isErr(DSErr.DSErrType.UnsupportedProtocolVersion)) {
            LoggerFactory.getLogger(getClass()).warn("downloaded an incompatible project, ignoring hashResources");
            return;
        }
        if (pr.hasErr()) {
            throw new ProcessingException("failed load project", pr.getErr().asException());
        }
        Object imd = pr.get().getModel().asNullable();
        if (imd == null) {
            throw new ProcessingException("Project has no model");
        }

        if (imd instanceof ProjectResourceAccess) {
            ProjectResourceAccess pra = (ProjectResourceAccess) imd;
            List<Id> ids = new ArrayList<>();
            for (ProjectResourceAccess.ResourceHolder holder : pra.getResources()) {
                Id id = holder.getId();
                if (id != null && id.getDataSourceId().equals("hr")) {
                    ids.add(id);
                }

            }

            DataSourceHashResources.HashResourceContext context = getHashResources().createProvider(DataSourceHashResources.HRMode.JUST_DOWNLOAD, ids);
            // Switches the mapping so download progress fills the range from 0.1 to 1.0.
            mProgressDelegator.setProgressType(ProgressType.RESOURCE_DOWNLOAD);
            context.downloadResources(new Progress<ByteProgress>() {
                @Override
                public void publishProgress(ByteProgress object) {
                    mProgressDelegator.publishProgress(object.getProgress());
                }

                @Override
                public boolean isInterrupted() {
                    return mProgressDelegator.isInterrupted();
                }
            });
            // 0.9 maps through RESOURCE_DOWNLOAD to 0.9 * 0.9 + 0.1 = 0.91 overall.
            if (ids.size() == 0) {
                // if we have no hash resources at all, we would never show a progress, so publish one
                mProgressDelegator.publishProgress(0.9f);
            }
        }
    }

    @Nullable
    private String pullNew(ISession session, String projectId) throws ProcessingException, LockException, PullException, PushException {
        Result<CMPProject, DSErr> remote = session.getProject(projectId);
        if (remote.isErr(DSErr.DSErrType.ResourceNotFound)) {
            return null;
        }

        if (remote.hasErr()) {
            throw new ProcessingException(remote.getErr().asException());
        }

        String cmpId = new JSONObject(remote.get().getClientMetaInfo()).getString("id");
        try {
            try {
                getWorkspace().startCustomProject(cmpId, true);
                getWorkspace().stopCustomProject(cmpId);
            } catch (CWWorkspace.InvalidProjectId e) {
                LoggerFactory.getLogger(getClass()).warn("failed to create custom project ", e);
                // try to load an already existing local project instead
                Result<DataSource, DSErr> result = getWorkspace().loadProjectDataSource(cmpId);
                result.logErr();
                if (result.isOk()) {
                    LoggerFactory.getLogger(getClass()).info("looks good, was able to open it");
                } else {
                    throw new ProcessingException("unable to recover local project to pull a remote into. local=" + cmpId + " remote=" + projectId);
                }
            }
        } catch (IOException e) {
            throw new ProcessingException(e);
        }
        // existedRemotelyOnly is true, so the pull progress fills 0..0.1 on its own.
        pull(cmpId, CMPRemotePackRepository.open(session, projectId, null), true);
        return cmpId;
    }

    private void pull(String localId, Result<CMPRemotePackRepository, DSErr> remote, boolean existedRemotelyOnly)
            throws ProcessingException, LockException, PullException, PushException {
        // A vanished remote only logs a warning and returns; no exception reaches process.
        if (remote.isErr(DSErr.DSErrType.ResourceNotFound)) {
            LoggerFactory.getLogger(getClass()).warn("failed to pull remote into existing project {} because remote does not exist anymore", localId);
            return;
        }
        if (remote.hasErr()) {
            throw new ProcessingException(remote.getErr().asException());
        }

        Result<DataSource, DSErr> ds = getWorkspace().loadProjectDataSource(localId);
        if (ds.hasErr()) {
            throw new ProcessingException(ds.getErr().asException());
        }
        // The cast assumes project data sources are WIZ-backed.
        WIZDataSource wizDataSource = (WIZDataSource) ds.get();

        try {

            if (existedRemotelyOnly) {
                mProgressDelegator.setProgressType(ProgressType.REPOSITORY_UPDATE_PULL_ONLY);
            } else {
                mProgressDelegator.setProgressType(ProgressType.REPOSITORY_UPDATE_PULL);
            }
            // Both pull and push use the "master" branch with AUTO_MERGE_OVERWRITE, and both
            // report through the shared delegator.
            wizDataSource.getWiz().pull("master", remote.get(), MergeStrategy.AUTO_MERGE_OVERWRITE, false, mProgressDelegator);
            if (!existedRemotelyOnly) {
                mProgressDelegator.setProgressType(ProgressType.REPOSITORY_UPDATE_PUSH);
            }
            wizDataSource.getWiz().push("master", remote.get(), false, MergeStrategy.AUTO_MERGE_OVERWRITE, mProgressDelegator);
            // An index update error is only logged and does not fail the job.
            getWorkspace().updateIndex(localId).logErr();
        } finally {
            // release the wiz data source
            Lang.destroy(wizDataSource);
        }
    }


    @Override
    public QueueJobKind getKind() {
        return QueueJobKind.PULL;
    }


    @Override
    JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", getKind().name());
        jsonObject.put("cmpId", getProjectId());
        // parse passes these two values back to the restoring constructor.
        jsonObject.put("id", getJobId());
        return jsonObject;
    }

    /**
     * Forwards phase progress to the job's progress context after scaling it by the current phase.
     * Examples: pull-only 0.5 gives 0.05, pull 0.5 gives 0.025, push 0.5 gives 0.5 * 0.05 + 0.05 =
     * 0.075, and resource download 0.5 gives 0.55.
     */
    private class ProgressDelegator implements Progress<Float> {


        ProgressType mType;

        {
            // The default phase is a plain pull, used until setProgressType is first called.
            mType = ProgressType.REPOSITORY_UPDATE_PULL;
        }

        public void setProgressType(ProgressType type) {
            mType = type;
        }

        @Override
        public void publishProgress(Float object) {
            switch (mType) {
                case REPOSITORY_UPDATE_PULL_ONLY:
                    getProgressContext().publishProgress(object * 0.1f);
                    break;
                case REPOSITORY_UPDATE_PULL:
                    getProgressContext().publishProgress(object * 0.05f);
                    break;
                case REPOSITORY_UPDATE_PUSH:
                    getProgressContext().publishProgress(object * 0.05f + 0.05f);
                    break;
                case RESOURCE_DOWNLOAD:
                    getProgressContext().publishProgress(object * 0.9f + 0.1f);
                    break;
            }

        }

        /**
         * Cancellation is taken from the job's progress context, so pull, push and download see
         * the same interrupt state.
         */
        @Override
        public boolean isInterrupted() {
            return getProgressContext().isInterrupted();
        }
    }

    private enum ProgressType {
        RESOURCE_DOWNLOAD, REPOSITORY_UPDATE_PULL, REPOSITORY_UPDATE_PUSH, REPOSITORY_UPDATE_PULL_ONLY
    }
}
