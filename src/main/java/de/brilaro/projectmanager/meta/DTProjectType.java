package de.brilaro.projectmanager.meta;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * DTO field: the kind of a project, e.g. "cwbook".
 */
public class DTProjectType extends ImmutableDataTransfer<String> {

	public DTProjectType(String value) {
		super(value);
	}

	@Override
	public DTProjectType setValue(String value) {
		return new DTProjectType(value);
	}
}
