/*
 * Binds a UIController to an activity's event service. Construction sets the controller's content
 * view on the activity and registers one callback. That callback maps post-create, buffered resume
 * and pause, destroy, back, volume, camera, menu-key and options-menu events onto the controller's
 * dispatch methods. Because resume and pause come from the buffered events, a controller built
 * after the activity resumed still learns its state at once. Destroying the controller unregisters
 * the callback before the base class tears down. The service container it exposes is the
 * activity's own.
 */
package de.brilaro.android.core.app2.service;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import de.brilaro.android.core.app2.WDYAppCompatActivity;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.android.core.ui.lifecycle.UIViewGroup;
import de.brilaro.core.concurrent.FutureManager;

import std.services.ServiceContainer;
import std.services.ServiceContainerOwner;

/**
 * A {@link UIController} that is joined to its activity through {@link ServiceActivityEvents}:
 * it becomes the activity's content and receives resume, pause, back, key and menu events, and
 * it uses the activity's service container.
 */
public abstract class ServiceActivityUIController<A extends WDYAppCompatActivity> extends UIController<A> implements ServiceContainerOwner {
    private final ServiceActivityEvents<A> mEvents;
    private final ServiceActivityEvents.ActivityEventCallback<A> mCallback = new ServiceActivityEvents.AbsActivityEventCallback<A>() {
        @Override
        public void onActivityPostCreate(A activity, Bundle savedInstanceState) {
            // The window mode chosen by shouldBeInFullScreen is set before the post-create
            // dispatch, so the controller's post-create handling already sees it.
            setWindowToFullscreen(shouldBeInFullScreen());
            dispatchActivityPostCreate(savedInstanceState);
        }

        @Override
        public void onBufferedResume(A activity) {
            // This uses the buffered resume, not the plain one, so a controller registered after
            // the activity resumed still gets activityOnResume once, at registration.
            activityOnResume();
        }

        @Override
        public void onBufferedPause(A activity) {
            activityOnPause();
        }

        @Override
        public void onActivityDestroy(A activity) {
            destroy();
        }

        @Override
        public boolean onBackPressed(A activity) {
            return dispatchBackButtonClick();
        }

        @Override
        public boolean onKeyEvent(A activity, KeyEvent event) {
            // Volume and camera keys are routed separately on down and up, while the menu key is
            // routed only on up, so its down press returns false. Any other action, for example
            // ACTION_MULTIPLE, gives false for every key.
            boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
            boolean up = event.getAction() == KeyEvent.ACTION_UP;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    return down ? dispatchKeyDownVolumeUpClick() : up && dispatchKeyUpVolumeUpClick();
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    return down ? dispatchKeyDownVolumeDownClick() : up && dispatchKeyUpVolumeDownClick();
                case KeyEvent.KEYCODE_CAMERA:
                    return down ? dispatchKeyDownTakePhotoClick() : up && dispatchKeyUpTakePhotoClick();
                case KeyEvent.KEYCODE_MENU:
                    return up && dispatchMenuButtonClick();
                default:
                    return false;
            }
        }

        @Override
        public boolean onCreateOptionsMenu(A activity, Menu menu) {
            return dispatchCreateOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected(A activity, MenuItem item) {
            return dispatchOptionsItemSelected(item);
        }
    };

    /**
     * Whether the activity's window is full screen; applied once the activity is created.
     */
    protected boolean shouldBeInFullScreen() {
        return false;
    }

    public ServiceActivityUIController(ServiceActivityEvents<A> events, FutureManager futureManager) {
        super(events.getActivity(), futureManager);
        mEvents = events;
        // The view is attached before the callback is registered, because register called on the
        // main thread may replay resume straight into activityOnResume.
        getActivity().setContentView(getContentView());
        events.register(mCallback);
    }

    public ServiceActivityEvents<A> getServiceActivityEvents() {
        return mEvents;
    }

    @Override
    public ServiceContainer getServiceContainer() {
        return getActivity().getServiceContainer();
    }

    public UIViewGroup getUIViewGroup() {
        return getViewGroup();
    }

    @Override
    protected void onDispatchDestroy() {
        // Unregistering first stops further events, such as a late pause or key, from reaching a
        // controller whose teardown has already begun.
        mEvents.unregister(mCallback);
        super.onDispatchDestroy();
    }
}
