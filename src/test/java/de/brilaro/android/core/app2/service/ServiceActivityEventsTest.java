/*
 * Tests ServiceActivityEvents, which passes an activity's dispatched life-cycle events to
 * registered callbacks, and ServicePermissions, which is built on it. A callback registered late
 * is told the buffered resume but not the earlier start. A back press stops at the first callback
 * that consumes it. A permission request task ends with a Denied error, or succeeds once the
 * permission is granted.
 */
package de.brilaro.android.core.app2.service;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import std.None;
import std.Result;
import std.concurrent.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Life-cycle events reach the callbacks, late callbacks get the buffered state, and permission
 * requests end as the user answers them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServiceActivityEventsTest {

    /**
     * Logs which callback methods run and consumes every back press.
     */
    private static class Recorder extends ServiceActivityEvents.AbsActivityEventCallback<Activity> {
        final List<String> events = new ArrayList<>();

        @Override
        public void onActivityStart(Activity activity) {
            events.add("start");
        }

        @Override
        public void onBufferedResume(Activity activity) {
            events.add("resume");
        }

        @Override
        public void onBufferedPause(Activity activity) {
            events.add("pause");
        }

        @Override
        public boolean onBackPressed(Activity activity) {
            events.add("back");
            return true;
        }
    }

    @Test
    public void lateCallbackGetsTheBufferedStateThenTheChanges() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceActivityEvents<Activity> events = new ServiceActivityEvents<>(activity);
        Recorder early = new Recorder();
        events.register(early);
        events.dispatchStart();
        events.dispatchResume();

        Recorder late = new Recorder();
        // Registering after start and resume replays only the resume state to the new callback.
        events.register(late);
        assertEquals(List.of("start", "resume"), early.events);
        assertEquals(List.of("resume"), late.events);

        events.dispatchPause();
        // The early callback was registered first and consumes the press, so the late one never
        // sees it.
        assertTrue(events.dispatchBackPressed());
        // the first callback that consumes the back press ends the dispatch
        assertEquals(List.of("start", "resume", "pause", "back"), early.events);
        assertEquals(List.of("resume", "pause"), late.events);
    }

    private static Result<None, ?> await(Task<None> task) {
        // Runs posted main-looper work until the task is done, for at most 50 rounds, so a task
        // that never ends cannot hang the test before await.
        for (int i = 0; i < 50 && !task.isDone(); i++) {
            ShadowLooper.idleMainLooper();
        }
        return task.await();
    }

    @Test
    public void permissionRequestEndsAsTheUserAnswers() {
        ActivityController<Activity> ac = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = ac.get();
        ServiceActivityEvents<Activity> events = new ServiceActivityEvents<>(activity);
        ServicePermissions<Activity> permissions = new ServicePermissions<>(events);

        Task<None> denied = permissions.request(ServicePermissions.Feature.AccessFineLocation);
        // The request code Robolectric recorded for the permission request, sent back with the
        // result.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        events.dispatchRequestPermissionsResult(code, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        Result<None, ?> r = await(denied);
        assertTrue(r.hasErr());
        assertTrue(std.Lang.traceContainsType(r.getErr(), ServicePermissions.PermissionErrType.Denied));

        // With the permission granted in the shadow application, a new request succeeds.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(await(permissions.request(ServicePermissions.Feature.AccessFineLocation)).isOk());
    }
}
