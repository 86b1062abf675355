/*
 * Drives an Android activity's screen. It wraps a UIViewGroup, which holds the current user
 * interface state, its history and its toolbar, inside a FullDrawerLayout, and it installs, opens,
 * closes and removes that layout's optional side menu. Most public calls forward to the view
 * group, while the controller adds a main-thread Handler, a lazily built action bar configurator,
 * menu event routing and window full screen flags. A small key-value store on jkvc sessions lets
 * states save, load and remove objects by name and keyspace, in memory or on disk; each call runs
 * through GCD and is serialized per name by a lock set. Going back rebuilds the previous state
 * class by reflection from the history and its saved Bundle.
 */
package de.brilaro.android.core.ui.lifecycle;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Adapter;

import de.brilaro.android.core.R;
import de.brilaro.android.core.fragment.IFragmentDialog;
import de.brilaro.android.core.fragment.IFragmentDialogContent;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.IOnClickRunnable;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVert;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.core.mbus.meta.SignalInvocation;
import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.jkvc.disklru2.DiskSessionProviderBuilder;
import de.brilaro.jkvc.mem.MemSessionProviderBuilder;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

import std.Features;
import std.concurrent.Exec;

/**
 * This class controls all aspects of the UI and its UserInterfaceStates
 */
public abstract class UIController<CustomActivity extends AppCompatActivity> implements UIViewGroup.UIViewGroupListener {
    /**
     * Message bus service name under which mSideMenuStatesProxy is looked up; drawer events reach
     * that service through the proxy.
     */
    public static String UICONTRLLER_SIDE_MENU_STATES_DEFAULT_MESSAGE_BUS = "UIController_SideMenuStates";
    /**
     * Bound to the main looper, so post, postDelayed and removeCallbacks act on the UI thread
     * whatever thread calls them.
     */
    private final Handler mHandler;
    /**
     * Holds the current state and is the content child of mLayoutMenuUIC; most public methods of
     * this class forward to it.
     */
    private UIViewGroup mUIViewGroup;
    protected CustomActivity mContext;
    /**
     * Root view returned by getContentView; when a side menu is enabled, its view is added here
     * next to mUIViewGroup.
     */
    private FullDrawerLayout mLayoutMenuUIC;
    /**
     * Non-null only while a side menu is enabled; openSidemenu, closeSidemenu and toggleSidemenu
     * treat null as having no side menu.
     */
    private ActionBarDrawerToggle mSideMenuToggle;
    private View mSideMenuView;
    /**
     * A single shared instance, so every postRequestLayout posts the same Runnable object.
     */
    private Runnable mRunRequestLayout = () -> requestLayout();
    private ErrorHandler mErrorHandler;
    private DrawerAnimationEndedListener animListener;
    private boolean mUISSwitchAnimationsEnabled = true;
    private StandardActionbarConfigurator mActionbarConfigurator;
    private ListenerOnMenuItemClicked mListenerOnMenuItemClicked;
    /**
     * Last horizontal offset of the content, used only by the TranslateAnimation path so that each
     * new animation starts where the previous one ended.
     */
    private float mLastTranslate = 0.0f;
    private FutureManager mFutureManager;
    /**
     * Initialized with the field, so it already exists when the constructor registers the drawer
     * listener that calls it.
     */
    private SideMenuStates mSideMenuStatesProxy = MessageBusFactory.getStandardBus().getService(UICONTRLLER_SIDE_MENU_STATES_DEFAULT_MESSAGE_BUS, SideMenuStates.class);
    /**
     * Names currently being saved, loaded or removed, guarded by the set's own monitor. As a
     * TreeSet with natural ordering it throws a NullPointerException for a null name.
     */
    final Set<String> mLockedKeys = new TreeSet<>();
    /**
     * Width used by enableSidemenuCustom; -2 equals ViewGroup.LayoutParams.WRAP_CONTENT.
     */
    private int mSideMenuLayoutParamsWidth = -2;

    /**
     * Builds the view tree: mUIViewGroup fills mLayoutMenuUIC, which then gets a drawer listener.
     * That listener forwards each event to the message bus proxy and, once one exists, to
     * mSideMenuToggle; a close also notifies animListener. It reads the fields at event time, but
     * it stays in place only until enableSidemenu installs the toggle itself as the drawer
     * listener.
     */
    public UIController(CustomActivity context, FutureManager futureManager) {
        this.mContext = context;
        this.mFutureManager = futureManager;
        mHandler = new Handler(Looper.getMainLooper());
        mUIViewGroup = new UIViewGroup<>(mContext);
        mUIViewGroup.setListener(this);
        mLayoutMenuUIC = new FullDrawerLayout(mContext);

        mLayoutMenuUIC.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // The content fills the drawer layout in both directions.
        mLayoutMenuUIC.addView(mUIViewGroup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mLayoutMenuUIC.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                if (mSideMenuStatesProxy != null) {
                    mSideMenuStatesProxy.onDrawerStateChanged(newState);
                }
                if (mSideMenuToggle != null) {
                    mSideMenuToggle.onDrawerStateChanged(newState);
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (mSideMenuStatesProxy != null) {
                    mSideMenuStatesProxy.onDrawerSlide();
                }
                if (mSideMenuToggle != null) {
                    mSideMenuToggle.onDrawerSlide(drawerView, slideOffset);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (mSideMenuStatesProxy != null) {
                    mSideMenuStatesProxy.onDrawerOpened();
                }
                if (mSideMenuToggle != null) {
                    mSideMenuToggle.onDrawerOpened(drawerView);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (mSideMenuStatesProxy != null) {
                    mSideMenuStatesProxy.onDrawerClosed();
                }
                if (mSideMenuToggle != null) {
                    mSideMenuToggle.onDrawerClosed(drawerView);
                }
                if (animListener != null) {
                    animListener.onDrawerAnimationEnded();
                }
            }
        });

        // In debug builds the default notification sound plays once each time a controller is
        // created.
        if (isDebug()) {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getContext(), uri);
            r.play();
        }
    }

