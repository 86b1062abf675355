package de.brilaro.projectmanager;

import de.brilaro.core.json.JSONObject;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

/**
 * An operation on the data of one project (e.g. a migration step).
 */
public interface ProjectProcessor<R> {
	Result<R, DSErr> apply(DataSourceTransaction transaction);

	/**
	 * What the processor does, for logs.
	 */
	JSONObject describe();
}
