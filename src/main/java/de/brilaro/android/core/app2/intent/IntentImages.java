/*
 * Picks image and video uris out of send, send-multiple and view intents that the intent manager
 * hands over. It then asks for the read-storage permission and, once that is granted, passes each
 * batch to every registered callback. Batches that arrive while no callback exists wait in
 * mUndelivered and are replayed to the next callback that registers. The handler is registered in
 * the constructor, so an instance listens from the moment it is built.
 */
package de.brilaro.android.core.app2.intent;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.app2.service.ServiceIntentManager;
import de.brilaro.android.core.app2.service.ServicePermissions;

import std.Procedure;
import std.Result;
import std.concurrent.Exec;

/**
 * Takes pictures and videos that other apps share with this one (send, send multiple, view) and
 * hands their uris to the registered callbacks, once reading them is permitted.
 */
public class IntentImages {
    private final ServicePermissions<?> mPermissions;
    private final List<Procedure<List<Uri>>> mCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Holds the batches delivered while no callback was registered. It is also the lock that makes
     * the empty-check in deliver and the add-and-drain in registerImagesReceivedCallback atomic
     * with respect to each other.
     */
    private final List<List<Uri>> mUndelivered = new ArrayList<>();

    public IntentImages(ServiceActivityEvents<?> events, ServicePermissions<?> permissions, ServiceIntentManager intents) {
        mPermissions = permissions;
        intents.register(this::onIntent);
    }

    public void registerImagesReceivedCallback(Procedure<List<Uri>> callback) {
        List<List<Uri>> pending;
        // Adding the callback and draining the backlog happen under one lock. A deliver racing
        // with this either sees the new callback or queues its batch before the drain takes it.
        // The pending batches are replayed outside the lock, and only to this callback.
        synchronized (mUndelivered) {
            mCallbacks.add(callback);
            pending = new ArrayList<>(mUndelivered);
            mUndelivered.clear();
        }
        for (List<Uri> uris : pending) {
            callback.apply(uris);
        }
    }

    /**
     * @return the shared media of the intent (empty if it shares none)
     */
    static List<Uri> getUris(Intent intent) {
        List<Uri> uris = new ArrayList<>();
        String type = intent.getType();
        boolean media = type == null || type.startsWith("image/") || type.startsWith("video/") || type.equals("*/*");
        if (!media) {
            return uris;
        }
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Parcelable p = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (p instanceof Uri) {
                uris.add((Uri) p);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) {
                for (Parcelable p : list) {
                    if (p instanceof Uri) {
                        uris.add((Uri) p);
                    }
                }
            }
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && type != null && intent.getData() != null) {
            uris.add(intent.getData());
        }
        return uris;
    }

    private boolean onIntent(Intent intent) {
        List<Uri> uris = getUris(intent);
        // Returning false leaves the intent unconsumed, so later handlers in the manager still get
        // it. True is returned before the permission answer arrives.
        if (uris.isEmpty()) {
            return false;
        }
        // The uris reach the callbacks on the main thread only if the permission task ends ok; on
        // denial the batch is dropped.
        mPermissions.request(ServicePermissions.Feature.ReadExternalStorage).whenDone(Exec.inMain(), r -> {
            if (r.isOk()) {
                deliver(uris);
            }
            return Result.none();
        });
        return true;
    }

    private void deliver(List<Uri> uris) {
        synchronized (mUndelivered) {
            if (mCallbacks.isEmpty()) {
                mUndelivered.add(uris);
                return;
            }
        }
        for (Procedure<List<Uri>> c : mCallbacks) {
            // Each callback gets its own copy, so one callback changing its list cannot affect the
            // others.
            c.apply(new ArrayList<>(uris));
        }
    }
}
