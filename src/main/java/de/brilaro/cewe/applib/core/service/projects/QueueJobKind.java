package de.brilaro.cewe.applib.core.service.projects;

/**
 * What a job of the project queue does with a project.
 */
public enum QueueJobKind {
    /** uploads the project */
    PUSH,
    /** downloads the project */
    PULL,
    /** deletes the online copy */
    DELETE,
    /** uploads the project for an order */
    EXPORT,
    /** restores an online project on this device */
    RESTORE,
    /** copies a project */
    CLONE,
    /** renames a project */
    RENAME,
    /** downloads all online projects */
    IMPORT_ALL,
    /** joins the local and the online state of a project */
    MERGE,
    /** ends the queue */
    TERMINATE,
    /** a job whose kind is not known */
    UNKOWN
}
