/*
 * Checks the resource compaction job with no activity shown. It first confirms that the manifest
 * guards the service with BIND_JOB_SERVICE, then writes two separate commits into the resources
 * repository so that it holds several pack files. It then creates the service through Robolectric,
 * calls onStartJob directly and polls until the job reports finished. Afterwards exactly one job
 * must be pending, and none of the earlier pack files may remain.
 */
package de.brilaro.cewe.cewefotowelt;

import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.os.Looper;

import com.brilaro.wiz.Options;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.WizRepositoryTest;
import com.brilaro.wiz.pack.Stage;
import com.brilaro.wiz.remote.WizPackFile;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.scheduler.resources.CompactionSchedulerService;
import de.brilaro.cewe.resources.module.CWMResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowJobService;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The compaction job, started as the job scheduler starts it (no activity shows), merges the
 * pack files of the downloaded resources.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartScreenCompactionJobTest {
    @Test
    public void jobCompactsTheResourcesWithoutAnActivity() throws Exception {
        AbsApplicationCewe app = (AbsApplicationCewe) RuntimeEnvironment.getApplication();
        // The permission is read from the service's manifest entry; the job scheduler only binds
        // job services declared with it.
        assertEquals("android.permission.BIND_JOB_SERVICE", app.getPackageManager()
                .getServiceInfo(new ComponentName(app, CompactionSchedulerService.class), 0).permission);
        StartScreen.startOrderServer();
        Wiz resources = Wiz.open(new File(app.getFilesDir(), "res/cw"), Options.OptionsBuilder.createDefaultV1().create());
        // Each pass opens its own stage and commits one one-byte file on master, so the two
        // commits leave more than one pack file, as the next assertion requires.
        for (int i = 0; i < 2; i++) {
            Stage stage = resources.openStage("download" + i);
            WizRepositoryTest.put(stage, WizRepositoryTest.path("dlc" + i + ".bin"), new byte[]{(byte) i});
            resources.commit(stage, "master", "download " + i, i);
        }
        List<WizPackFile> downloaded = resources.getPackFiles();
        assertTrue(downloaded.size() > 1);

        CompactionSchedulerService service = Robolectric.buildService(CompactionSchedulerService.class).create().get();
        // The job is started by a direct call with null parameters rather than through
        // JobScheduler.
        service.onStartJob(null);
        ShadowJobService job = shadowOf(service);
        long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS;
        // The job finishes off the main thread; each pass idles the paused main looper 20 ms and
        // sleeps 20 ms, until the job is finished or TIMEOUT_MS has passed.
        while (!job.getIsJobFinished() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("the job finished", job.getIsJobFinished());
        assertEquals("scheduled once the app is set up", 1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        // the packs are merged into a new one (the startup may write others meanwhile)
        List<WizPackFile> after = app.getCEWEModuleManager().getModule(CWMResources.class).getFactory().getResources().getWiz().getPackFiles();
        // The list must be non-empty, so the merged pack exists, and must share no element with
        // the earlier list, so every downloaded pack was replaced.
        assertTrue(after + " after " + downloaded, !after.isEmpty() && Collections.disjoint(downloaded, after));
    }
}
