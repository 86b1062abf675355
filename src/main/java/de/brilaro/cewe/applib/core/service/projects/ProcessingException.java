/*
 * Thrown by the jobs of the project queue when a step fails or the job is cancelled, often
 * wrapping the cloud error as its cause.
 */
package de.brilaro.cewe.applib.core.service.projects;

/**
 * A job of the project queue failed.
 */
public class ProcessingException extends Exception {
    public ProcessingException(String message) {
        super(message);
    }

    public ProcessingException(Throwable cause) {
        super(cause);
    }

    public ProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
