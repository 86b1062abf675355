package de.brilaro.core.app;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of a module manager: tells {@link ModuleListener}s when a module's creation starts and
 * completes, and remembers the completed modules so late listeners can be told too.
 */
public abstract class AbsModuleManager<M extends IModule> {

	public enum ModuleState {
		UNKOWN, PENDING, STARTING, STARTED, FAILED
	}

	public interface ModuleListener {
		void onModuleInitStarted(AbsModuleManager<?> manager, IModule module);

		void onModuleInitComplete(AbsModuleManager<?> manager, IModule module);
	}

	private final List<ModuleListener> mListeners = new CopyOnWriteArrayList<>();
	private final List<IModule> mCompleted = new ArrayList<>();

	/**
	 * @param replay true to tell the listener at once about every module completed so far
	 */
	public void registerModuleListener(ModuleListener listener, boolean replay) {
		List<IModule> done;
		synchronized (mCompleted) {
			mListeners.add(listener);
			done = replay ? new ArrayList<>(mCompleted) : new ArrayList<IModule>();
		}
		for (IModule m : done) {
			listener.onModuleInitComplete(this, m);
		}
	}

	public void unregisterModuleListener(ModuleListener listener) {
		mListeners.remove(listener);
	}

	protected void fireModuleInitStarted(IModule module) {
		for (ModuleListener l : mListeners) {
			l.onModuleInitStarted(this, module);
		}
	}

	protected void fireModuleInitComplete(IModule module) {
		synchronized (mCompleted) {
			mCompleted.add(module);
		}
		for (ModuleListener l : mListeners) {
			l.onModuleInitComplete(this, module);
		}
	}

	/**
	 * Forgets the completed modules (e.g. when all are created anew).
	 */
	protected void clearCompleted() {
		synchronized (mCompleted) {
			mCompleted.clear();
		}
	}
}
