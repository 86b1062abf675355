/*
 * Keeps the declared modules in mModules and moves each through Stopped, Starting and Running or
 * Failed, and from Stopping back to Stopped. A start call only marks modules as requested; resolve
 * then repeats passes under mLock that move each requested, stopped module whose required and
 * @After types have running providers to Starting, and request the stopped providers of missing
 * types, until a pass starts and requests nothing. launch injects a module's imports under the
 * lock, then creates its exports and runs its run-once code, and on success calls resolve again so
 * modules waiting for it can start. Each status change is reported to registered receivers and to
 * every module's event declarations.
 */
package std.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import std.None;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Executor;

/**
 * The service container. A declared module starts once everything it requires is exported by a
 * running module and every type named by @After is; a module that is declared but not started
 * is started when a started module requires what it exports. Starting a module injects its
 * requires and wants, then creates its exports and runs its run-once code, on the module's own
 * executor if it declares one, else on the calling thread. A failure leaves the module Failed
 * with the error in getErrors().
 */
class ImplServiceContainer implements ServiceContainer {

    static class NullExportNotAllowedException extends Exception {
        NullExportNotAllowedException(String message) {
            super("an export must not be null" + message);
        }
    }

    /**
     * Formats a frame as class.method(file:line), e.g. a.B.run(B.java:10); a null frame, which
     * callerFrame can return, prints as (unknown).
     */
    static String asString(StackTraceElement e) {
        if (e == null) {
            return "(unknown)";
        }
        return e.getClassName() + "." + e.getMethodName() + "(" + e.getFileName() + ":" + e.getLineNumber() + ")";
    }

    /**
     * Guards each module's mStatus and mRequested; status reads through getStatus take it too.
     */
    private final Object mLock = new Object();
    /**
     * Copy-on-write so resolve, notifyStatus and the lookups can iterate while modules are
     * declared or removed; declaration order is kept, and shutdown relies on it.
     */
    private final List<Module> mModules = new CopyOnWriteArrayList<>();
    private final List<ModuleStatusReceiver> mReceivers = new CopyOnWriteArrayList<>();
    private final List<ModuleTrackings> mTrackings = new CopyOnWriteArrayList<>();
    /**
     * Read only by declare, so switching it changes tracking just for modules declared afterwards.
     */
    private volatile boolean mTracking;

    ImplServiceContainer() {
    }

    /**
     * One declared instance with its scanned declarations, its errors and its place in the start
     * cycle.
     */
    final class Module implements DeclaredModule {
        final Object mInstance;
        final StackTraceElement mDeclaredAt;
        final List<DeclarationScanner.Declaration> mDeclarations = new ArrayList<>();
        /**
         * Copy-on-write because fail can append from executor threads while getErrors copies.
         */
        final List<ModuleError> mErrors = new CopyOnWriteArrayList<>();
        /**
         * Non-null only when tracking was on at declaration; every tracking step checks it.
         */
        ModuleTrackings mTrack;
        /**
         * Written under mLock by launch, stop and fail.
         */
        ServiceStatus mStatus = ServiceStatus.Stopped;
        /**
         * Set by start and by canStart when another module lacks what this one exports; only stop
         * clears it, so a failed module stays requested.
         */
        boolean mRequested;
        /**
         * started only by an explicit start(), never because another module needs it
         */
        boolean mManualStart;

        Module(Object instance, StackTraceElement declaredAt) {
            mInstance = instance;
            mDeclaredAt = declaredAt;
        }

        /**
         * Filters by declaration type; the cast is unchecked, so the caller's T must match the
         * class used for that type.
         */
        @SuppressWarnings("unchecked")
        <T extends DeclarationScanner.Declaration> List<T> get(DeclarationScanner.DeclarationType type) {
            List<T> res = new ArrayList<>();
            for (DeclarationScanner.Declaration d : mDeclarations) {
                if (d.getType() == type) {
                    res.add((T) d);
                }
            }
            return res;
        }

        /**
         * The first executor declaration wins; null makes launch run the start work on the calling
         * thread.
         */
        Executor getExecutor() {
            for (DeclarationScanner.Declaration d : mDeclarations) {
                if (d instanceof DeclarationScanner.DeclarationExecutor) {
                    return ((DeclarationScanner.DeclarationExecutor) d).getExecutor();
                }
            }
            return null;
        }