    /**
     * Same as setWindowToFullscreen(b, false): the flags are applied once, with no delayed repeat.
     */
    public void setWindowToFullscreen(boolean b) {
        setWindowToFullscreen(b, false);
    }

    /**
     * Applies or removes a full screen look to this window. If setAgain is true, the flags are applied once more
     * after 5 seconds.
     */
    protected void setWindowToFullscreen(boolean b, boolean setAgain) {
        // Each branch sets one flag and clears the opposite one, so this method never leaves
        // FULLSCREEN and FORCE_NOT_FULLSCREEN set together. requestLayout makes the content view
        // measure again for the changed window.
        if (b) {
            mContext.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getContentView().requestLayout();
            if (setAgain) {
                // Repeats the same three steps on the main thread 5000 ms later.
                Exec.post(Exec.inMain(), 5000L, TimeUnit.MILLISECONDS).submit(new Runnable() {
                    @Override
                    public void run() {
                        mContext.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        getContentView().requestLayout();
                    }
                });
            }
        } else {
            mContext.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getContentView().requestLayout();
            if (setAgain) {
                Exec.post(Exec.inMain(), 5000L, TimeUnit.MILLISECONDS).submit(new Runnable() {
                    @Override
                    public void run() {
                        mContext.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        getContentView().requestLayout();
                    }
                });
            }
        }
    }

    /**
     * Combined with the view group's own setting in areStateSwitchAnimsEnabled; both must allow
     * animations.
     */
    public void setUISSwitchAnimationsEnabled(boolean uisSwitchAnimationsEnabled) {
        this.mUISSwitchAnimationsEnabled = uisSwitchAnimationsEnabled;
    }

    /**
     * Called when a drawer has closed, both from the constructor's listener and from the toggle's
     * onDrawerClosed.
     */
    public void setDrawerAnimationEndedListener(DrawerAnimationEndedListener l) {
        this.animListener = l;
    }

    /**
     * Overridable factory that getActionbarConfigurator calls on first access; the new
     * configurator is handed to the toolbar before it is returned.
     */
    protected StandardActionbarConfigurator createActionbarConfigurator() {
        StandardActionbarConfigurator c = new StandardActionbarConfigurator(this);
        prohibitClickThroughActionMode(c);
        return c;
    }

    /**
     * Does nothing while there is no view group or no toolbar.
     */
    protected void prohibitClickThroughActionMode(StandardActionbarConfigurator actionbarConfigurator) {
        if (mUIViewGroup != null && mUIViewGroup.getToolBar() != null) {
            mUIViewGroup.getToolbar().setActionBarConfigurator(actionbarConfigurator);
        }
    }

    public abstract boolean isDebug();

    public CustomActivity getContext() {
        return mContext;
    }

    public final void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    public final void removeCallbacks(Runnable runnable) {
        mHandler.removeCallbacks(runnable);
    }

    public final void postDelayed(Runnable runnable, int delay) {
        mHandler.postDelayed(runnable, delay);
    }

    public final void setEnabled(boolean enabled) {
        mUIViewGroup.setEnabled(enabled);
    }

    public final int getWidth() {
        return mUIViewGroup.getWidth();
    }

    public final int getHeight() {
        return mUIViewGroup.getHeight();
    }

    /**
     * These package-private view helpers act on mUIViewGroup, not on the drawer layout returned by
     * getContentView.
     */
    final void addView(View child, int index) {
        mUIViewGroup.addView(child, index);
    }

    final void addView(View child, ViewGroup.LayoutParams params) {
        mUIViewGroup.addView(child, params);
    }

    final IBinder getWindowToken() {
        return mUIViewGroup.getWindowToken();
    }

    final int getChildCount() {
        return mUIViewGroup.getChildCount();
    }

    final View getChildAt(int index) {
        return mUIViewGroup.getChildAt(index);
    }

    /**
     * removes a view from the internal UIViewGroup. It is not the same as using getContentView().removeView.
     *
     * @param view the view to remove.
     */
    void removeView(View view) {
        mUIViewGroup.removeView(view);
    }

    /**
     * Created lazily and then cached, so all callers share one configurator. clearActionBar and
     * the dispatch methods skip the configurator until this method has been called once.
     */
    public StandardActionbarConfigurator getActionbarConfigurator() {
        if (mActionbarConfigurator == null) {
            mActionbarConfigurator = createActionbarConfigurator();
        }
        return mActionbarConfigurator;
    }


    /**
     * Clears and reapplies the configurator only if it was already created, then always removes
     * the side menu through clearSidemenu.
     */
    final void clearActionBar() {
        if (mActionbarConfigurator != null) {
            mActionbarConfigurator.clear();
            mActionbarConfigurator.apply();
        }
        clearSidemenu();
    }

    /**
     * Pops all entries from the fragment back stack of the activity.
     */
    final void clearFragmentsBackstack() {
        // count holds the depth seen before each pop, so the loop can tell whether a pop took
        // effect.
        FragmentManager fragmentManager = mContext.getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        // Loops until the back stack is empty. When a pop shrinks the stack, count is updated and
        // popping continues; when the depth is unchanged, a warning is logged and the loop tries
        // again. For example, a depth of 3 needs three successful pops.
        while (fragmentManager.getBackStackEntryCount() != 0) {
            fragmentManager.popBackStackImmediate();
            if (count != fragmentManager.getBackStackEntryCount()) {
                count = fragmentManager.getBackStackEntryCount();
                continue;
            }
            LoggerFactory.getLogger(getClass()).warn("failed to clear the fragmentManager: he does not obey");
        }
    }

