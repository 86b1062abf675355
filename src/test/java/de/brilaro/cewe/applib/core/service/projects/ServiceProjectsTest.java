/*
 * Checks how ServiceProjects keeps its job queue in projectqueue.json in the app's files
 * directory. One test runs a job that fails and checks that its failure stays readable in memory
 * until cancel, while the file no longer lists it. The other two tests write the file before the
 * service is constructed, and find the jobs through getProjectJob. This shows that the constructor
 * reads the file, and that restored jobs are looked up by their cmpId rather than by their id.
 */
package de.brilaro.cewe.applib.core.service.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceProjectsTest {

    /**
     * Polls up to 100 times, 50 ms apart, for about 5 seconds in all. It returns silently on
     * timeout, leaving the assertTrue that follows to report the failure.
     */
    private static void awaitRetryable(ServiceProjects service, String projectId) throws InterruptedException {
        for (int i = 0; i < 100 && !service.isRetryable(projectId); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Without a photo cloud the import job fails; the failure is kept until the job is retried,
     * and the queue file holds only jobs that did not end.
     */
    @Test
    public void aFailedJobKeepsItsFailureAndLeavesTheQueue() throws Exception {
        ServiceProjects service = new ServiceProjects(RuntimeEnvironment.getApplication(), null, null,
                ProjectJob.OnlineResourceMode.LOCAL_STYLE);
        // The import runs in the background, which is why awaitRetryable waits for it to fail.
        service.importAll();
        awaitRetryable(service, ProjectJobImportAll.DUMMY_PROJECT_ID);

        assertTrue(service.isRetryable(ProjectJobImportAll.DUMMY_PROJECT_ID));
        assertTrue(service.getLastFailure(ProjectJobImportAll.DUMMY_PROJECT_ID).isPresent());
        // The failed job can still be found with FAILED status even though the queue file below is
        // empty. This means a job that has ended is kept in memory but is no longer written to the
        // file.
        assertEquals(QueueJobStatus.FAILED, service.getProjectJob(ProjectJobImportAll.DUMMY_PROJECT_ID).get().getStatus());
        File queue = new File(RuntimeEnvironment.getApplication().getFilesDir(), "projectqueue.json");
        // trim lets the file end with a newline or spaces around the empty JSON array.
        assertEquals("[]", new String(Files.readAllBytes(queue.toPath()), StandardCharsets.UTF_8).trim());

        // cancel clears the retryable flag and the stored failure together.
        service.cancel(ProjectJobImportAll.DUMMY_PROJECT_ID);
        assertFalse(service.isRetryable(ProjectJobImportAll.DUMMY_PROJECT_ID));
        assertFalse(service.getLastFailure(ProjectJobImportAll.DUMMY_PROJECT_ID).isPresent());
    }

    /**
     * Jobs of the queue file are restored (and run) when the service starts.
     */
    @Test
    public void queuedJobsAreRestoredAtStart() throws Exception {
        File queue = new File(RuntimeEnvironment.getApplication().getFilesDir(), "projectqueue.json");
        // The file is written before the service is created because restoring happens during
        // construction.
        Files.write(queue.toPath(), "[{\"type\":\"PULL\",\"id\":\"job1\",\"cmpId\":\"remote1\"}]".getBytes(StandardCharsets.UTF_8));

        ServiceProjects service = new ServiceProjects(RuntimeEnvironment.getApplication(), null, null,
                ProjectJob.OnlineResourceMode.LOCAL_STYLE);

        // The job is found by its cmpId, remote1, while its id, job1, is returned by getJobId.
        ProjectJob job = service.getProjectJob("remote1").get();
        assertEquals(QueueJobKind.PULL, job.getKind());
        assertEquals("job1", job.getJobId());
    }

    /**
     * A queued delete job that was to take over the lock of the cloud copy still does so after a
     * restart.
     */
    @Test
    public void aRestoredDeleteJobKeepsTheLockTakeover() throws Exception {
        File queue = new File(RuntimeEnvironment.getApplication().getFilesDir(), "projectqueue.json");
        Files.write(queue.toPath(), "[{\"type\":\"DELETE\",\"id\":\"job2\",\"cmpId\":\"remote2\",\"forceLock\":true}]".getBytes(StandardCharsets.UTF_8));

        ServiceProjects service = new ServiceProjects(RuntimeEnvironment.getApplication(), null, null,
                ProjectJob.OnlineResourceMode.LOCAL_STYLE);

        // The forceLock flag written in the file survives the restore and is reported by
        // isForceLock.
        assertTrue(service.getProjectJob("remote2").get().isForceLock());
    }
}
