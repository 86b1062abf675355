package std.services.services;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import std.Destroyable;

/**
 * Becomes the default handler of uncaught exceptions: tells its listeners about the crash, then
 * hands it on to the handler that was installed before. destroy() puts that one back.
 */
public class ServiceCrashHandler implements Thread.UncaughtExceptionHandler, Destroyable {

    public interface CrashListener {
        void onCrash(Thread thread, Throwable throwable);
    }

    private final Thread.UncaughtExceptionHandler mPrevious;
    private final List<CrashListener> mListeners = new CopyOnWriteArrayList<>();

    public ServiceCrashHandler() {
        mPrevious = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void addListener(CrashListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(CrashListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        for (CrashListener l : mListeners) {
            try {
                l.onCrash(t, e);
            } catch (Throwable listenerFailed) {
                e.addSuppressed(listenerFailed);
            }
        }
        if (mPrevious != null) {
            mPrevious.uncaughtException(t, e);
        }
    }

    @Override
    public void destroy() {
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(mPrevious);
        }
    }
}
