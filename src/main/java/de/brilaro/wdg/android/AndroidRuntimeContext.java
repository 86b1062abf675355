/*
 * Supplies the Android-specific facts that the shared RuntimeContext asks for: cache and private
 * directories, the screen list and a monotonic clock. init must run once with the Application
 * before any directory or screen getter, because each getter calls check, which throws until init
 * has finished. init also makes a main-looper handler the default for HandlerFactory, so posted
 * tasks run on the UI thread.
 */
package de.brilaro.wdg.android;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import com.brilaro.wdg.RuntimeContext;
import com.brilaro.wdg.Scalar;

import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.IHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AndroidRuntimeContext extends RuntimeContext {
    private Application mApp;
    private File mCacheDir, mPrivateDir;
    private boolean mInit;
    private List<Screen> mScreens;

    public void init(final Application app) {
        HandlerFactory.getInstance().setDefaultHandler(new HandlerAndroid(Looper.getMainLooper()));
        mApp = app;
        mCacheDir = mApp.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable; in that case, or
        // when it cannot be written, the internal cache is used.
        if (mCacheDir == null || !mCacheDir.canWrite()) {
            // fallback to internal
            mCacheDir = mApp.getCacheDir();
        }
        mPrivateDir = mApp.getFilesDir();

        DisplayMetrics metrics = mApp.getResources().getDisplayMetrics();
        mScreens = new ArrayList<Screen>();
        // The only screen entry, built from the default display metrics: first argument 0, then
        // the density scale, then width and height expressed in pixels.
        mScreens.add(new Screen(0, metrics.density, Scalar.UnitLength.length(metrics.widthPixels, Scalar.UnitLength.Pixel),
                Scalar.UnitLength.length(metrics.heightPixels, Scalar.UnitLength.Pixel), false));
        mScreens = Collections.unmodifiableList(mScreens);
        // Set last, so check passes only once every field above has been filled.
        mInit = true;
    }

    private void check() {
        if (!mInit) {
            throw new RuntimeException(
                    "You are on Android. You must do something like: ((AndroidRuntimeContext)RuntimeContext.getInstance()).init((Application)getContext().getApplicationContext());");
        }
    }

    /**
     * Replaces the directory that init chose; a call made before init has no lasting effect, since
     * init reassigns the field.
     */
    public void setCacheDirectory(final File cacheDir) {
        mCacheDir = cacheDir;
    }

    public void setPrivateDirectory(final File privateDir) {
        mPrivateDir = privateDir;
    }

    @Override
    protected long getElapsedRealtime() {
        // Milliseconds since boot, counting deep sleep, so the value keeps rising while the device
        // sleeps and ignores wall-clock changes.
        return SystemClock.elapsedRealtime();
    }

    @Override
    public File getCacheDirectory() {
        check();
        return mCacheDir;
    }

    @Override
    public File getPrivateDirectory() {
        check();
        return mPrivateDir;
    }

    @Override
    public List<Screen> getScreens() {
        check();
        return mScreens;
    }

    /**
     * An Android Handler whose inherited post, postDelayed and removeCallbacks already match
     * IHandler, so it needs no method bodies of its own.
     */
    private static class HandlerAndroid extends android.os.Handler implements IHandler {

        public HandlerAndroid() {
            super();
        }

        public HandlerAndroid(final Callback callback) {
            super(callback);
        }

        public HandlerAndroid(final Looper looper, final Callback callback) {
            super(looper, callback);
        }

        public HandlerAndroid(final Looper looper) {
            super(looper);
        }

        /**
         * Adapts an existing Handler without subclassing it by forwarding the three IHandler
         * calls.
         */
        public static IHandler wrap(final Handler handler) {
            return new IHandler() {
                @Override
                public boolean post(final Runnable task) {
                    return handler.post(task);
                }

                @Override
                public void removeCallbacks(Runnable task) {
                    handler.removeCallbacks(task);
                }

                @Override
                public boolean postDelayed(final Runnable task, final long delayMillis) {
                    return handler.postDelayed(task, delayMillis);
                }
            };
        }
    }

    @Override
    protected boolean needsCustomClock() {
        return true;
    }
}
