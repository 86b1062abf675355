package de.brilaro.cewe.applib.core.sources;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;

/**
 * Blocking waits for Play services tasks. Do not call from the UI thread.
 */
public final class UtilGoogleTask {

    private UtilGoogleTask() {
    }

    /**
     * Waits for the task and returns its result. A failure of the task is thrown as the
     * ApiException it carries; any other failure as an ApiException with INTERNAL_ERROR.
     */
    public static <T> T getApiResult(Task<T> task) throws InterruptedException, ApiException {
        try {
            return Tasks.await(task);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof ApiException) {
                throw (ApiException) cause;
            }
            throw new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR, String.valueOf(cause)));
        }
    }

    /**
     * Waits until the task is done, whatever its outcome.
     */
    public static void await(Task<?> task) throws InterruptedException {
        try {
            Tasks.await(task);
        } catch (ExecutionException e) {
            // the outcome does not matter to the caller
        }
    }
}
