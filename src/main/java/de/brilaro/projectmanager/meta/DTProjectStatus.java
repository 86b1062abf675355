package de.brilaro.projectmanager.meta;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * DTO field: Whether a project is shown in the workspace.
 */
public class DTProjectStatus extends ImmutableDataTransfer<DTProjectStatus.ProjectStatus> {

	public enum ProjectStatus {
		Normal, Hidden
	}

	public DTProjectStatus(ProjectStatus value) {
		super(value);
	}

	@Override
	public DTProjectStatus setValue(ProjectStatus value) {
		return new DTProjectStatus(value);
	}
}
