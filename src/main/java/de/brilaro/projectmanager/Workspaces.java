package de.brilaro.projectmanager;

import java.io.File;

import std.datasource.DataSource;
import std.datasource.implementations.VFSUnix;

/**
 * Where the projects are stored.
 */
public final class Workspaces {

	public static final String ID = "workspace";

	private Workspaces() {
	}

	/**
	 * The workspace in the given folder, as a data source.
	 */
	public static DataSource fromDirectory(File dir) {
		if (dir == null) {
			throw new IllegalArgumentException("no workspace folder");
		}
		dir.mkdirs();
		return new VFSUnix(ID, dir);
	}
}