        private final ServiceContext mContext = new ServiceContext() {
            @Override
            public DeclaredModule getModule() {
                return Module.this;
            }

            @Override
            public <T> T track(T obj) {
                // Read once so a concurrent change cannot fall between the check and the add; for
                // an untracked module obj comes back with nothing recorded.
                ModuleTrackings t = mTrack;
                if (t != null) {
                    t.getTracked().add(new TrackedReference(obj));
                }
                return obj;
            }
        };

        @Override
        public ServiceContext getContext() {
            return mContext;
        }

        @Override
        public ServiceContainer getContainer() {
            return ImplServiceContainer.this;
        }

        @Override
        public StackTraceElement getDeclaredAt() {
            return mDeclaredAt;
        }

        @Override
        public void start() {
            ImplServiceContainer.this.start(this);
        }

        @Override
        public void stop() {
            ImplServiceContainer.this.stop(this);
        }

        @Override
        public void remove() {
            ImplServiceContainer.this.remove(this);
        }

        @Override
        public ServiceStatus getStatus() {
            synchronized (mLock) {
                return mStatus;
            }
        }

        @Override
        public List<ModuleError> getErrors() {
            // A snapshot: errors added later do not show in the returned list.
            return Collections.unmodifiableList(new ArrayList<>(mErrors));
        }

        @Override
        public void clearErrors() {
            mErrors.clear();
        }

