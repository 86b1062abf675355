package com.renreria.ink.willformat;

import java.io.File;
import java.io.IOException;

/** Folder helpers for the working folders of WILL documents. */
final class FileUtils {

	private FileUtils() {
	}

	/**
	 * @return the folder of that name in the parent, created if needed
	 * @throws IOException if it can not be created
	 */
	static File createSubFolder(File parent, String name) throws IOException {
		File folder = new File(parent, name);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("can not create folder " + folder.getAbsolutePath());
		}
		return folder;
	}

	/** Deletes the file or folder with all its content; a missing file is ignored. */
	static void deleteRecursive(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		file.delete();
	}
}
