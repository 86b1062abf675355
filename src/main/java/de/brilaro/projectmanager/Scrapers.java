package de.brilaro.projectmanager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

/**
 * Reads and writes the facts the project manager keeps about a project, in the JSON file
 * {@link #META} at the project's root: the data version ("version") and the name ("name").
 */
public final class Scrapers {

	public static final Path META = Path.create("project.meta.json");

	private Scrapers() {
	}

	/**
	 * The data version of the project; 0 for a project without one, so every migration applies.
	 */
	public static Result<Long, DSErr> readProjectVersion(DataSourceTransaction t) {
		return readMeta(t).ifOk(meta -> Result.ok(meta.optLong("version", 0)));
	}

	public static Result<None, DSErr> writeProjectVersion(DataSourceTransaction t, long version) {
		return update(t, "version", version);
	}

	public static Result<None, DSErr> writeProjectName(DataSourceTransaction t, String name) {
		return update(t, "name", name);
	}

	private static Result<None, DSErr> update(DataSourceTransaction t, String key, Object value) {
		return readMeta(t).ifOk(meta -> {
			meta.put(key, value);
			byte[] data = meta.toString().getBytes(StandardCharsets.UTF_8);
			return DS.write(t, META, out -> {
				out.write(data);
				return Result.none();
			});
		});
	}

	/**
	 * The meta data, empty if there is no file yet.
	 */
	private static Result<JSONObject, DSErr> readMeta(DataSourceTransaction t) {
		Result<Boolean, DSErr> exists = DS.exists(t, META);
		if (exists.hasErr()) {
			return Result.castErr(exists);
		}
		if (!exists.get()) {
			return Result.ok(new JSONObject());
		}
		return DS.read(t, META, in -> {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			try {
				return Result.ok(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
			} catch (JSONException e) {
				return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "broken " + META, e));
			}
		});
	}
}