        @Override
        public boolean exportsType(Class<?> type) {
            // Assignability lets a supertype match: a module exporting ArrayList also exports
            // List.
            for (Class<?> t : getExportedTypes()) {
                if (type.isAssignableFrom(t)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public List<Class<?>> getExportedTypes() {
            List<Class<?>> res = new ArrayList<>();
            for (DeclarationScanner.DeclarationExport e : this.<DeclarationScanner.DeclarationExport>get(DeclarationScanner.DeclarationType.Export)) {
                try {
                    Class<?> t = e.getDeclaredType();
                    if (t != null) {
                        res.add(t);
                    }
                } catch (RuntimeException gone) {
                    // a weakly exported instance that was collected exports nothing
                }
            }
            return res;
        }

        @Override
        public Object getModule() {
            return mInstance;
        }

        @Override
        public String toString() {
            // mStatus is read without the lock, so the text may lag a concurrent change.
            return "Module(" + mInstance.getClass().getName() + ", " + mStatus + ", declared at " + asString(mDeclaredAt) + ")";
        }
    }

    // ------------------------------------------------------------------------------------------
    // declaring

    @Override
    public <T> DeclaredModule declare(ServiceDSL.Module module) {
        // The DSL form adds no further declarations and leaves the module startable on behalf of
        // others.
        return declare(module, Collections.<DeclarationScanner.Declaration>emptyList());
    }

    /**
     * Declares the instance as a module, with further declarations beside those of its fields.
     */
    Module declare(Object instance, List<DeclarationScanner.Declaration> extra) {
        return declare(instance, extra, false);
    }

    Module declare(Object instance, List<DeclarationScanner.Declaration> extra, boolean manualStart) {
        // Fields are scanned first and the extra declarations appended after them, so get and
        // getExecutor see the scanned ones first.
        Module m = new Module(instance, callerFrame());
        m.mManualStart = manualStart;
        m.mDeclarations.addAll(new ImplDeclarationScanner(m).scan(instance));
        m.mDeclarations.addAll(extra);
        if (mTracking) {
            m.mTrack = new ModuleTrackings(m.mDeclaredAt, instance);
            mTrackings.add(m.mTrack);
        }
        // Added before resolve so it can already serve as a provider in that pass.
        mModules.add(m);
        // a started module may be waiting for what this one exports
        resolve();
        return m;
    }

    private static StackTraceElement callerFrame() {
        // The first frame outside this package, or its subpackages since the prefix test ends in a
        // dot, is taken as the declaring code; null if every frame is inside.
        for (StackTraceElement e : new Throwable().getStackTrace()) {
            if (!e.getClassName().startsWith(ImplServiceContainer.class.getPackage().getName() + ".")) {
                return e;
            }
        }
        return null;
    }

    @Override
    @Deprecated
    public boolean isDeclared(Class<?> type) {
        // Counts a module whose instance is of the type or which exports it, whatever its status.
        for (Module m : mModules) {
            if (type.isInstance(m.mInstance) || m.exportsType(type)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<DeclaredModule> getModules() {
        return Collections.unmodifiableList(new ArrayList<DeclaredModule>(mModules));
    }

    private Module find(Object module) {
        for (Module m : mModules) {
            // Takes a Module or its instance, compared by identity, not equals.
            if (m == module || m.mInstance == module) {
                return m;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // starting

    @Override
    public void start(DeclaredModule service) {
        Module m = find(service);
        if (m == null) {
            throw new IllegalArgumentException("not declared here: " + service);
        }
        synchronized (mLock) {
            // Only marks the module; resolve decides when it starts, which may be later, once its
            // providers run.
            m.mRequested = true;
        }
        resolve();
    }

    /**
     * Starts the modules that export the type.
     */
    @Override
    public void start(Class<?> module) {
        List<Module> found = new ArrayList<>();
        for (Module m : mModules) {
            // No match leaves everything as it was, without an error.
            if (module.isInstance(m.mInstance) || m.exportsType(module)) {
                found.add(m);
            }
        }
        synchronized (mLock) {
            for (Module m : found) {
                m.mRequested = true;
            }
        }
        resolve();
    }

    /**
     * Makes the type available here: the modules that export it are started.
     */
    @Override
    public void proxy(Class<?> type) {
        start(type);
    }

    private static boolean isContainerType(Class<?> type) {
        // These are served by the container itself and so never wait for a provider.
        return type == ServiceContext.class || type == DeclaredModule.class || type == ServiceContainer.class;
    }

    /**
     * Whether the module can start now; requests the declared providers of what it lacks.
     */
    private boolean canStart(Module m) {
        // Called by resolve under mLock. Required and @After types both need a running provider; a
        // missing one requests every stopped, unrequested provider not set to manual start, and
        // the module waits. E.g. A requires X, exported by stopped B: A fails this check and B is
        // requested; the next pass starts B, and A starts in the pass that B's own resolve call
        // runs once B is Running.
        boolean ok = true;
        List<Class<?>> needed = new ArrayList<>();
        for (DeclarationScanner.DeclarationRequire r : m.<DeclarationScanner.DeclarationRequire>get(DeclarationScanner.DeclarationType.Require)) {
            needed.add(r.getDeclaredType());
        }
        for (DeclarationScanner.DeclarationAfter a : m.<DeclarationScanner.DeclarationAfter>get(DeclarationScanner.DeclarationType.After)) {
            needed.add(a.getWannaBeAfter());
        }
        for (Class<?> type : needed) {
            // A provider that is Starting or Failed does not count as running.
            if (type == null || isContainerType(type) || runningProvider(type, m) != null) {
                continue;
            }
            ok = false;
            for (Module p : mModules) {
                // Failed providers are not requested again, since only Stopped ones qualify.
                if (p != m && p.mStatus == ServiceStatus.Stopped && !p.mRequested && !p.mManualStart && p.exportsType(type)) {
                    p.mRequested = true;
                }
            }
        }
        return ok;
    }

    private Module runningProvider(Class<?> type, Module except) {
        // The first running exporter in declaration order wins; excluding the module itself stops
        // it from satisfying its own needs.
        for (Module p : mModules) {
            if (p != except && p.mStatus == ServiceStatus.Running && p.exportsType(type)) {
                return p;
            }
        }
        return null;
    }

    private Object exportOf(Module provider, Class<?> type) {
        // The first export whose declared type fits is used.
        for (DeclarationScanner.DeclarationExport e : provider.<DeclarationScanner.DeclarationExport>get(DeclarationScanner.DeclarationType.Export)) {
            Class<?> t = e.getDeclaredType();
            if (t != null && type.isAssignableFrom(t)) {
                return e.getExport();
            }
        }
        return null;
    }

    private void resolve() {
        // Each pass marks ready modules Starting under the lock, so no other resolve picks them
        // again, then launches them outside it, since launch runs module code and reenters
        // resolve. A pass that only requested providers forces another so they are checked; the
        // loop ends when a pass starts nothing and requests nothing new.
        while (true) {
            List<Module> ready = new ArrayList<>();
            boolean requestedMore;
            synchronized (mLock) {
                int before = countRequested();
                for (Module m : mModules) {
                    if (m.mRequested && m.mStatus == ServiceStatus.Stopped && canStart(m)) {
                        m.mStatus = ServiceStatus.Starting;
                        ready.add(m);
                    }
                }
                requestedMore = countRequested() > before;
            }
            for (Module m : ready) {
                launch(m);
            }
            if (ready.isEmpty() && !requestedMore) {
                return;
            }
        }
    }

    private int countRequested() {
        int n = 0;
        for (Module m : mModules) {
            if (m.mRequested) {
                n++;
            }
        }
        return n;
    }

    /**
     * Injects under the lock so providers cannot change status while imports are read; an
     * exception there fails the module before Starting is reported.
     */
    private void launch(final Module m) {
        try {
            synchronized (mLock) {
                inject(m);
            }
        } catch (RuntimeException e) {
            fail(m, e);
            return;
        }
        // Receivers see Starting before the start work runs.
        notifyStatus(m);
        Executor executor = m.getExecutor();
        Runnable work = () -> {
            try {
                // Every export is created, in declaration order, before any run-once code runs;
                // any Throwable fails the module and skips the rest.
                for (DeclarationScanner.DeclarationExport e : m.<DeclarationScanner.DeclarationExport>get(DeclarationScanner.DeclarationType.Export)) {
                    e.createExport();
                    if (m.mTrack != null) {
                        m.mTrack.getExported().add(new TrackedReference(e.getExport()));
                    }
                }
                for (DeclarationScanner.DeclarationRunOnce r : m.<DeclarationScanner.DeclarationRunOnce>get(DeclarationScanner.DeclarationType.Run)) {
                    if (m.mTrack != null) {
                        m.mTrack.getRunOnce().add(new TrackedReference(r.getRunner()));
                    }
                    r.execute();
                }
            } catch (Throwable t) {
                fail(m, t);
                return;
            }
            boolean stopped;
            synchronized (mLock) {
                // stop() may have moved the module out of Starting meanwhile; only a module still
                // Starting becomes Running.
                stopped = m.mStatus != ServiceStatus.Starting;
                if (!stopped) {
                    m.mStatus = ServiceStatus.Running;
                }
            }
            if (stopped) {
                // stopped while starting, so stop() freed nothing: free what was just exported
                for (DeclarationScanner.DeclarationExport e : m.<DeclarationScanner.DeclarationExport>get(DeclarationScanner.DeclarationType.Export)) {
                    try {
                        e.freeExport();
                    } catch (IllegalStateException notCreated) {
                        // nothing was exported
                    }
                }
                return;
            }
            notifyStatus(m);
            // Modules waiting for this one's exports can now start.
            resolve();
        };
        // Without an executor the whole start, nested resolve included, runs on the calling thread
        // before launch returns.
        if (executor == null) {
            work.run();
        } else {
            Result<None, AsyncErr> submitted = executor.submit(work);
            // A refused submission fails the module, since the work will not run.
            if (submitted.hasErr()) {
                fail(m, submitted.getErr().asException());
            }
        }
    }

    private void inject(Module m) {
        for (DeclarationScanner.DeclarationRequire r : m.<DeclarationScanner.DeclarationRequire>get(DeclarationScanner.DeclarationType.Require)) {
            Class<?> type = r.getDeclaredType();
            // Container types resolve to the container, this module's context or the module
            // itself; any other type takes the export of the first running provider.
            Object value = isContainerType(type) ? (type == ServiceContainer.class ? this : type == ServiceContext.class ? m.getContext() : m) : exportOf(runningProvider(type, m), type);
            r.setValue(value);
            track(m, value);
        }
        for (DeclarationScanner.DeclarationWant w : m.<DeclarationScanner.DeclarationWant>get(DeclarationScanner.DeclarationType.Want)) {
            Class<?> type = w.getDeclaredType();
            Module p = type == null ? null : runningProvider(type, m);
            Object value = p == null ? null : exportOf(p, type);
            // A want always gets Optional.some, holding null when no provider is running.
            w.setValue(Optional.some(value));
            track(m, value);
        }
    }

    private void track(Module m, Object imported) {
        // Null imports are not tracked.
        if (m.mTrack != null && imported != null) {
            m.mTrack.getImported().add(new TrackedReference(imported));
        }
    }

    private void fail(Module m, Throwable t) {
        // The module stays Failed, since resolve starts only Stopped modules; stop() returns it to
        // Stopped and a later start can retry.
        synchronized (mLock) {
            m.mStatus = ServiceStatus.Failed;
            m.mErrors.add(new ModuleError(new DIErr(DIErr.DIErrType.ServiceConstructorFailed, "module " + m + " failed to start", t)));
        }
        notifyStatus(m);
    }

    private void notifyStatus(Module m) {
        // Receivers first, then each event declaration of every module, once for each type the
        // changed module exports, so a module exporting nothing reaches no event declaration.
        for (ModuleStatusReceiver r : mReceivers) {
            r.onModuleStatusChanged(m);
        }
        for (Module other : mModules) {
            for (DeclarationScanner.DeclarationEvent e : other.<DeclarationScanner.DeclarationEvent>get(DeclarationScanner.DeclarationType.Event)) {
                for (Class<?> type : m.getExportedTypes()) {
                    e.onStatusChanged(m, type, other);
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // stopping

    @Override
    public void stop(Object module) {
        // Unknown modules are ignored.
        Module m = find(module);
        if (m == null) {
            return;
        }
        boolean wasRunning;
        synchronized (mLock) {
            // Cleared even for a Stopped module, so resolve starts it again only after another
            // start call or when canStart requests it for a dependant.
            m.mRequested = false;
            wasRunning = m.mStatus == ServiceStatus.Running;
            if (m.mStatus == ServiceStatus.Stopped) {
                return;
            }
            m.mStatus = ServiceStatus.Stopping;
        }
        notifyStatus(m);
        // Exports are freed only for a module that was Running; a Starting module is left to
        // launch, which frees them once it sees the changed status, and a Failed one frees
        // nothing.
        if (wasRunning) {
            for (DeclarationScanner.DeclarationExport e : m.<DeclarationScanner.DeclarationExport>get(DeclarationScanner.DeclarationType.Export)) {
                try {
                    e.freeExport();
                } catch (IllegalStateException notCreated) {
                    // nothing was exported
                }
            }
        }
        synchronized (mLock) {
            // No dependants are stopped here; remove with stopDependent does that.
            m.mStatus = ServiceStatus.Stopped;
        }
        notifyStatus(m);
    }

    @Override
    public void remove(Object module, boolean stopDependent) {
        Module m = find(module);
        if (m == null) {
            return;
        }
        if (stopDependent) {
            // Only running modules that require one of m's exports are stopped, and only direct
            // ones; @After and want links are not followed.
            for (Module d : mModules) {
                if (d != m && d.mStatus == ServiceStatus.Running && dependsOn(d, m)) {
                    stop(d);
                }
            }
        }
        stop(m);
        mModules.remove(m);
        // The tracking record stays in mTrackings, marked as destroyed.
        if (m.mTrack != null) {
            m.mTrack.setModuleDestroyed(true);
        }
    }

    private boolean dependsOn(Module d, Module m) {
        for (DeclarationScanner.DeclarationRequire r : d.<DeclarationScanner.DeclarationRequire>get(DeclarationScanner.DeclarationType.Require)) {
            if (r.getDeclaredType() != null && m.exportsType(r.getDeclaredType())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void remove(Object module) {
        remove(module, false);
    }

    /**
     * Stops every module, the last declared first.
     */
    @Override
    public void shutdown() {
        // Reversed so the last declared stops first; modules stay declared, and stop clears their
        // requests so none restarts until started or needed again.
        List<Module> l = new ArrayList<>(mModules);
        Collections.reverse(l);
        for (Module m : l) {
            stop(m);
        }
    }

    @Override
    public void clear() {
        shutdown();
        // Copied because remove changes mModules during the loop.
        for (Module m : new ArrayList<>(mModules)) {
            remove(m);
        }
    }

    @Override
    public List<ModuleTrackings> getTrackings() {
        // A copy, so later declarations do not appear in it.
        return new ArrayList<>(mTrackings);
    }

    @Override
    public void setTracking(boolean b) {
        mTracking = b;
    }

    @Override
    public void registerModuleStatusReceiver(ModuleStatusReceiver receiver) {
        // Receivers are called on whichever thread changes a status, executor threads included.
        mReceivers.add(receiver);
    }

    @Override
    public void unregisterModuleStatusReceiver(ModuleStatusReceiver receiver) {
        mReceivers.remove(receiver);
    }
}
