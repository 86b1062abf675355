package de.brilaro.cewe.applib.core.service.projects;

/**
 * Where a job of the project queue is, or how it ended.
 */
public enum QueueJobStatus {
    /** queued, waiting for its turn */
    WAIT,
    /** running */
    PROCESSING,
    SUCCESS, FAILED, CANCELLED, UNKOWN
}