    /**
     * Creates a new session backed by files in the app's "uictrl" directory.
     * ATTENTION: It is always completely blocking!!
     */
    protected Session getStoragePersistent(String uisName) {
        // The "p_" prefix keeps disk providers apart from the "t_" memory providers of the same
        // keyspace. A provider is registered once per name and reused by later calls, and all
        // persistent keyspaces share the "uictrl" folder under the app's files directory.
        String name = "p_" + uisName;
        if (!SessionManager.hasSessionProvider(name)) {
            final File f = new File(mContext.getFilesDir(), "uictrl");
            f.mkdirs();
            // mkdirs also returns false when the folder already exists, so existence is checked
            // instead; an InternalError means the folder could not be created or reached.
            if (!f.exists()) {
                throw new InternalError("failed to access " + f);
            }
            new DiskSessionProviderBuilder().setDirectory(f).register(name);
        }

        return SessionManager.createSession(name);
    }

    /**
     * Create a new transient session
     * It is always completely blocking!!
     */
    protected Session getStorageTransient(String uisName) {
        // Registers a memory-backed provider on the first use of a keyspace; later calls open new
        // sessions on that same provider.
        String name = "t_" + uisName;
        if (!SessionManager.hasSessionProvider(name)) {
            new MemSessionProviderBuilder().register(name);
        }

        return SessionManager.createSession(name);
    }

    /**
     * Returns the current orientation of the UI.
     */
    public int getCurrentOrientation() {
        return mUIViewGroup.getCurrentOrientation();
    }

    /**
     * Blocks the calling thread until no other operation holds name, then claims it. The lock
     * belongs to the name, not to a thread, so a different thread may release it through
     * unlockKey. Names are shared across all keyspaces and both storage kinds, so equal names in
     * different keyspaces also wait for each other.
     */
    private void lockKey(String name) throws InterruptedException {
        synchronized (mLockedKeys) {
            while (mLockedKeys.contains(name)) {
                mLockedKeys.wait();
            }

            mLockedKeys.add(name);
        }
    }

    /**
     * Releases name and wakes all waiters; each one re-checks the set in its while loop, so only
     * one of them claims the name.
     */
    private void unlockKey(String name) {
        synchronized (mLockedKeys) {
            mLockedKeys.remove(name);
            mLockedKeys.notifyAll();
        }
    }

