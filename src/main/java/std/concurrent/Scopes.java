package std.concurrent;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import std.Optional;

/**
 * Central API to create and remove new scopes.
 * 
 * @see Scope
 * 
 */
public final class Scopes {

	/**
	 * Owners are held weakly, so an unreachable owner drops its scope. WeakHashMap is not
	 * thread-safe, so every access synchronizes on it.
	 */
	private static final Map<Object, InternalScope> mActiveScopes = new WeakHashMap<>();

	private Scopes() {
		// Blocks instantiation, even through reflection.
		throw new InternalError();
	}

	/**
	 * Enters a new scope in a given owner.
	 * 
	 * The {@link Object#equals(Object)} and {@link Object#hashCode()} method will be used to match the instance as
	 * scope-owner. Multiple scopes in a single owner may also be possible, if the owner matches only the last entered
	 * scope will be kept. Also multiple leaves may be performed for the same owner, making it a no-op.
	 * 
	 * Scope will be located in aOwner, and are valid as long as aOwner itself is valid.
	 */
	public static Scope enter(final Object aOwner) {
		InternalScope scope = new InternalScope(aOwner);

		synchronized (mActiveScopes) {
			// An equal owner replaces the earlier scope; the displaced scope keeps its valid flag.
			mActiveScopes.put(aOwner, scope);
		}

		// Called outside the lock, so listeners never run while the map is locked.
		scope.setValid(true);
		return scope;
	}

	/**
	 * Leaves a scope which determined by the owner of it. If no scope associated with the owner does exists nothing must
	 * be done.
	 * 
	 * Returns true if a scope was sucessfully removed, and false otherwise.
	 * 
	 * @see #enter(Object)
	 */
	public static boolean leave(final Object aOwner) {
		synchronized (mActiveScopes) {
			// Accepts either a scope returned by enter() or its owner.
			if (aOwner instanceof InternalScope) {
				InternalScope scope = (InternalScope) aOwner;

				Object object = scope.mObjectInScope.get();
				// Owner already collected, so its map entry is gone; only the flag is cleared.
				if (object == null) {
					scope.setValid(false);
					return false;
				}

				// Removes the owner's entry only while it still maps to this scope, so a newer
				// scope for the same owner stays mapped.
				if (mActiveScopes.get(object) == scope) {
					mActiveScopes.remove(object);
				}
				scope.setValid(false);
				return true;
			} else {

				InternalScope removed = mActiveScopes.remove(aOwner);
				if (removed == null) {
					return false;
				}

				removed.setValid(false);
				return true;
			}
		}
	}

	/**
	 * Internal implementation of the scope.
	 * 
	 */
	private static class InternalScope implements Scope {

		private InternalScope mParent;
		private boolean mValid;
		private List<Scope> mChildren;
		private List<ScopeListener> mListener;
		private final WeakReference<Object> mObjectInScope;

		InternalScope(final Object aObjectInScope) {
			// Copy-on-write lists let listeners and children change while notifyStatusChanged
			// iterates.
			mChildren = new CopyOnWriteArrayList<Scope>();
			mListener = new CopyOnWriteArrayList<ScopeListener>();
			mObjectInScope = new WeakReference<>(aObjectInScope);
		}

		@Override
		public Optional<Scope> getParent() {
			return Optional.some(mParent);
		}

		@Override
		public boolean isValid() {
			InternalScope parent = mParent;
			// Valid only while the owner is reachable, its own flag is set and every ancestor is
			// valid, checked recursively.
			return mObjectInScope.get() != null && mValid && (parent == null || parent.isValid());
		}

		@Override
		public void setValid(final boolean aValid) {
			// Listeners fire only when the flag actually changes.
			boolean notify = aValid != mValid;
			mValid = aValid;

			if (notify) {
				notifyStatusChanged();
			}
		}

		@Override
		public void attach(final Scope aScope) {
			mChildren.add(aScope);

			if (aScope instanceof InternalScope) {
				((InternalScope) aScope).setParent(this);
			}
		}

		@Override
		public void detach(final Scope aScope) {
			mChildren.remove(aScope);

			if (aScope instanceof InternalScope) {
				((InternalScope) aScope).setParent(null);
			}
		}

		/**
		 * Sets the parental scope. The current scope is removed from the children of its old parent and added to the
		 * children of the given parent, if that is not null.
		 */
		public void setParent(final InternalScope aParent) {
			InternalScope oldParent = mParent;
			mParent = aParent;

			// Keeps child lists consistent: a scope is listed under at most its current parent.
			if (oldParent != null && oldParent != aParent) {
				oldParent.mChildren.remove(this);
			}
			if (aParent != null && !aParent.mChildren.contains(this)) {
				aParent.mChildren.add(this);
			}
		}

		@Override
		public boolean addListener(final ScopeListener aListener) {
			// A listener added again is moved to the end of the list and false is returned.
			if (removeListener(aListener)) {
				mListener.add(aListener);
				return false;
			} else {
				mListener.add(aListener);
				return true;
			}
		}

		@Override
		public boolean removeListener(final ScopeListener aListener) {
			return mListener.remove(aListener);
		}

		/**
		 * Notifies all listeners.
		 */
		private void notifyStatusChanged() {
			for (ScopeListener listener : mListener) {
				listener.onStatusChanged(this);
			}

			// Children are notified after this scope's listeners, depth-first down the tree.
			for (Scope scope : mChildren) {
				if (scope instanceof InternalScope) {
					((InternalScope) scope).notifyStatusChanged();
				}
			}
		}

	}
}
