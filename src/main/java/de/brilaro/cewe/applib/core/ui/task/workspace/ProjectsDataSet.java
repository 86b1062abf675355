/*
 * Keeps two lists of project entries for the workspace: the projects on the device, read from the
 * workspace index, and the photo cloud's projects, where a cloud project that also exists on the
 * device is represented by its device entry. refresh loads either or both lists on a background
 * task. It then hands the results to the listeners through post, which runs each call on the main
 * thread. The lists, the set of cloud ids and the remote state are held in volatile fields, and
 * each update assigns new objects to them instead of changing the old ones. delete prunes the
 * lists right away and may start a cloud-only refresh. The groupBy methods count whatever lists
 * were loaded last.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.service.projects.CFWAClientMetaInfo;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.project.DTRemoteProjectId;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.meta.DTProjectHealthStatus;
import de.brilaro.projectmanager.meta.DTProjectType;

import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;

/**
 * The projects the workspace lists: those on the device (the workspace index) and those only in
 * the photo cloud (entries of the data source {@link #REMOTE_ONLY_ID}, id = cloud project id).
 * Loading runs in the background; listeners are told on the main thread.
 */
public class ProjectsDataSet {

    /** the data source id of the entries of projects that are only in the cloud */
    public static final String REMOTE_ONLY_ID = "cmp-only-project";

    /**
     * How far the photo cloud could be asked.
     */
    public enum RemoteState {
        /**
         * The state until the first cloud load finishes; ViewCMP shows its unknown text then and
         * hides its button.
         */
        UNKOWN,
        /**
         * Set only after the cloud's project list was read without error.
         */
        LOGGED_IN,
        /** the cloud source is missing or not logged in */
        LOGGED_OUT,
        /** listing the projects failed */
        FAILED
    }

    /**
     * refresh sends onUpdateStart, then onUpdatedLocal only when the device list was loaded, then
     * onUpdatedRemote only when the cloud list was loaded, then onUpdateStop. A notifying delete
     * sends onUpdatedLocal and onUpdatedRemote with no start or stop around them.
     */
    public interface ProjectDataSetSourceListener {
        void onUpdateStart();

        void onUpdatedLocal(List<DTO> dtos);

        void onUpdatedRemote(List<DTO> dtos, RemoteState state);

        void onUpdateStop();
    }

    private final ServiceProjects mServiceProjects;
    private final UIController<?> mController;
    /**
     * A copy-on-write list lets listeners be added or removed while a main-thread task is going
     * over them.
     */
    private final List<ProjectDataSetSourceListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Each of these fields is replaced by a new object and never changed in place, so a thread
     * reading one gets a complete list or set. The lists passed to the listeners are the same
     * objects that are held here.
     */
    private volatile List<DTO> mLocal = new ArrayList<>();
    private volatile List<DTO> mRemote = new ArrayList<>();
    /**
     * Holds every cloud project id from the last successful listing, including those of projects
     * that are also on the device.
     */
    private volatile Set<String> mRemoteIds = new HashSet<>();
    private volatile RemoteState mRemoteState = RemoteState.UNKOWN;

    public ProjectsDataSet(ServiceProjects serviceProjects, UIController<?> controller) {
        mServiceProjects = serviceProjects;
        mController = controller;
    }

    public ServiceProjects getServiceProjects() {
        return mServiceProjects;
    }

    /**
     * The controller serves as the context provider for views built from this data set.
     */
    public ContextProvider getContextProvider() {
        return mController;
    }

