package std.concurrent;

import std.Optional;

/**
 * A scope is a simple definition of a "block" in the application.
 * 
 * Every scope has a (optional) parental scope, a optional list of child scopes and an optional manually (de)activation.
 * A scope has then a valid state, which means that for example objects that have been created in this scope are still
 * valid and active.
 * 
 * See {@link Scopes} on how to create a new scope.
 * 
 * 
 */
public interface Scope {

	/**
	 * Gets the parental scope level.
	 */
	Optional<Scope> getParent();

	/**
	 * Returns true if the current state is valid.
	 */
	boolean isValid();

	/**
	 * Sets the valid state.
	 */
	void setValid(boolean aValid);

	/**
	 * Attaches a child scope to this one. The new child will be notified if the parent is notified of a status-changed.
	 */
	void attach(Scope aScope);

	/**
	 * Detaches a child scope from this parent.
	 */
	void detach(Scope aScope);

	/**
	 * Listener interface that will be notified if the status of the current scope changes.
	 */
	static interface ScopeListener {

		/**
		 * Receives the scope that owns the listener; when a parent changes state, listeners of its
		 * children are called with their own child scope. Any change of the valid flag triggers
		 * the call.
		 */
		void onStatusChanged(Scope aScope);

	}

	/**
	 * Adds a listener to the current scope.
	 */
	boolean addListener(ScopeListener aListener);

	/**
	 * Removes a listener from the current scope.
	 */
	boolean removeListener(ScopeListener aListener);

}
