package com.renreria.ink.willformat;

import java.io.File;

/**
 * A WILL ink document made by a {@link WillDocumentFactory}. It keeps its files in a working
 * folder of the factory until it is recycled.
 */
public class WillDocument {
	WillDocumentFactory factory;
	float density;
	private File workingFolder;
	private boolean recycled;

	void setWorkingFolder(File workingFolder) {
		this.workingFolder = workingFolder;
	}

	public boolean isRecycled() {
		return recycled;
	}

	/** Deletes the document's working folder and tells the factory, which may clean up its own. */
	public void recycle() {
		if (recycled) {
			return;
		}
		recycled = true;
		FileUtils.deleteRecursive(workingFolder);
		if (factory != null) {
			factory.onDocumentRecycled(this);
		}
	}
}
