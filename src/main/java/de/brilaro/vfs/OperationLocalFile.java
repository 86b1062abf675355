package de.brilaro.vfs;

import java.io.File;

/**
 * A data object that is (or is copied to) a local file.
 */
public interface OperationLocalFile {
	File getFile();

	String getAbsolutePath();
}
