/*
 * Defines the contract of a container that declares modules from ServiceDSL.Module descriptions,
 * starts, stops and removes them, and tells registered receivers when a module's status changes.
 * Each DeclaredModule carries its context, lifecycle status, collected errors and exported types.
 * Alongside it, ModuleTrackings keeps weak references to a module and to the objects it exported,
 * tracked, imported or ran once. Objects still reachable after the module is destroyed can then be
 * reported as memory leaks.
 */
package std.services;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import std.Err;
import std.Features;

public interface ServiceContainer {
	enum ServiceStatus {
		Stopped,
		Starting,
		Running,
		Stopping,
		Failed
	}

	enum ServiceType {
		Service,
		Anonymous
	}

	/**
	 * Feature switch whose activity is decided by Features.isActive for this constant, not stored
	 * in the enum itself.
	 */
	enum FeaturesContainer implements Features.Feature {
		Debug;

		@Override
		public boolean isActive() {
			return Features.isActive(this);
		}
	}

	interface ModuleStatusReceiver {
		void onModuleStatusChanged(DeclaredModule source);
	}

	interface DeclaredModule {
		ServiceContext getContext();

		ServiceContainer getContainer();

		StackTraceElement getDeclaredAt();

		void start();

		void stop();

		void remove();

		ServiceStatus getStatus();

		List<ModuleError> getErrors();

		void clearErrors();

		boolean exportsType(Class<?> type);

		List<Class<?>> getExportedTypes();

		Object getModule();
	}

	/**
	 * Pairs an error, fixed at construction, with a handled flag that starts false and can be
	 * changed by whoever processes the error.
	 */
	class ModuleError {

		private final Err<?> mErr;
		private boolean mHandled;

		public ModuleError(Err<?> err) {
			mErr = err;
		}

		public Err<?> getError() {
			return mErr;
		}

		public boolean isHandled() {
			return mHandled;
		}

		public void setHandled(boolean handled) {
			mHandled = handled;
		}
	}

	interface ServiceContext {

		DeclaredModule getModule();

		<T> T track(T obj);
	}

	/**
	 * Weak reference that records the referent's class name and identity hash when it is built, so
	 * toString can still name the object after it has been collected.
	 */
	class TrackedReference extends WeakReference<Object> {

		private final String mType;
		private final int mPtr;

		public TrackedReference(Object referent) {
			super(referent);
			// A null referent has no class or identity to record, so placeholders are stored and
			// isGone reports true from the start.
			if (referent != null) {
				mType = referent.getClass().getName();
				mPtr = System.identityHashCode(referent);
			} else {
				mType = "";
				mPtr = 0;
			}
		}

		boolean isGone() {
			return get() == null;
		}

		@Override
		public String toString() {
			return mType + "@" + "(" + mPtr
					+ "): "
					+ (get() == null ? "dead" : "alive");
		}
	}

	/**
	 * Leak bookkeeping for one module. Only the module reference and the declaration site are set
	 * here; the exported, tracked, imported and run-once lists are handed out live by their
	 * getters for callers to fill.
	 */
	class ModuleTrackings {

		private final List<TrackedReference> mExported = new ArrayList<>();
		private final StackTraceElement mModuleDeclaredAt;
		private final TrackedReference mModule;
		private final List<TrackedReference> mTracked;
		private final List<TrackedReference> mImported;
		private final List<TrackedReference> mRunOnce;
		private boolean mModuleDestroyed;

		public ModuleTrackings(StackTraceElement moduleDeclaredAt,
		                       Object module) {
			mModuleDeclaredAt = moduleDeclaredAt;
			mModule = new TrackedReference(module);
			mTracked = new ArrayList<>();
			mImported = new ArrayList<>();
			mRunOnce = new ArrayList<>();
		}

		/**
		 * Set by the owner when the module is torn down. hasLeaked and toString read it together
		 * with whether the module reference has been collected.
		 */
		public void setModuleDestroyed(boolean moduleDestroyed) {
			mModuleDestroyed = moduleDestroyed;
		}

		public boolean isModuleDestroyed() {return mModuleDestroyed;}

