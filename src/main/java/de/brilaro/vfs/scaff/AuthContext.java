package de.brilaro.vfs.scaff;

/**
 * Why a service is accessed: the action, the entry (or its id) concerned and the session then.
 */
public final class AuthContext {

	public enum Action {
		ROOT_LISTING, DETAILS_OF, PARENTS_OF, THUMB_OF, READ, DELETE, INOTIFY
	}

	private final RSession mSession;
	private final Object mSubject;
	private final Action mAction;

	/**
	 * @param subject the entry or entry id concerned
	 */
	public AuthContext(RSession session, Object subject, Action action) {
		mSession = session;
		mSubject = subject;
		mAction = action;
	}

	public RSession getSession() {
		return mSession;
	}

	public Object getSubject() {
		return mSubject;
	}

	public Action getAction() {
		return mAction;
	}

	@Override
	public String toString() {
		return mAction + " " + mSubject;
	}
}
