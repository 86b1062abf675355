package de.brilaro.android.filepicker;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Joins errors that arrive while an error dialog is open into that one dialog. The first error
 * shows its dialog; later ones only wait in the queue. When the user decides (retry or cancel),
 * every queued error learns the decision and the next error shows a dialog again.
 */
class JoinedErrorQueue {
    private static class Entry {
        final Throwable error;
        final BiConsumer<Throwable, Boolean> onDecided;

        Entry(Throwable error, BiConsumer<Throwable, Boolean> onDecided) {
            this.error = error;
            this.onDecided = onDecided;
        }
    }

    private final List<Entry> mEntries = new ArrayList<>();

    /**
     * @param error     the error
     * @param showDialog shows the dialog; run only if no error is waiting yet
     * @param onDecided called once with the error and true after {@link #doRetry()}, false after
     *                  {@link #doCancel()}
     */
    void enqueue(Throwable error, Runnable showDialog, BiConsumer<Throwable, Boolean> onDecided) {
        boolean first;
        synchronized (mEntries) {
            first = mEntries.isEmpty();
            mEntries.add(new Entry(error, onDecided));
        }
        if (first) {
            showDialog.run();
        }
    }

    /**
     * The user asked to retry: every waiting error is told so and the queue empties.
     */
    void doRetry() {
        decide(true);
    }

    /**
     * The user gave up: every waiting error is told so and the queue empties.
     */
    void doCancel() {
        decide(false);
    }

    /**
     * @return the number of errors waiting for a decision
     */
    int size() {
        synchronized (mEntries) {
            return mEntries.size();
        }
    }

    private void decide(boolean retry) {
        List<Entry> entries;
        synchronized (mEntries) {
            entries = new ArrayList<>(mEntries);
            mEntries.clear();
        }
        for (Entry e : entries) {
            if (e.onDecided != null) {
                e.onDecided.accept(e.error, retry);
            }
        }
    }
}
