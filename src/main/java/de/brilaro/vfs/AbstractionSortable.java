package de.brilaro.vfs;

import java.util.Comparator;

/**
 * A file system whose child lists follow a given order.
 */
public interface AbstractionSortable {
	void setComparator(Comparator<VirtualDataObject> comparator);
}
