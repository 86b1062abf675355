package de.brilaro.cewe.project.check.issues.base;

import de.brilaro.cewe.wdyppm.v1.GroupId;

import std.datasource.abstractions.dao.Id;

/**
 * A file of the project cannot be read because its data source denies access (e.g. the user has to
 * log in again). It blocks the order.
 */
public class AccessIssue extends AreaIssue {
	private final Id mFile;

	public AccessIssue(GroupId groupId, String areaId, Id file) {
		super(groupId, areaId, true);
		mFile = file;
	}

	/**
	 * The file that cannot be read; its data source id names the source to log in to.
	 */
	public Id getDataSourceId() {
		return mFile;
	}
}