    public void addListener(ProjectDataSetSourceListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(ProjectDataSetSourceListener listener) {
        mListeners.remove(listener);
    }

    public RemoteState getRemoteState() {
        return mRemoteState;
    }

    /**
     * Whether the cloud has a project with the id (as far as last loaded).
     */
    public boolean isRemoteProject(String remoteProjectId) {
        // This is false for every id before the first cloud load, and after a load that ended
        // logged out or failed, because the set is emptied then.
        return mRemoteIds.contains(remoteProjectId);
    }

    public void refresh() {
        refresh(true, true);
    }

    /**
     * Loads the projects on the device and/or those in the cloud again.
     */
    public void refresh(boolean local, boolean remote) {
        // onUpdateStart is posted as its own main-thread task, apart from the background task that
        // loads the lists.
        Task.create(Exec.inMain(), () -> {
            for (ProjectDataSetSourceListener l : mListeners) {
                l.onUpdateStart();
            }
            return Result.none();
        }).logErr();
        Task.create(Exec.inBackground(), () -> {
            // When local is false, the last loaded device list is used to match cloud projects.
            // After a delete, that list is the one delete already pruned.
            List<DTO> localDTOs = local ? loadLocal() : mLocal;
            if (local) {
                mLocal = localDTOs;
                post(l -> l.onUpdatedLocal(localDTOs));
            }
            if (remote) {
                // loadRemote writes mRemote and mRemoteState itself. They are copied into locals
                // at once, so the posted call carries the result of this load even if the fields
                // change before it runs.
                loadRemote(localDTOs);
                List<DTO> remoteDTOs = mRemote;
                RemoteState state = mRemoteState;
                post(l -> l.onUpdatedRemote(remoteDTOs, state));
            }
            // Posted even when neither list was asked for, so every onUpdateStart is followed by
            // an onUpdateStop.
            post(ProjectDataSetSourceListener::onUpdateStop);
            return Result.none();
        }).logErr();
    }

    /**
     * Drops the project (by local or cloud id) from the lists; notify tells the listeners. A project
     * deleted from the device that the cloud holds is listed again as one only in the cloud.
     */
    public void delete(String projectId, boolean notify) {
        // An entry goes if the id equals either its own id's last segment or its cloud id. For
        // example, delete("abc") drops a device entry whose cloud id is "abc" as well as the
        // cloud-only entry for "abc".
        List<DTO> local = new ArrayList<>();
        for (DTO dto : mLocal) {
            if (!projectId.equals(dto.get(DTId.class).get().getLastSegment()) && !projectId.equals(dto.get(DTRemoteProjectId.class, null))) {
                local.add(dto);
            }
        }
        List<DTO> remote = new ArrayList<>();
        // Set when a dropped cloud entry is a device entry, which means the cloud still has the
        // project.
        boolean cloudCopy = false;
        for (DTO dto : mRemote) {
            if (!projectId.equals(dto.get(DTId.class).get().getLastSegment()) && !projectId.equals(dto.get(DTRemoteProjectId.class, null))) {
                remote.add(dto);
            } else {
                cloudCopy |= !REMOTE_ONLY_ID.equals(dto.getDataSourceId());
            }
        }
        mLocal = local;
        mRemote = remote;
        // The id is removed from a new set. This has an effect only when projectId is a cloud id.
        Set<String> ids = new HashSet<>(mRemoteIds);
        ids.remove(projectId);
        mRemoteIds = ids;
        if (notify) {
            // The state is read once, so the posted call reports the state as it was at the time
            // of the delete.
            RemoteState state = mRemoteState;
            post(l -> {
                l.onUpdatedLocal(local);
                l.onUpdatedRemote(remote, state);
            });
        }
        if (cloudCopy) {
            // only the device's copy is gone: the cloud's project is listed as one only there
            refresh(false, true);
        }
    }

    /**
     * The number of projects on the device per category (categories without projects are left out).
     */
    public Map<ProjectCategory, Integer> groupBy() {
        // All types are passed, so only entries with an unknown type, or a type without a
        // category, are left out.
        return group(mLocal, ProjectType.values());
    }

    public Map<ProjectCategory, Integer> groupByLocal(ProjectType[] types) {
        return group(mLocal, types);
    }

    public Map<ProjectCategory, Integer> groupByRemote(ProjectType[] types) {
        return group(mRemote, types);
    }

    /**
     * The number of projects on the device per health status (every status, 0 when none).
     */
    public Map<DTProjectHealthStatus.ProjectHealthStatus, Integer> groupByHealth() {
        // Every status is entered with 0 first; entries without a status are not counted.
        Map<DTProjectHealthStatus.ProjectHealthStatus, Integer> counts = new EnumMap<>(DTProjectHealthStatus.ProjectHealthStatus.class);
        for (DTProjectHealthStatus.ProjectHealthStatus status : DTProjectHealthStatus.ProjectHealthStatus.values()) {
            counts.put(status, 0);
        }
        for (DTO dto : mLocal) {
            DTProjectHealthStatus.ProjectHealthStatus status = dto.get(DTProjectHealthStatus.class, null);
            if (status != null) {
                counts.put(status, counts.get(status) + 1);
            }
        }
        return counts;
    }

    private static Map<ProjectCategory, Integer> group(List<DTO> dtos, ProjectType[] types) {
        Map<ProjectCategory, Integer> counts = new EnumMap<>(ProjectCategory.class);
        for (DTO dto : dtos) {
            ProjectType type;
            try {
                // An entry whose type id fromId rejects with IllegalArgumentException is skipped
                // instead of failing the whole count.
                type = ProjectType.fromId(dto.get(DTProjectType.class, ""));
            } catch (IllegalArgumentException e) {
                continue;
            }
            // Entries whose type is not among the requested types are not counted.
            if (!java.util.Arrays.asList(types).contains(type)) {
                continue;
            }
            ProjectCategory category = ProjectCategory.fromType(type);
            // Types without a category are not counted.
            if (category != null) {
                Integer count = counts.get(category);
                // The first entry of a category gives 1, and a third entry of the same category
                // turns 2 into 3.
                counts.put(category, count == null ? 1 : count + 1);
            }
        }
        return counts;
    }

    private List<DTO> loadLocal() {
        // If the index can't be read, the problem is logged and the listeners receive an empty
        // device list.
        Result<DataSource, DSErr> index = mServiceProjects.getWorkspace().getIndex();
        if (index.hasErr()) {
            LoggerFactory.getLogger(getClass()).warn("cannot load the workspace index: {}", index.getErr());
            return new ArrayList<>();
        }
        // All fields are read, with no filter and no sorting, so the order is the one the data
        // source returns.
        Result<List<DTO>, DSErr> all = DS.list(index.get(), DSQuery.Query.create(DSQuery.ProjectionBuilder.all(),
                DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none()));
        return all.logErr().isOk() ? new ArrayList<>(all.get()) : new ArrayList<>();
    }

    /**
     * The cloud projects: those on the device as their entries there (which show how they stand
     * against the cloud), the others as entries of {@link #REMOTE_ONLY_ID}.
     */
    private void loadRemote(List<DTO> localDTOs) {
        // Without a cloud source, the lists are emptied and the state becomes LOGGED_OUT, the same
        // as a denied login.
        if (!SM.get().getSourceBySourceId(SourceCWCloud.ID).isPresent()) {
            mRemote = new ArrayList<>();
            mRemoteIds = new HashSet<>();
            mRemoteState = RemoteState.LOGGED_OUT;
            return;
        }
        Result<List<CMPProject>, DSErr> projects = mServiceProjects.getRemoteProjects();
        if (projects.hasErr()) {
            mRemote = new ArrayList<>();
            mRemoteIds = new HashSet<>();
            // A denied authentication counts as logged out; any other error counts as FAILED.
            mRemoteState = projects.isErr(DSErr.DSErrType.AuthenticationDenied) ? RemoteState.LOGGED_OUT : RemoteState.FAILED;
            return;
        }
        // Device entries are keyed by their cloud id. If two device entries share a cloud id, the
        // later one in the list wins.
        Map<String, DTO> onDevice = new HashMap<>();
        for (DTO dto : localDTOs) {
            String rid = dto.get(DTRemoteProjectId.class, null);
            if (rid != null) {
                onDevice.put(rid, dto);
            }
        }
        List<DTO> remote = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (CMPProject project : projects.get()) {
            ids.add(project.getId());
            // The device entry itself is added, so the same object is in both lists and shows how
            // the device copy stands against the cloud.
            if (onDevice.containsKey(project.getId())) {
                remote.add(onDevice.get(project.getId()));
                continue;
            }
            // The type stays empty when the project has no meta info or its meta info can't be
            // read.
            String type = "";
            try {
                if (project.getClientMetaInfo() != null) {
                    type = CFWAClientMetaInfo.fromJson(new JSONObject(project.getClientMetaInfo())).getType();
                }
            } catch (RuntimeException e) {
                LoggerFactory.getLogger(getClass()).warn("unreadable meta info of {}", project.getId(), e);
            }
            // The id is built from REMOTE_ONLY_ID and the cloud id. ProjectScrollView and delete
            // use its last segment as the cloud project's id.
            remote.add(DTOBuilder.define(REMOTE_ONLY_ID)
                    .put(DTId.class, new DTId(Id.create(REMOTE_ONLY_ID, project.getId())))
                    .put(DTRemoteProjectId.class, new DTRemoteProjectId(project.getId()))
                    .put(DTDisplayName.class, new DTDisplayName(project.getTitle()))
                    .put(DTLastMod.class, new DTLastMod(project.getTsContentChanged()))
                    .put(DTProjectType.class, new DTProjectType(type))
                    .create());
        }
        mRemote = remote;
        mRemoteIds = ids;
        mRemoteState = RemoteState.LOGGED_IN;
    }

    /**
     * Each call becomes a separate main-thread task that goes over the listeners registered when
     * it runs.
     */
    private void post(std.Procedure<ProjectDataSetSourceListener> call) {
        Task.create(Exec.inMain(), () -> {
            for (ProjectDataSetSourceListener l : mListeners) {
                call.apply(l);
            }
            return Result.none();
        }).logErr();
    }
}
