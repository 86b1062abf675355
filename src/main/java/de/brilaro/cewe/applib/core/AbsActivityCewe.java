package de.brilaro.cewe.applib.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.developercfg.NativeCrashChecker;
import de.brilaro.cewe.project.CWProject;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.LoggerFactory;

import std.Result;

/**
 * The app's activity: registers the app's project specifics and keeps the intent that started it
 * until the setup is done. Subclasses declare their services and startup handlers in
 * {@link #initModules()} (called by the framework's onCreate) and {@link #initEventHandler()}.
 */
public abstract class AbsActivityCewe<App extends AbsApplicationCewe> extends WDYActivity<App> {

    public enum LOCKED_ORIENTATION {
        NONE, LANDSCAPE, PORTRAIT
    }

    // Declared here as well, so that callers holding a plain AbsActivityCewe get the app's type.
    @Override
    public App getWDYApplication() {
        return super.getWDYApplication();
    }

    /**
     * How many activities of the app are started and not stopped.
     */
    private static final AtomicInteger         sStarted        = new AtomicInteger();
    /**
     * The project that the screens are working on, shared across the screens of the process.
     */
    private static final AtomicReference<CWProject> sWorkingProject = new AtomicReference<>();

    /**
     * The intent that started the activity; handed back by the app once its setup is done.
     */
    protected final AtomicReference<Intent> mOriginalStartIntent = new AtomicReference<>();
    private boolean                         mWrapResources;
    private Resources                       mWrappedResources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mOriginalStartIntent.set(getIntent());
        ProjectSpecifics.setInstance(getProjectSpecifics());
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // reports a native crash of the last run (its log file) once the activity resumes
            getWDYApplication().mNativeCrashChecker = new NativeCrashChecker();
            getSupportFragmentManager().beginTransaction().add(getWDYApplication().mNativeCrashChecker, NativeCrashChecker.class.getName()).commit();
        }
    }

    protected abstract void initEventHandler();

    protected abstract ProjectSpecifics.IProjectSpecifics getProjectSpecifics();

    @Override
    protected void onStart() {
        super.onStart();
        sStarted.incrementAndGet();
    }

    @Override
    protected void onStop() {
        sStarted.decrementAndGet();
        super.onStop();
    }

    /**
     * @return true while an activity of the app is started
     */
    public static boolean isVisible() {
        return sStarted.get() > 0;
    }

    public LOCKED_ORIENTATION getLockedOrientation() {
        switch (getRequestedOrientation()) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                return LOCKED_ORIENTATION.LANDSCAPE;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                return LOCKED_ORIENTATION.PORTRAIT;
            default:
                return LOCKED_ORIENTATION.NONE;
        }
    }

    /**
     * Switches the display of resource names instead of texts on or off (for checking which text
     * is shown where). Screens created afterwards show the change.
     *
     * @return true if the names are shown now
     */
    public boolean toggleWrapResources() {
        mWrapResources = !mWrapResources;
        return mWrapResources;
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (!mWrapResources) {
            return res;
        }
        if (mWrappedResources == null) {
            mWrappedResources = new ResourceNames(res);
        }
        return mWrappedResources;
    }

    /**
     * Texts are replaced by the name of their resource.
     */
    private static class ResourceNames extends Resources {
        ResourceNames(Resources res) {
            super(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration());
        }

        @Override
        public CharSequence getText(int id) throws NotFoundException {
            return getResourceEntryName(id);
        }

        @Override
        public CharSequence getText(int id, CharSequence def) {
            return getResourceEntryName(id);
        }
    }

    public static void setWorkingProject(Context context, CWProject project) {
        sWorkingProject.set(project);
    }

    /**
     * @return the working project if it has this id, else the project loaded from the workspace
     * (which becomes the working project), or null if the workspace has none of this id
     */
    public static CWProject getOrLoadWorkingProject(Context context, String id) {
        CWProject current = sWorkingProject.get();
        if (current != null && current.getId().equals(id)) {
            return current;
        }
        Result<CWProject, ?> loaded = AbsApplicationCewe.getWorkspace(context).load(id);
        if (!loaded.isOk()) {
            LoggerFactory.getLogger(AbsActivityCewe.class).warn("cannot load the working project {}", id);
            return null;
        }
        sWorkingProject.set(loaded.get());
        return loaded.get();
    }
}
