package de.brilaro.cewe.applib.core.service.projects;

/**
 * Listens to the jobs of the project queue for one project (subscribed on the broadcasting bus
 * under {@code ServiceProjects.getBroadcastingId(projectId)}).
 */
public interface ServiceProjectProgress {
    /**
     * @param progress from 0 to 1
     */
    void onProgress(String projectId, QueueJobKind kind, float progress);

    void onStatusChanged(String projectId, QueueJobKind kind, QueueJobStatus status);
}
