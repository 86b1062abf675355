package de.brilaro.cewe.project;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * DTO field: the id of the project on the photo cloud, once it was pushed there.
 */
public class DTRemoteProjectId extends ImmutableDataTransfer<String> {
	public DTRemoteProjectId(String value) {
		super(value);
	}

	@Override
	public DTRemoteProjectId setValue(String value) {
		return new DTRemoteProjectId(value);
	}
}
