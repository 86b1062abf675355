/*
 * A folder entry that carries a fixed list of its children.
 */
package de.brilaro.vfs.scaff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A folder entry together with its children.
 */
public class RFolderWithChildren extends RFolder {
	private final List<REntry> mChildren;

	public RFolderWithChildren(String id, String name, List<? extends REntry> children) {
		super(id, name);
		// Copying first means later changes to the caller's list do not reach this entry, and the
		// wrapper stops getChildren callers from changing it.
		mChildren = Collections.unmodifiableList(new ArrayList<REntry>(children));
	}

	public List<REntry> getChildren() {
		return mChildren;
	}

	@Override
	public EntryType getType() {
		return EntryType.FOLDER_WITH_CHILDREN;
	}
}