    /**
     * Stores the given object under the name (key) within the given keyspace, either in a transient or
     * a persistent session.
     *
     * @param name           the key
     * @param keyspace       the name of the session to store in
     * @param object         the value
     * @param transientStore if true, the data is written in a mem session, otherwise to disk
     */
    public ListenableFuture<Void> saveData(final String name, final String keyspace, final Object object, final boolean transientStore) {
        // The lock is taken on the caller's thread before submission and released on the worker in
        // the task's finally, after the session has closed. A later save, load or remove of the
        // same name therefore waits until this write has finished, and the caller itself may block
        // while an earlier operation runs.
        try {
            lockKey(name);
        } catch (InterruptedException e) {
            // An interrupt while waiting surfaces as InterruptedRuntimeException, and no task is
            // submitted.
            throw new InterruptedRuntimeException();
        }
        try {
            // The queue name is built from the keyspace, for example
            // "saveData_com.example.LoginState".
            return GCD.submit("saveData_" + keyspace, new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    try {
                        Session s;
                        if (transientStore) {
                            s = getStorageTransient(keyspace);
                        } else {
                            s = getStoragePersistent(keyspace);
                        }

                        try {
                            // The object is wrapped in an Entry under the field "value", the same
                            // field loadData reads back.
                            final Entry e = new Entry();
                            e.setObject("value", object);
                            s.put(name, e);
                        } finally {
                            s.close();
                        }
                    } finally {
                        unlockKey(name);
                    }
                    return null;
                }
            });
        } catch (Throwable t) {
            // If submission itself fails, the task never runs and its finally never releases the
            // name, so it is released here and the original throwable is rethrown.
            unlockKey(name);
            throw t;
        }
    }

    /**
     * Loads data previously serialized by {@link #saveData}
     *
     * @param name           the name previously given to save
     * @param keyspace       the keyspace previously given to save
     * @param transientStore is either transient or persistent the same as previously given to save
     * @return the previously saved object or null
     */
    public ListenableFuture<Object> loadData(final String name, final String keyspace, final boolean transientStore) {
        // Uses the same per-name locking as saveData: claimed here, released in the task or in the
        // catch below.
        try {
            lockKey(name);
        } catch (InterruptedException e) {
            throw new InterruptedRuntimeException();
        }
        try {

            return GCD.submit("loadData_" + keyspace, () -> {
                try {
                    Session session;
                    if (transientStore) {
                        session = getStorageTransient(keyspace);
                    } else {
                        session = getStoragePersistent(keyspace);
                    }
                    try {
                        // A missing key gives a null result, and the future then completes with
                        // null.
                        Result result = session.get(name);
                        if (result == null) {
                            return null;
                        }
                        return result.getObject("value");
                    } finally {
                        session.close();
                    }
                } finally {
                    unlockKey(name);
                }
            });
        } catch (Throwable t) {
            unlockKey(name);
            throw t;
        }
    }

    /**
     * @see #loadData(String, String, boolean)
     */
    public ListenableFuture<Void> removeData(final String name, final String keyspace, final boolean transientStore) {
        try {
            lockKey(name);
        } catch (InterruptedException e) {
            throw new InterruptedRuntimeException();
        }
        try {
            return GCD.submit("removeData_" + keyspace, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    try {
                        Session session;
                        if (transientStore) {
                            session = getStorageTransient(keyspace);
                        } else {
                            session = getStoragePersistent(keyspace);
                        }
                        try {
                            session.remove(name);
                        } finally {
                            session.close();
                        }
                    } finally {
                        unlockKey(name);
                    }

                    return null;
                }
            });
        } catch (Throwable t) {
            unlockKey(name);
            throw t;
        }
    }

    /**
     * Dumps the given data to the transient storage.
     */
    public ListenableFuture<Void> saveDataTransient(String name, AbsUserInterfaceState<?> uis, Object object) {
        // The keyspace is the fully qualified class name of the state, so the instance and class
        // overloads of the same state class share data; both resolve to, say,
        // "com.example.LoginState".
        return saveData(name, uis.getClass().getName(), object, true);
    }

    /**
     * Dumps the given data to the transient storage.
     */
    public ListenableFuture<Void> saveDataTransient(String name, Class<? extends AbsUserInterfaceState> uis, Object object) {
        return saveData(name, uis.getName(), object, true);
    }

    public ListenableFuture<Object> loadDataTransient(String name, AbsUserInterfaceState<?> uis) {
        return loadData(name, uis.getClass().getName(), true);
    }

    public ListenableFuture<Object> loadDataTransient(String name, Class<? extends AbsUserInterfaceState> uis) {
        return loadData(name, uis.getName(), true);
    }

    public ListenableFuture<Void> removeDataTransient(String name, AbsUserInterfaceState<?> uis) {
        return removeData(name, uis.getClass().getName(), true);
    }

    public ListenableFuture<Void> removeDataTransient(String name, Class<? extends AbsUserInterfaceState> uis) {
        return removeData(name, uis.getName(), true);
    }

    public ListenableFuture<Void> removeDataPersistent(String name, AbsUserInterfaceState<?> uis) {
        return removeData(name, uis.getClass().getName(), false);
    }

    public ListenableFuture<Void> removeDataPersistent(String name, Class<? extends AbsUserInterfaceState> uis) {
        return removeData(name, uis.getName(), false);

    }

    public ListenableFuture<Void> saveDataPersistent(String name, Class<? extends AbsUserInterfaceState> uis, Object object) {
        return saveData(name, uis.getName(), object, false);
    }

    public ListenableFuture<Void> saveDataPersistent(String name, AbsUserInterfaceState<?> uis, Object object) {
        return saveDataPersistent(name, uis.getClass(), object);
    }

    public ListenableFuture<Object> loadDataPersistent(String name, AbsUserInterfaceState<?> uis) {
        return loadDataPersistent(name, uis.getClass());
    }

    public ListenableFuture<Object> loadDataPersistent(String name, Class<? extends AbsUserInterfaceState> uis) {
        return loadData(name, uis.getName(), false);
    }

    /**
     * fqn is used as the keyspace exactly as given, so it reaches data stored through the class
     * overloads only when it equals that class name.
     */
    public ListenableFuture<Void> saveDataPersistent(String name, String fqn, Object object) {
        return saveData(name, fqn, object, false);
    }

    public ListenableFuture<Object> loadDataPersistent(String name, String fqn) {
        return loadData(name, fqn, false);
    }

    /**
     * For internal purpose: True, if this ui controller is going to change the state.
     */
    boolean isSwitching() {
        return mUIViewGroup.isSwitching();
    }

    /**
     * Logs the given action via the internal UIViewGroup.
     */
    public String logAction(String from) {

        return mUIViewGroup.logAction(from);
    }

    public String logActionAndNextState(String action, String next) {
        return mUIViewGroup.logActionAndNextState(action, next);
    }

    /**
     * There are cases where the history does not contain any predecessor.
     */
    public Class<? extends AbsUserInterfaceState<?>> getLastStateFromHistory() {
        return mUIViewGroup.getLastStateFromHistory();
    }

    /**
     * Tries constructors in three steps. First, any declared two-argument constructor whose first
     * parameter accepts a UIController and whose second accepts a Bundle; it receives this
     * controller and the Bundle, and onRestoreInstanceState is not called. Otherwise it uses a
     * constructor taking this controller's runtime class and a String, called with "going back",
     * and last one taking only this controller's class. Both fallbacks then restore from the
     * Bundle, and if neither exists, NoSuchMethodException propagates.
     */
    protected AbsUserInterfaceState onGoBackward(Class<? extends AbsUserInterfaceState<?>> uis, Bundle instance) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        //search for a suitable constructor:
        for (Constructor<?> cons : uis.getDeclaredConstructors()) {
            Class<?>[] parameters = cons.getParameterTypes();
            if (parameters.length == 2 && Bundle.class.isAssignableFrom(parameters[1])) {
                if (UIController.class.isAssignableFrom(parameters[0])) {
                    //okay this is a method we know.
                    return (AbsUserInterfaceState<?>) cons.newInstance(this, instance);
                }
            }
        }

        //fallback for all others
        try {
            // getDeclaredConstructor matches parameter types exactly, so a constructor declared
            // with a superclass of this controller is not found by either fallback.
            Constructor<? extends AbsUserInterfaceState> constructor = uis.getDeclaredConstructor(new Class[]{getClass(), String.class});
            AbsUserInterfaceState state = constructor.newInstance(this, "going back");
            state.onRestoreInstanceState(instance);
            return state;
        } catch (NoSuchMethodException nse) {
            //fallback to default
        }

        Constructor<? extends AbsUserInterfaceState> constructor = uis.getDeclaredConstructor(new Class[]{getClass()});
        AbsUserInterfaceState state = constructor.newInstance(this);
        state.onRestoreInstanceState(instance);
        return state;


    }

    /**
     * Goes back to the previous state from the history and restores it with its saved Bundle.
     *
     * @return false if there is no previous state in the history
     */
    public final boolean goBackward() {

        // ret is never changed, so the result is true whenever the history has a predecessor.
        boolean ret = true;

        Class<? extends AbsUserInterfaceState<?>> lastState;
        lastState = mUIViewGroup.getLastStateFromHistory();
        if (lastState == null) {
            return false;
        }
        // The Bundle saved with that state; both values are read before the switch is scheduled,
        // and the lambda uses those captured values.
        Bundle lastInstance = mUIViewGroup.getLastInstanceFromHistory();
        // Reflection failures are printed, and the supplier then yields null instead of throwing.
        setGoingBackward(() -> {
            try {
                return onGoBackward(lastState, lastInstance);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            return null;
        });
        return ret;
    }

    /**
     * Closes an open side menu first; the return value tells whether it had been open.
     */
    final boolean setGoingReverse() {
        boolean sidemenuClosed = closeSidemenu();
        mUIViewGroup.setGoingReverse();
        return sidemenuClosed;
    }

    final boolean setGoingForward() {
        boolean sidemenuClosed = closeSidemenu();
        mUIViewGroup.setGoingForward();
        return sidemenuClosed;
    }

    /**
     * @param onSwitchState provides the state to switch to
     */
    public final void setGoingBackward(AbsUserInterfaceState.OnSwitchState onSwitchState) {
        mUIViewGroup.setGoingBackward(onSwitchState);
    }


    /**
     * @param onSwitchState provides the state to switch to
     */
    public final void setGoingForward(AbsUserInterfaceState.OnSwitchState onSwitchState) {
        mUIViewGroup.setGoingForward(onSwitchState);
    }

    public boolean isExecutingStateSwitch() {
        return mUIViewGroup.isExecutingStateSwitch();
    }

    public final boolean isGoingReverse() {
        return mUIViewGroup.isGoingReverse();
    }

    public final boolean isGoingForward() {
        return mUIViewGroup.isGoingForward();
    }

    public CustomActivity getActivity() {
        return mContext;
    }

    public final boolean dispatchBackButtonClick() {
        return mUIViewGroup.dispatchBackButtonClick();
    }

    public final boolean dispatchKeyUpTakePhotoClick() {
        return mUIViewGroup.dispatchKeyUpTakePhotoClick();
    }

    public final boolean dispatchKeyDownTakePhotoClick() {
        return mUIViewGroup.dispatchKeyDownTakePhotoClick();
    }

    public final boolean dispatchKeyUpVolumeDownClick() {
        return mUIViewGroup.dispatchKeyUpVolumeDownClick();
    }

    public final boolean dispatchKeyDownVolumeDownClick() {
        return mUIViewGroup.dispatchKeyDownVolumeDownClick();
    }

    public final boolean dispatchKeyUpVolumeUpClick() {
        return mUIViewGroup.dispatchKeyUpVolumeUpClick();
    }

    public final boolean dispatchKeyDownVolumeUpClick() {
        return mUIViewGroup.dispatchKeyDownVolumeUpClick();
    }

    public final boolean dispatchMenuButtonClick() {
        return mUIViewGroup.dispatchMenuButtonClick();
    }

    public final void activityOnPause() {
        mUIViewGroup.activityOnPause();
    }

    public final void activityOnResume() {
        mUIViewGroup.activityOnResume();
    }

    public final void notifyCurrentStateLastStateDisappeared() {
        mUIViewGroup.notifyCurrentStateLastStateDisappeared();
    }

    // requests the layout later on the main thread
    public final void postRequestLayout() {
        post(mRunRequestLayout);
    }

    public final void requestLayout() {
        mUIViewGroup.requestLayout();
    }

    public final AbsUserInterfaceState<?> getCurrentUIS() {
        return mUIViewGroup.getCurrentUIS();
    }

    public <V> FutureManager.FutureEnvironmentBuilder<V> prepareFuture(Future<V> future) {
        return mFutureManager.prepare(future);
    }

    /**
     * Use has moved to {@link #prepareFuture(java.util.concurrent.Future)}
     */
    public final FutureManager getFutureManager() {
        return mFutureManager;
    }

    /**
     * Use has moved to {@link #prepareFuture(java.util.concurrent.Future)}
     */
    public final <V> ListenableFuture<V> handleFuture(Future<V> future) {
        // Shorthand for prepareFuture(future).attach(); the overloads below also call
        // setCancelable and setMessageObject before attaching.
        return mFutureManager.prepare(future).attach();
    }

    /**
     * Use has moved to {@link #prepareFuture(java.util.concurrent.Future)}
     */
    public final <V> ListenableFuture<V> handleFuture(boolean cancelable, Future<V> future) {
        return mFutureManager.prepare(future).setCancelable(cancelable).attach();
    }

    /**
     * Use has moved to {@link #prepareFuture(java.util.concurrent.Future)}
     */
    public final <V> ListenableFuture<V> handleFuture(Object messageObject, Future<V> future) {
        return mFutureManager.prepare(future).setMessageObject(messageObject).attach();
    }

    /**
     * Use has moved to {@link #prepareFuture(java.util.concurrent.Future)}
     */
    public final <V> ListenableFuture<V> handleFuture(Object messageObject, boolean cancelable, Future<V> future) {
        return mFutureManager.prepare(future).setMessageObject(messageObject).setCancelable(cancelable).attach();
    }

    public void onCrash(Thread t, Throwable ex) {
        mUIViewGroup.dispatchOnCrash(t, ex);
    }

    /**
     * The drawer toggle gets the first chance, so it can handle the home button while a side menu
     * is enabled. After that, once a configurator exists its answer is final and mUIViewGroup is
     * not asked, even when that answer is false.
     */
    public boolean dispatchOptionsItemSelected(MenuItem item) {
        if (mSideMenuToggle != null && mSideMenuToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (mActionbarConfigurator != null) {
            return mActionbarConfigurator.dispatchOnOptionsItemSelected(item);
        }
        return mUIViewGroup.dispatchOptionsItemSelected(item);
    }

    public boolean dispatchContextItemSelected(MenuItem item) {
        if (mActionbarConfigurator != null) {
            return mActionbarConfigurator.dispatchOnContextItemSelected(item);
        }
        return mUIViewGroup.dispatchContextItemSelected(item);
    }

    /**
     * Unlike option selection, a false from the configurator falls through to mUIViewGroup.
     */
    public boolean dispatchCreateOptionsMenu(Menu menu) {
        if (mActionbarConfigurator != null) {
            if (mActionbarConfigurator.dispatchOnCreateOptionsMenu(getActivity(), menu)) {
                return true;
            }
        }

        return mUIViewGroup.dispatchCreateOptionsMenu(menu);
    }


    public void dispatchActivityPostCreate(Bundle savedInstanceState) {
        mUIViewGroup.dispatchActivityPostCreate(savedInstanceState);
    }


    public void lockOrientation() {
        mUIViewGroup.lockOrientation();
    }

    public void unlockOrientation() {
        mUIViewGroup.unlockOrientation();
    }

    public IFragmentDialog createFragmentDialog(IFragmentDialogContent content) {
        return mUIViewGroup.createFragmentDialog(content);
    }

    /**
     * Returns true only when it starts opening: false without a side menu, when the menu view is
     * detached, or when the drawer is already open. Dereferencing mSideMenuView relies on it being
     * set whenever mSideMenuToggle is, which enableSidemenu, disableSidemenu and clearSidemenu
     * maintain.
     */
    boolean openSidemenu() {
        if (mSideMenuToggle == null) {
            return false;
        }

        //there is no menu at all. We cannot open something without view...
        if (mSideMenuView.getParent() == null) {
            return false;
        }

        if (mLayoutMenuUIC.isDrawerOpen(mSideMenuView)) {
            return false;
        }

        mLayoutMenuUIC.openDrawer(mSideMenuView);
        return true;
    }

    /**
     * Mirror of openSidemenu: returns true only if the drawer was open and is now closing.
     */
    boolean closeSidemenu() {
        if (mSideMenuToggle == null) {
            return false;
        }

        //there is no menu at all. We cannot close something without view...
        if (mSideMenuView.getParent() == null) {
            return false;
        }

        if (!mLayoutMenuUIC.isDrawerOpen(mSideMenuView)) {
            return false;
        }

        mLayoutMenuUIC.closeDrawer(mSideMenuView);
        return true;
    }

    /**
     * Returns true whenever an attached side menu exists, in whichever direction the drawer moves.
     */
    boolean toggleSidemenu() {
        if (mSideMenuToggle == null) {
            return false;
        }

        //there is no menu at all. We cannot toggle something without view...
        if (mSideMenuView.getParent() == null) {
            return false;
        }

        if (mLayoutMenuUIC.isDrawerOpen(mSideMenuView)) {
            mLayoutMenuUIC.closeDrawer(mSideMenuView);
        } else {
            mLayoutMenuUIC.openDrawer(mSideMenuView);
        }

        return true;
    }

    /**
     * Has no effect before a side menu view is set; after disableSidemenu, the kept view still
     * takes the padding.
     */
    public void setSidemenuPadding(int left, int top, int right, int bottom) {
        if (mSideMenuView != null) {
            mSideMenuView.setPadding(left, top, right, bottom);
        }
    }

    /**
     * Enable the side menu drawer widget with a customized view, which you have to build yourself.
     * drawerIndicatorEnabled is  for opening the menu, indicated by the icon at the top left edge of an action bar
     */
    void enableSidemenuCustom(View view, boolean drawerIndicatorEnabled, boolean overlapsToolBar,
                              boolean createActionBarCustom) {
        // A top margin equal to the toolbar height starts the drawer below the toolbar; a margin
        // of 0 lets it cover the toolbar.
        int toolBarHeight = overlapsToolBar ? 0 : mUIViewGroup.getToolBarHeight();
        DrawerLayout.LayoutParams lp = new DrawerLayout.LayoutParams(mSideMenuLayoutParamsWidth, DrawerLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, toolBarHeight, 0, 0);
        lp.gravity = Gravity.START;
        view.setLayoutParams(lp);
        enableSidemenu(view, drawerIndicatorEnabled, createActionBarCustom);
    }

    /**
     * Enable the side menu drawer widget with standard options, which is for opening the menu, indicated by the icon at the top left edge of an action bar
     */
    void enableSidemenuDefault(Adapter adapter, boolean drawerIndicatorEnabled, boolean overlapsToolBar,
                               boolean createActionBarCustom) {
        // The default width is 240 dip converted to pixels by UIProperties.dipToPix.
        this.enableSidemenuDefault(adapter, UIProperties.dipToPix(240.0f), drawerIndicatorEnabled, overlapsToolBar,
                createActionBarCustom);
    }

    /**
     * Enable the side menu drawer widget with standard options, which is for opening the menu, indicated by the icon at the top left edge of an action bar
     */
    void enableSidemenuDefault(Adapter adapter, int layoutParamsWidth, boolean drawerIndicatorEnabled, boolean overlapsToolBar,
                               boolean createActionBarCustom) {
        int toolBarHeight = overlapsToolBar ? 0 : mUIViewGroup.getToolBarHeight();
        DrawerLayout.LayoutParams lp = new DrawerLayout.LayoutParams(layoutParamsWidth, DrawerLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, toolBarHeight, 0, 0);
        lp.gravity = Gravity.START;
        // A new list is built only when there is no side menu view or the current one is not an
        // MVW_ScrollListVert. Otherwise the existing list is reused with new layout params and a
        // new adapter, so its click listener is registered once.
        if (mSideMenuView == null || !(mSideMenuView instanceof MVW_ScrollListVert)) {
            final MVW_ScrollListVert sideMenuView = new MVW_ScrollListVert(mContext);
            // Starts hidden; enableSidemenu makes it visible when it creates the toggle.
            sideMenuView.setVisibility(View.GONE);
            sideMenuView.setBackgroundColor(0xff3e4245);
            sideMenuView.setGravity(Gravity.FILL);

            sideMenuView.setChildrenClickable(true);

            sideMenuView.getClickedHandler().registerListner(new MCSHClicked.MCSHClickedListener() {
                @Override
                public void onClicked(View view, int row) {
                    // On a row click, the menu item listener is told first, then an item
                    // implementing IOnClickRunnable runs its action, and the drawer closes last.
                    if (mListenerOnMenuItemClicked != null) {
                        mListenerOnMenuItemClicked.onMenuItemClicked(row, sideMenuView.getAdapter().getItem(row));
                    }
                    if (sideMenuView.getAdapter().getItem(row) instanceof IOnClickRunnable) {
                        ((IOnClickRunnable) sideMenuView.getAdapter().getItem(row)).runOnClick();
                    }
                    mLayoutMenuUIC.closeDrawer(sideMenuView);
                }
            });

            sideMenuView.setLayoutParams(lp);
            sideMenuView.setAdapter(adapter);
            enableSidemenu(sideMenuView, drawerIndicatorEnabled, createActionBarCustom);
        } else {
            mSideMenuView.setLayoutParams(lp);
            ((MVW_ScrollListVert) mSideMenuView).setAdapter(adapter);
            enableSidemenu(mSideMenuView, drawerIndicatorEnabled, createActionBarCustom);
        }
    }


    /**
     * Installs view as the side menu. A different view replaces the old one: the old view is
     * removed and the toggle dropped, so a fresh toggle is built below. Passing the same view
     * while a toggle exists only updates the drawer indicator.
     */
    void enableSidemenu(final View view, boolean drawerIndicatorEnabled, boolean createActionBarCustom) {
        //if we change something remove the other stuff...
        if (mSideMenuView != null && mSideMenuView != view) {
            mLayoutMenuUIC.removeView(mSideMenuView);
            mSideMenuView = null;
            mSideMenuToggle = null;
        }

        mSideMenuView = view;

        if (mSideMenuToggle != null) {
            mSideMenuToggle.setDrawerIndicatorEnabled(drawerIndicatorEnabled);
            return;
        } else {
            view.setVisibility(View.VISIBLE);

            // the view may still be attached from an earlier call
            if (view.getParent() == null) {
                mLayoutMenuUIC.addView(view);
            }

            // The app name resource serves as both the open and the close description.
            mSideMenuToggle = new ActionBarDrawerToggle(getActivity(),                   /* host Activity */
                    mLayoutMenuUIC,                    /* DrawerLayout object */
                    R.string.app_name,             /* "open drawer" description */
                    R.string.app_name              /* "close drawer" description */
            ) {

                /** Called when a drawer has settled in a completely closed state. */
                @Override
                public void onDrawerClosed(View view) {
                    // Only animListener is notified here; the message bus proxy was called from
                    // the constructor's listener, which this toggle replaces.
                    if (animListener != null) {
                        animListener.onDrawerAnimationEnded();
                    }
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // When the configurator asks for sliding content, the content moves right by
                    // the drawer width times the slide offset: a 240 px drawer at offset 0.5
                    // shifts it by 120 px. Otherwise the toggle's default slide handling runs.
                    if (mActionbarConfigurator != null && mActionbarConfigurator.getSlideContent()) {
                        float moveFactor = (view.getWidth() * slideOffset);
                        // TranslateAnimation is used instead if the SDK is not recent
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            mUIViewGroup.setTranslationX(moveFactor);
                        } else {
                            // A zero-length animation with fillAfter keeps the content at the new
                            // offset; starting from mLastTranslate makes each step continue from
                            // the last position.
                            TranslateAnimation anim = new TranslateAnimation(mLastTranslate, moveFactor, 0.0f, 0.0f);
                            anim.setDuration(0);
                            anim.setFillAfter(true);
                            mUIViewGroup.startAnimation(anim);

                            mLastTranslate = moveFactor;
                        }
                    } else {
                        super.onDrawerSlide(drawerView, slideOffset);
                    }
                }
            };


            // Replaces the listener set in the constructor, so from here on drawer events go only
            // to this toggle and its overrides.
            mLayoutMenuUIC.setDrawerListener(mSideMenuToggle);
            mSideMenuToggle.setDrawerIndicatorEnabled(drawerIndicatorEnabled);
            // syncState matches the indicator to the drawer's current open or closed state.
            mSideMenuToggle.syncState();
            // Moves the menu view above the content in the layout's child order.
            view.bringToFront();
        }

    }


    /**
     * Returns at once if no toggle exists. Otherwise it detaches the drawer listener, disables the
     * indicator, drops the toggle and removes the view from the layout. It keeps mSideMenuView, so
     * a later enableSidemenu with the same view adds it again; the constructor's listener is not
     * put back.
     */
    void disableSidemenu() {
        if (mSideMenuToggle == null) {
            return;
        }

        mLayoutMenuUIC.setDrawerListener(null);
        if (mSideMenuView != null) {
            mSideMenuView.setVisibility(View.GONE);
        }

        mSideMenuToggle.setDrawerIndicatorEnabled(false);
        mSideMenuToggle.syncState();
        mSideMenuToggle = null;

        if (mSideMenuView != null) {
            mLayoutMenuUIC.removeView(mSideMenuView);
        }

    }

    /**
     * Unlike disableSidemenu, this also forgets the view, so the next enableSidemenuDefault builds
     * a new list.
     */
    void clearSidemenu() {
        disableSidemenu();
        mSideMenuView = null;
    }

    public void setListenerOnMenuItemClicked(ListenerOnMenuItemClicked listenerOnMenuItemClicked) {
        this.mListenerOnMenuItemClicked = listenerOnMenuItemClicked;
    }

    /**
     * Called by {@link #destroy()} before the UIViewGroup is destroyed.
     */
    protected void onDispatchDestroy() {

    }

    /**
     * Calls {@link #onDispatchDestroy()}, destroys the UIViewGroup and replaces the activity's content with an
     * empty view.
     */
    public final void destroy() {
        // finally runs the teardown even if the subclass hook throws, and the exception still
        // propagates afterwards; the empty View replaces the old tree as the activity's content.
        try {
            onDispatchDestroy();
        } finally {
            mUIViewGroup.destroy();
            mContext.setContentView(new View(getContext()));
        }

    }

    /**
     * Internal setter for a UserInterfaceState instance;
     */
    final void setCurrentUIS(AbsUserInterfaceState<?> uis, String from, View... placeholders) {
        // Passes this controller with the state, the caller description and the placeholder views.
        mUIViewGroup.setCurrentUIS(uis, this, from, placeholders);
    }

    public final boolean areStateSwitchAnimsEnabled() {
        return mUISSwitchAnimationsEnabled && mUIViewGroup.areStateSwitchAnimsEnabled();
    }

    /**
     * Disables the next state switch animation (independent of the configured class animations);
     */
    public final void disableAnimForNextStateSwitch() {
        mUIViewGroup.disableAnimForNextStateSwitch();
    }

    /**
     * The activity should show the drawer layout, not mUIViewGroup; removing views from it differs
     * from removeView.
     */
    public View getContentView() {
        return mLayoutMenuUIC;
    }

    public final Resources getResources() {
        return mContext.getResources();
    }

    protected final UIViewGroup getViewGroup() {
        return mUIViewGroup;
    }

    /**
     * Drawer events published through the message bus; the constructor's listener calls them only
     * while it is the drawer listener.
     */
    public abstract static interface SideMenuStates {
        @SignalInvocation
        public void onDrawerStateChanged(int newState);

        @SignalInvocation
        public void onDrawerSlide();

        @SignalInvocation
        public void onDrawerOpened();

        @SignalInvocation
        public void onDrawerClosed();
    }

    public interface ErrorHandler {
        /**
         * Called on critical errors, which will stop the application for the end-user.
         *
         * @return false, if there is nothing more we can do...
         */
        public boolean onCriticalErrorSwitch(Throwable ex);

    }


    /**
     * Default background color, white by default.
     */
    protected Integer getDefaultBackgroundColor() {
        return Color.WHITE;
    }

    /**
     * Sets the minimum space the open drawer leaves uncovered; invalidate redraws with the new
     * value.
     */
    void setSideMenuMargin(int sideMenuMargin) {
        if (mLayoutMenuUIC != null) {
            mLayoutMenuUIC.setMinDrawerMargin(sideMenuMargin);
            mLayoutMenuUIC.invalidate();
        }
    }

    int getSideMenuMargin() {
        return mLayoutMenuUIC != null ? mLayoutMenuUIC.getMinDrawerMargin() : 0;
    }

    /**
     * Affects only enableSidemenuCustom; enableSidemenuDefault takes its width as a parameter.
     */
    protected void setSideMenuLayoutParamsWidth(int sideMenuLayoutParamsWidth) {
        this.mSideMenuLayoutParamsWidth = sideMenuLayoutParamsWidth;
    }

    /**
     * Returns false when no handler is set, otherwise whatever the handler returns.
     */
    boolean dispatchCriticalErrorSwitch(Throwable exception) {
        return mErrorHandler != null && mErrorHandler.onCriticalErrorSwitch(exception);
    }

    /**
     * You may handle all (critical) errors uniformly with this class.
     *
     * @param errorHandler
     */
    public void setErrorHandler(ErrorHandler errorHandler) {
        this.mErrorHandler = errorHandler;
    }

    /**
     * Sets the lock mode of the drawer layout; only unlocked, locked closed and locked open are accepted.
     */
    protected void setSideMenuDrawerLayoutMode(int lockMode) {
        // Only these three lock modes are applied; any other value throws. A missing layout
        // leaves the current lock mode unchanged.
        List<Integer> supportedModes = new ArrayList<>();
        supportedModes.add(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        supportedModes.add(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        supportedModes.add(DrawerLayout.LOCK_MODE_UNLOCKED);
        if (!supportedModes.contains(lockMode)) {
            throw new RuntimeException("DrawerLayout lock mode not supported.");
        }
        if (mLayoutMenuUIC != null) {
            mLayoutMenuUIC.setDrawerLockMode(lockMode);
        }
    }

    /**
     * Empty hook from UIViewGroupListener that subclasses may override to react to state changes.
     */
    @Override
    public void onSetState(Class<? extends AbsUserInterfaceState> previousClass, Class<? extends AbsUserInterfaceState> newClass) {
    }

    /**
     * Feature switches whose on/off state is read from the shared Features registry.
     */
    public static enum FeaturesUIController implements Features.Feature {
        DestroyRecursivly,
        FixLeakingFocusViewInToolbar,

        ClearFragmentsBackstackOnNewUIS;

        @Override
        public boolean isActive() {
            return Features.isActive(this);
        }
    }

    public interface ListenerOnMenuItemClicked {
        public void onMenuItemClicked(int position, Object menuItem);
    }

    public interface DrawerAnimationEndedListener {
        public void onDrawerAnimationEnded();
    }

    void bringToolBarToFront() {
        mUIViewGroup.getToolBar().bringToFront();
    }

    /**
     * If a progress is shown, it must be dismissed with this method.
     */
    public void dismissProgress() {
        // Dismissal is delegated to the future manager passed to the constructor.
        mFutureManager.dismiss();

    }

    protected UIToolBar getToolBar() {
        return mUIViewGroup.getToolBar();
    }

    void setBackgroundColor(int color) {
        mUIViewGroup.setBackgroundColor(color);
    }

    void setBackgroundDrawable(Drawable drawable) {
        mUIViewGroup.setBackgroundDrawable(drawable);
    }

    public interface DispatchTouchListener {
        public boolean dispatchTouchEvent(MotionEvent e);
    }

    /**
     * Returns the history of states as held by the view group.
     */
    public Stack<UIViewGroup.StackEntry> getBackStack() {
        return mUIViewGroup.getBackStack();
    }
}
