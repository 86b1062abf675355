package de.brilaro.android.core.app2.service;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.services.services.ServiceCrashDataCollector;

/**
 * Files crash reports of an activity through the app's {@link ServiceCrashDataCollector}.
 * {@link #submit} also tells the user in a dialog; {@link #submitSilently} does not.
 */
public class ServiceAndroidCrashUI {
    private final Activity mActivity;
    private final ServiceCrashDataCollector mCollector;

    /**
     * A filed crash report.
     */
    public static class Submission {
        private final File mReport;

        public Submission(File report) {
            mReport = report;
        }

        public File getReport() {
            return mReport;
        }

        /**
         * @return the name under which the report is kept
         */
        public String getId() {
            return mReport.getName();
        }

        @Override
        public String toString() {
            return getId();
        }
    }

    public ServiceAndroidCrashUI(Activity activity, ServiceCrashDataCollector collector) {
        mActivity = activity;
        mCollector = collector;
    }

    /**
     * Files the report and tells the user; the task is done when the user closes the dialog.
     */
    public Task<List<Submission>> submit(Thread thread, Throwable t) {
        Task.SettableTask<List<Submission>> done = Task.SettableTask.create();
        submitSilently(thread, t).whenDone(Exec.inMain(), r -> {
            if (mActivity.isFinishing() || mActivity.isDestroyed()) {
                done.set(r);
                return r;
            }
            String text = mActivity.getString(de.brilaro.android.core.R.string.android_crash_message)
                    + (r.isOk() ? "\n\n" + r.get().get(0).getId() : "");
            new AlertDialog.Builder(mActivity)
                    .setTitle(de.brilaro.android.core.R.string.android_crash_title)
                    .setMessage(text)
                    .setPositiveButton(android.R.string.ok, (d, w) -> d.dismiss())
                    .setOnDismissListener(d -> done.set(r))
                    .show();
            return r;
        });
        return done;
    }

    /**
     * Files the report without telling the user.
     */
    public Task<List<Submission>> submitSilently(Thread thread, Throwable t) {
        return Task.create(Exec.inBackground(), () ->
                Result.ok(new ArrayList<>(Collections.singletonList(new Submission(mCollector.collect(thread, t))))));
    }

    /**
     * @return the filed reports, oldest first
     */
    public List<Submission> getSubmissions() {
        List<Submission> list = new ArrayList<>();
        for (File f : mCollector.getCrashes()) {
            list.add(new Submission(f));
        }
        return list;
    }
}
