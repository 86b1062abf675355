package std.services;

/**
 * The Container context, which enables communication with the embedding container.
 *
 * @param <T> for communication type between the container and the embedded service.
 */
public interface ContainerContext<T> {

    /**
     * A service will use this to communicate its startup progress to the embedding container.
     *
     * @param progress the progress object to be notified to the container
     */
    void publishProgress(T progress);
}
