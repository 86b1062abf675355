package de.brilaro.history;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.core.lang.Copyable;

/**
 * The versions of a state for undo and redo. A {@link Copyable} state is stored as a copy, any
 * other as the object given. Pushing a version drops the versions that could be redone.
 */
public class History {
	private final List<HistoryDescriptor> mVersions = new ArrayList<>();
	private int mCurrent = -1;

	/**
	 * The current version, or null if none has been pushed.
	 */
	public synchronized HistoryDescriptor getCurrent() {
		return mCurrent < 0 ? null : mVersions.get(mCurrent);
	}

	public synchronized HistoryDescriptor pushVersion(Object state, String tag) {
		while (mVersions.size() > mCurrent + 1) {
			mVersions.remove(mVersions.size() - 1);
		}
		Object version = state instanceof Copyable ? ((Copyable<?>) state).copy() : state;
		HistoryDescriptor d = new HistoryDescriptor(version, tag);
		mVersions.add(d);
		mCurrent++;
		return d;
	}

	public synchronized boolean canUndo() {
		return mCurrent > 0;
	}

	public synchronized boolean canRedo() {
		return mCurrent + 1 < mVersions.size();
	}

	/**
	 * Goes back one version.
	 *
	 * @return the version that is current now, or null if there is none before
	 */
	public synchronized HistoryDescriptor undo() {
		if (!canUndo()) {
			return null;
		}
		mCurrent--;
		return mVersions.get(mCurrent);
	}
}
