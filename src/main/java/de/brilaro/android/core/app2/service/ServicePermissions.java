package de.brilaro.android.core.app2.service;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import std.Err;
import std.None;
import std.Result;
import std.concurrent.Task;

/**
 * Asks the user for the run-time permissions behind the features of the app. Each request ends
 * in a task: ok if the permission is (or becomes) granted, else an error of
 * {@link PermissionErrType#Denied}.
 */
public class ServicePermissions<A extends Activity> {
    private static final int FIRST_REQUEST_CODE = 0x4200;

    private final ServiceActivityEvents<A> mEvents;
    private final Map<Integer, Pending> mPending = new HashMap<>();
    private int mNextRequestCode = FIRST_REQUEST_CODE;

    public enum Feature {
        ReadExternalStorage(Manifest.permission.READ_EXTERNAL_STORAGE),
        AccessFineLocation(Manifest.permission.ACCESS_FINE_LOCATION);

        private final String mPermissionId;

        Feature(String permissionId) {
            mPermissionId = permissionId;
        }

        public String getPermissionId() {
            return mPermissionId;
        }
    }

    public enum PermissionErrType {
        Denied
    }

    /**
     * Explains to the user why a feature needs its permission.
     */
    public interface ShowRationaleForFeature {
        /**
         * @param destination to be set when the user has read the explanation; the request goes on
         *                    then
         * @return false if no explanation is shown; the request goes on at once
         */
        boolean show(Feature feature, Task.SettableTask<None> destination);
    }

    private static final class Pending {
        final Feature feature;
        final Task.SettableTask<None> task;

        Pending(Feature feature, Task.SettableTask<None> task) {
            this.feature = feature;
            this.task = task;
        }
    }

    public ServicePermissions(ServiceActivityEvents<A> events) {
        mEvents = events;
        events.register(new ServiceActivityEvents.AbsActivityEventCallback<A>() {
            @Override
            public void onRequestPermissionsResult(A activity, int requestCode, String[] permissions, int[] grantResults) {
                Pending pending;
                synchronized (mPending) {
                    pending = mPending.remove(requestCode);
                }
                if (pending != null) {
                    boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    pending.task.set(granted ? Result.none() : denied(pending.feature));
                }
            }
        });
    }

    public A getActivity() {
        return mEvents.getActivity();
    }

    public boolean isGranted(Feature feature) {
        return ContextCompat.checkSelfPermission(getActivity(), feature.getPermissionId()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests the permission of a feature.
     *
     * @param rationale           may explain the need first (null: never)
     * @param alwaysShowRationale explain even when the system does not advise it
     */
    public Task<None> request(Feature feature, ShowRationaleForFeature rationale, boolean alwaysShowRationale) {
        Task.SettableTask<None> result = Task.SettableTask.create();
        if (isGranted(feature)) {
            result.set(Result.none());
            return result;
        }
        boolean explain = rationale != null
                && (alwaysShowRationale || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), feature.getPermissionId()));
        if (explain) {
            Task.SettableTask<None> read = Task.SettableTask.create();
            if (rationale.show(feature, read)) {
                read.whenDone(std.concurrent.Exec.inMain(), r -> {
                    ask(feature, result);
                    return r;
                });
                return result;
            }
        }
        ask(feature, result);
        return result;
    }

    public Task<None> request(Feature feature) {
        return request(feature, null, false);
    }

    private void ask(Feature feature, Task.SettableTask<None> result) {
        int requestCode;
        synchronized (mPending) {
            requestCode = mNextRequestCode++;
            if (mNextRequestCode > 0xffff) {
                mNextRequestCode = FIRST_REQUEST_CODE;
            }
            mPending.put(requestCode, new Pending(feature, result));
        }
        ActivityCompat.requestPermissions(getActivity(), new String[]{feature.getPermissionId()}, requestCode);
    }

    private static Result<None, Err<PermissionErrType>> denied(Feature feature) {
        return Result.err(new Err<>(PermissionErrType.Denied, feature.getPermissionId() + " was not granted"));
    }
}
