package de.brilaro.projectmanager.meta;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * DTO field: Whether the data of a project is usable.
 */
public class DTProjectHealthStatus extends ImmutableDataTransfer<DTProjectHealthStatus.ProjectHealthStatus> {

	public enum ProjectHealthStatus {
		OK, DAMAGED
	}

	public DTProjectHealthStatus(ProjectHealthStatus value) {
		super(value);
	}

	@Override
	public DTProjectHealthStatus setValue(ProjectHealthStatus value) {
		return new DTProjectHealthStatus(value);
	}
}
