package de.brilaro.cewe.project.check.issues.base;

import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * Something found by the check of a project before it is ordered. A critical issue blocks the
 * order; the others are warnings the user may accept.
 */
public abstract class Issue {
	private final GroupId mGroupId;
	private final boolean mCritical;

	protected Issue(GroupId groupId, boolean critical) {
		mGroupId = groupId;
		mCritical = critical;
	}

	/**
	 * The page (group) the issue is on, or null if it concerns the whole project.
	 */
	public GroupId getGroupId() {
		return mGroupId;
	}

	public boolean isCritical() {
		return mCritical;
	}
}
