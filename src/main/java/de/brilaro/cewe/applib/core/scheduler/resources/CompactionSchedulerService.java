/*
 * Android job service that, once registered by scheduleJob, runs at most daily while the device
 * charges, and compacts the wiz resource repository on a background thread. onStartJob hands the
 * work to a WizCompactionThread and returns at once; the thread waits, checks that no activity is
 * visible, waits for the resources module, and then calls truncpack. The thread tells the system
 * it is done through jobFinished without asking for a retry. onStopJob interrupts the running
 * thread. In development mode the thread reports each stage as a notification and skips compaction
 * when there are fewer than 100 pack files.
 */
package de.brilaro.cewe.applib.core.scheduler.resources;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.resources.module.CWMResources;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Panic;
import std.concurrent.Progress;

/**
 * CompactionScheduleService tries to compact the repository wiz, if it is not longer used.
 * It will be started once a day.
 * No compaction is performed while an activity is visible.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CompactionSchedulerService extends JobService {
    /**
     * One shared notification id, so each debug notification replaces the one before it instead of
     * stacking.
     */
    private static final int NOTIFICATION_ID = 39283785;
    /**
     * A fixed job id; scheduling again with the same id replaces the existing job rather than
     * adding a second one.
     */
    private static final int JOB_ID = 87467236;
    /**
     * Written from the service callbacks and read into a local before use, so a concurrent reset
     * to null cannot cause a null dereference.
     */
    @Nullable
    private volatile WizCompactionThread mCurrentJob;

    @Override
    public boolean onStartJob(JobParameters params) {
        LoggerFactory.getLogger(getClass()).info("onStartJob: {}", params);
        spawnJob(params);

        // Returning true tells the system that work goes on in the thread and stays active until
        // jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        LoggerFactory.getLogger(getClass()).info("onStopJob: {}", params);
        WizCompactionThread currentJob = mCurrentJob;
        if (currentJob != null) {
            currentJob.interrupt();
            mCurrentJob = null;
        }
        // Returning true asks the system to reschedule the stopped job.
        return true;
    }

    /**
     * Any thread still running from an earlier start is interrupted first, so only one compaction
     * thread is tracked at a time.
     */
    private void spawnJob(JobParameters params) {
        WizCompactionThread currentJob = mCurrentJob;
        if (currentJob != null) {
            currentJob.interrupt();
            mCurrentJob = null;
        }

        WizCompactionThread thread = new WizCompactionThread(CompactionSchedulerService.this, params);
        thread.start();
        mCurrentJob = thread;
    }

    public static void scheduleJob(Context context) {
        ComponentName serviceName = new ComponentName(context,
                CompactionSchedulerService.class);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceName);
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
        builder.setPeriodic(24 * 60 * 60 * 1000);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
        builder.setRequiresCharging(true);
        // A persisted job survives device reboots.
        builder.setPersisted(true);

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        if (jobScheduler == null) {
            LoggerFactory.getLogger(CompactionSchedulerService.class).error("unable to schedule job, service is null");
            return;
        }

        // Any result other than RESULT_SUCCESS is only logged; the caller is not told.
        int result = jobScheduler.schedule(builder.build());
        if (result != JobScheduler.RESULT_SUCCESS) {
            LoggerFactory.getLogger(CompactionSchedulerService.class)
                    .error("job not scheduled, error: {}", result);
        } else {
            LoggerFactory.getLogger(CompactionSchedulerService.class)
                    .info("job scheduled");
        }
    }

    private static class WizCompactionThread extends Thread {
        private final JobService mService;
        private final JobParameters mParams;

        WizCompactionThread(JobService service, JobParameters params) {
            mService = service;
            mParams = params;

        }

        @Override
        public void run() {
            // Stays false until the configuration is read, so a visibility cancel or a failure
            // before that point posts no notification.
            boolean debug = false;
            // wait a while before checking whether the activity is visible
            try {
                // Ten seconds; an InterruptedException from onStopJob during any sleep lands in
                // the catch below.
                Thread.sleep(10000);
                if (checkPhotoworldVisibility(false)) {
                    return;
                }

                WIZDataSource ds = null;
                // The loop checks once per second while timeElapsed <= 30000, so it checks at most
                // 31 times; after the last failed check timeElapsed becomes 31000 and the loop
                // ends.
                int timeElapsed = 0;
                final int timeout = 30000;
                // without an activity nothing has asked for the modules yet: the job asks for them
                getApplication().getMConfiguration();
                // we will wait until the resources are ready, or at most 30 seconds
                do {
                    // Each link of the module chain is checked for null before getResources is
                    // reached.
                    if (getApplication().getCEWEModuleManager() != null && getApplication().getCEWEModuleManager().getModule(CWMResources.class) != null && getApplication().getCEWEModuleManager().getModule(CWMResources.class).getFactory() != null) {

                        ds = getApplication().getCEWEModuleManager().getModule(CWMResources.class).getFactory().getResources();

                        CWMConfiguration cfg = getApplication().getCEWEModuleManager().getModule(CWMConfiguration.class);
                        if (cfg != null) {
                            debug = cfg.getPhotoworldConfiguration().isDevelopmentMode();
                        } else {
                            // Once the resources are available, a missing configuration module is
                            // treated as impossible.
                            throw new Panic("cfg must not be null at this time");
                        }

                        break;
                    }
                    Thread.sleep(1000);
                    timeElapsed += 1000;
                } while (timeElapsed <= timeout);

                // Only true when the loop ran out; a break leaves timeElapsed at 30000 or less.
                if (timeElapsed > timeout) {
                    LoggerFactory.getLogger(getClass()).error("timeout: failed to wait until the resources are ready - no compaction performed");
                    mService.jobFinished(mParams, false);
                    return;
                }

                // Checked again now that debug is known, so a cancel notification can be shown.
                if (checkPhotoworldVisibility(debug)) {
                    return;
                }

                if (debug) {
                    showStartDebugNotification();
                }

                // in debug mode, skip the compaction if there are only few pack files
                if (debug) {
                    // Example: 99 pack files shows the ignore notification and ends the job; 100
                    // goes on to compaction.
                    int packs = ds.getWiz().getPackFiles().size();
                    if (packs < 100) {
                        showIgnoreNotification(packs);
                        mService.jobFinished(mParams, false);
                        return;
                    }
                }

                // A last check right before truncpack, since notifications and counting pack files
                // took time.
                if (checkPhotoworldVisibility(debug)) {
                    return;
                }

                long t = PerfCtr.startMeasure();
                long start = System.currentTimeMillis();
                // A final copy is needed so the anonymous progress class can read the flag.
                final boolean isDebug = debug;
                ds.getWiz().truncpack(new Progress.AbsProgress<Float>() {
                    // Starts at -1 so the first published value, even 0%, posts a notification.
                    private int lastPercent = -1;
                    private int percent;

                    @Override
                    protected void onProgressPublished(Float progress) {
                        LoggerFactory.getLogger(getClass()).info("truncpack: {}%", progress * 100f);
                        // Truncated: 0.257 and 0.259 both give 25, so the second does not post a
                        // new notification.
                        percent = (int) (progress * 100f);
                        if (isDebug && percent != lastPercent) {
                            showProgressNotification(percent);
                        }
                        lastPercent = percent;
                    }
                });
                if (isDebug) {
                    showProgressNotification(100);
                }

                LoggerFactory.getLogger(getClass()).info("truncpack complete");
                // The job is reported finished before the timing is logged and before the success
                // notification.
                mService.jobFinished(mParams, false);
                PerfCtr.stopMeasure("compactIfNeeded", t);
                if (isDebug) {
                    showStopSuccessNotification(System.currentTimeMillis() - start);
                }

            } catch (Exception e) {
                // Reached both by real failures and by interruption from onStopJob; either way the
                // job is finished without retry.
                LoggerFactory.getLogger(getClass()).error("failed to truncpack", e);
                if (debug) {
                    showStopFailNotification(e);
                }
                mService.jobFinished(mParams, false);
            }
        }

        /**
         * When an activity is visible this already calls jobFinished and returns true, so the
         * caller must only return.
         */
        private boolean checkPhotoworldVisibility(boolean debug) {
            boolean isVisible = AbsActivityCewe.isVisible();
            if (isVisible) {
                if (debug) {
                    showCancelNotification();
                }
                LoggerFactory.getLogger(getClass()).info("the activity is visible, do not disturb the user -  no compaction performed");
                mService.jobFinished(mParams, false);
                return true;
            }

            return false;

        }

        private void showStartDebugNotification() {
            showNotification("awaking the wiz", "Start compacting resource database...");
        }

        private void showProgressNotification(int percent) {
            showNotification("the wiz is conjuring", "Level up at " + percent + "%");
        }

        private void showStopSuccessNotification(long l) {
            // The elapsed time is given in ms; 12500 is shown as 12.5 seconds.
            showNotification("dozing the wiz", "Compacting required " + (l / 1000f) + " seconds to complete");
        }

        private void showStopFailNotification(Throwable e) {
            showNotification("the wiz in panic", "stopped and failed: " + e.toString());
        }

        private void showIgnoreNotification(int packs) {
            showNotification("the wiz is relaxed", "has only " + packs + " pack files");
        }

        private void showCancelNotification() {
            showNotification("the wiz has stopped", "does not want to disturb the holy user");
        }

        /**
         * Every notification uses NOTIFICATION_ID, so only the latest message stays visible; a
         * missing notification service is only logged.
         */
        private void showNotification(String title, String message) {
            Notification notification = new NotificationCompat.Builder(getApplication())
                    .setSmallIcon(R.drawable.ic_hourglass_empty_white_48dp)
                    .setContentTitle(title)
                    .setColor(getApplication().getResources().getColor(R.color.cd_main))
                    .setContentText(message)
                    .build();
            NotificationManager notificationManager =
                    (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_ID, notification);
            } else {
                LoggerFactory.getLogger(getClass()).error("failed to create notification, service is unavailable");
            }
        }

        /**
         * Assumes the hosting application is an AbsApplicationCewe; any other application class
         * makes this cast fail.
         */
        private AbsApplicationCewe getApplication() {
            return (AbsApplicationCewe) (mService.getApplication());
        }

    }
}
