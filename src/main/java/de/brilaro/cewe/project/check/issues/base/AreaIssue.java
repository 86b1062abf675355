package de.brilaro.cewe.project.check.issues.base;

import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * An issue of one area of a page.
 */
public abstract class AreaIssue extends Issue {
	private final String mAreaId;

	protected AreaIssue(GroupId groupId, String areaId, boolean critical) {
		super(groupId, critical);
		mAreaId = areaId;
	}

	/**
	 * The id of the area, or null if the issue is of the page.
	 */
	public String getAreaId() {
		return mAreaId;
	}
}
