package de.brilaro.android.core.app2.service;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the intents that start or reach the activity to registered handlers. An intent goes to
 * the handlers in the order they registered until one consumes it. A handler registered later
 * still gets the last intent if no handler has consumed it yet.
 */
public class ServiceIntentManager {
    private final List<IntentHandler> mHandlers = new CopyOnWriteArrayList<>();
    private Intent mPending;

    public interface IntentHandler {
        /**
         * @return true if the intent is consumed
         */
        boolean onIntent(Intent intent);
    }

    /**
     * Called by the activity with its start intent and every new intent.
     */
    public void onIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        for (IntentHandler h : mHandlers) {
            if (h.onIntent(intent)) {
                synchronized (this) {
                    mPending = null;
                }
                return;
            }
        }
        synchronized (this) {
            mPending = intent;
        }
    }

    public void register(IntentHandler handler) {
        mHandlers.add(handler);
        Intent pending;
        synchronized (this) {
            pending = mPending;
        }
        if (pending != null && handler.onIntent(pending)) {
            synchronized (this) {
                if (mPending == pending) {
                    mPending = null;
                }
            }
        }
    }

    public void unregister(IntentHandler handler) {
        mHandlers.remove(handler);
    }
}
