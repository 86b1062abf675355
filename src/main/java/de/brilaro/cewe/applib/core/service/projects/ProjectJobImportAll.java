/*
 * Lists the customer's projects in the photo cloud and queues a pull job for each through
 * ServiceProjects.enqueue, which skips a project whose pull is already waiting. The service runs
 * jobs on a single thread, so the queued pulls run only after this job ends. Both constructors use
 * the fixed project id, so the persisted form holds just the kind and the job id.
 */
package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.core.json.JSONObject;

import java.util.List;

import std.Optional;
import std.Result;
import std.datasource.DSErr;

/**
 * Queues the download of every project of the photo cloud (each as a pull job, which creates or
 * updates the project on the device).
 */
public class ProjectJobImportAll extends ProjectJob {

    /**
     * The project id the job runs under (and publishes its progress for).
     */
    public static final String DUMMY_PROJECT_ID = "importAll";

    ProjectJobImportAll(ServiceProjects service) {
        super(service, DUMMY_PROJECT_ID);
    }

    private ProjectJobImportAll(ServiceProjects service, String jobId) {
        super(service, jobId, DUMMY_PROJECT_ID);
    }

    static Optional<ProjectJobImportAll> parse(ServiceProjects service, JSONObject json) {
        // A JSON object of another kind yields none, so ServiceProjects.parse can try the next job
        // type.
        if (json.optString("type", "").equals(QueueJobKind.IMPORT_ALL.name())) {
            return Optional.some(new ProjectJobImportAll(service, json.getString("id")));
        }
        return Optional.none();
    }

    @Override
    public QueueJobKind getKind() {
        return QueueJobKind.IMPORT_ALL;
    }

    @Override
    void process() throws ProcessingException {
        waitOrCancel();
        Result<List<CMPProject>, DSErr> projects = getCMP().getProjects();
        if (projects.hasErr()) {
            throw new ProcessingException("cannot list the projects of the photo cloud", projects.getErr().asException());
        }
        List<CMPProject> all = projects.get();
        for (int i = 0; i < all.size(); i++) {
            waitOrCancel();
            getService().enqueue(new ProjectJobPull(getService(), all.get(i).getId(), null));
            // The fraction counts queued pulls, not finished ones: with 4 projects it goes 0.25,
            // 0.5, 0.75, 1, and an empty list publishes nothing.
            getProgressContext().publishProgress((i + 1f) / all.size());
        }
    }

    @Override
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("type", getKind().name());
        json.put("id", getJobId());
        return json;
    }
}
