package de.brilaro.android.core.app2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import std.services.ContainerFactory;
import std.services.ServiceContainer;
import std.services.ServiceContainerOwner;
import std.services.ServiceDSL;

/**
 * An activity with a service container. If the application is a {@link WDYApplication}, the
 * container is the application's one seen through this activity: every module declared through
 * it is removed again when the activity is destroyed. Otherwise the activity gets its own
 * container, which is shut down with it.
 */
public class WDYAppCompatActivity extends AppCompatActivity implements ServiceContainerOwner {
    private ServiceContainer mServiceContainer;

    @Override
    public synchronized ServiceContainer getServiceContainer() {
        if (mServiceContainer == null) {
            if (getApplication() instanceof WDYApplication) {
                mServiceContainer = new ActivityScope(((WDYApplication) getApplication()).getServiceContainer());
            } else {
                mServiceContainer = ContainerFactory.create();
            }
        }
        return mServiceContainer;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (FeaturesWDYApp.ClearFragmentManagerOnSavedInstance.isActive()) {
            // the support library keeps the fragment state under this key
            outState.remove("android:support:fragments");
        }
    }

    @Override
    protected void onDestroy() {
        ServiceContainer container;
        synchronized (this) {
            container = mServiceContainer;
            mServiceContainer = null;
        }
        if (container instanceof ActivityScope) {
            ((ActivityScope) container).removeDeclared();
        } else if (container != null) {
            container.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Delegates to the application's container and remembers the modules declared through it.
     */
    private static final class ActivityScope implements ServiceContainer, ServiceContainerOwner {
        private final ServiceContainer mParent;
        private final List<DeclaredModule> mDeclared = new ArrayList<>();

        ActivityScope(ServiceContainer parent) {
            mParent = parent;
        }

        @Override
        public ServiceContainer getServiceContainer() {
            return mParent;
        }

        void removeDeclared() {
            List<DeclaredModule> declared;
            synchronized (mDeclared) {
                declared = new ArrayList<>(mDeclared);
                mDeclared.clear();
            }
            // the latest declared module goes first, as it may depend on the earlier ones
            for (int i = declared.size() - 1; i >= 0; i--) {
                declared.get(i).remove();
            }
        }

        @Override
        public <T> DeclaredModule declare(ServiceDSL.Module module) {
            DeclaredModule declared = mParent.declare(module);
            synchronized (mDeclared) {
                mDeclared.add(declared);
            }
            return declared;
        }

        @Override
        @Deprecated
        public boolean isDeclared(Class<?> type) {
            return mParent.isDeclared(type);
        }

        @Override
        public List<DeclaredModule> getModules() {
            return mParent.getModules();
        }

        @Override
        public void start(DeclaredModule service) {
            mParent.start(service);
        }

        @Override
        public void start(Class<?> module) {
            mParent.start(module);
        }

        @Override
        public void stop(Object module) {
            mParent.stop(module);
        }

        @Override
        public void remove(Object module, boolean stopDependent) {
            mParent.remove(module, stopDependent);
        }

        @Override
        public void remove(Object module) {
            mParent.remove(module);
        }

        @Override
        public void proxy(Class<?> type) {
            mParent.proxy(type);
        }

        @Override
        public void shutdown() {
            removeDeclared();
        }

        @Override
        public void clear() {
            removeDeclared();
        }

        @Override
        public List<ModuleTrackings> getTrackings() {
            return mParent.getTrackings();
        }

        @Override
        public void setTracking(boolean b) {
            mParent.setTracking(b);
        }

        @Override
        public void registerModuleStatusReceiver(ModuleStatusReceiver receiver) {
            mParent.registerModuleStatusReceiver(receiver);
        }

        @Override
        public void unregisterModuleStatusReceiver(ModuleStatusReceiver receiver) {
            mParent.unregisterModuleStatusReceiver(receiver);
        }
    }
}