		public List<TrackedReference> getRunOnce() {
			return mRunOnce;
		}

		public List<TrackedReference> getExported() {
			return mExported;
		}

		public List<TrackedReference> getImported() {
			return mImported;
		}

		public TrackedReference getModule() {
			return mModule;
		}

		public StackTraceElement getModuleDeclaredAt() {
			return mModuleDeclaredAt;
		}

		public List<TrackedReference> getTracked() {
			return mTracked;
		}

		/**
		 * A leak needs the destroyed flag. With it set, any exported or tracked object that is
		 * still alive returns true, for example one live export after destroy. If the module was
		 * only collected and the flag is false, both loops find nothing and false is returned.
		 * Imported and run-once references are never checked.
		 */
		public boolean hasLeaked() {
			boolean bLeaked = mModule.isGone() || mModuleDestroyed;
			if (bLeaked == false)
				return false;
			for (TrackedReference ref : mExported) {
				if (ref.isGone() == false && mModuleDestroyed)
					return true;
			}
			for (TrackedReference ref : mTracked) {
				if (ref.isGone() == false && mModuleDestroyed)
					return true;
			}
			return false;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(ImplServiceContainer.asString(mModuleDeclaredAt))
					.append(":")
					.append('\n');
			sb.append(" ->").append(mModule).append('\n');

			// The tag here uses the wider collected-or-destroyed condition, so a live export of a
			// module that was collected but not destroyed is tagged even though hasLeaked returns
			// false. Imported and run-once entries are listed without tags.
			boolean bLeaked = mModule.isGone() || mModuleDestroyed;
			if (mExported.size() > 0) {
				sb.append("exported:").append('\n');
				for (TrackedReference ref : mExported) {
					sb.append("  ").append(ref);
					if (bLeaked && ref.isGone() == false)
						sb.append("[memory leak*]");
					sb.append('\n');
				}
			}
			if (mTracked.size() > 0) {
				sb.append("tracked:").append('\n');
				for (TrackedReference ref : mTracked) {
					sb.append("  ").append(ref);
					if (bLeaked && ref.isGone() == false)
						sb.append("[memory leak*]");
					sb.append('\n');
				}
			}
			if (mImported.size() > 0) {
				sb.append("imported:").append('\n');
				for (TrackedReference ref : mImported) {
					sb.append("  ").append(ref);
					sb.append('\n');
				}
			}
			if (mRunOnce.size() > 0) {
				sb.append("run:").append('\n');
				for (TrackedReference ref : mRunOnce) {
					sb.append("  ").append(ref);
					sb.append('\n');
				}
			}
			return sb.toString();
		}
	}

	/**
	 * Creates new run-time module and registers module's exports.
	 *
	 * @param module {@link ServiceDSL.Module}
	 */
	<T> DeclaredModule declare(ServiceDSL.Module module);

	/**
	 * Returns whether a module of the given type is declared.
	 *
	 * @param type module's class (type).
	 */
	@Deprecated
	boolean isDeclared(Class<?> type);

	/**
	 * Returns atomic read-only copy of declared modules.
	 */
	List<DeclaredModule> getModules();

	/**
	 * Starts a declared module.
	 *
	 * @param service declared module.
	 */
	void start(DeclaredModule service);

	/**
	 * Start service.
	 *
	 * @param module service class.
	 */
	void start(Class<?> module);

	/**
	 * Stops module.
	 *
	 * @param module service instance.
	 */
	void stop(Object module);

	/**
	 * Removes module.
	 *
	 * @param module        service instance.
	 * @param stopDependent whether dependent modules are stopped too.
	 */
	void remove(Object module, boolean stopDependent);

	void remove(Object module);

	/**
	 * Proxy service.
	 */
	void proxy(Class<?> type);

	void shutdown();

	void clear();

	List<ModuleTrackings> getTrackings();

	void setTracking(boolean b);

	void registerModuleStatusReceiver(ModuleStatusReceiver receiver);

	void unregisterModuleStatusReceiver(ModuleStatusReceiver receiver);
}
