package de.brilaro.android.core.app2;

import android.app.Application;
import android.os.SystemClock;

import std.services.ContainerFactory;
import std.services.ServiceContainer;
import std.services.ServiceContainerOwner;
import std.services.ServiceDSL;

/**
 * Base application of the framework. It owns the one service container of the process: the
 * application and all its activities declare their modules there, so an activity module can
 * require what an application module exports. The application itself is exported as
 * {@link Application}.
 */
public abstract class WDYApplication extends Application implements ServiceContainerOwner {
    private ServiceContainer mServiceContainer;
    private final long mCreatedAt = SystemClock.elapsedRealtime();

    @Override
    public void onCreate() {
        super.onCreate();
        getServiceContainer().declare(new ServiceDSL.Module() {
            ServiceDSL.export<Application> app = () -> WDYApplication.this;
        }).start();
    }

    @Override
    public synchronized ServiceContainer getServiceContainer() {
        if (mServiceContainer == null) {
            mServiceContainer = ContainerFactory.create();
        }
        return mServiceContainer;
    }

    /**
     * @return the milliseconds since this application instance was created
     */
    public long getElapsedTime() {
        return SystemClock.elapsedRealtime() - mCreatedAt;
    }
}
