package de.torviria.xsvg.xml;

import java.util.AbstractList;

/**
 * A read-only {@link java.util.List} view of a live DOM node list, typed to the given node class.
 */
public class NodeList<T> extends AbstractList<T> {
	private final org.w3c.dom.NodeList nodes;
	private final Class<T> type;

	public NodeList(org.w3c.dom.NodeList nodes, Class<T> type) {
		this.nodes = nodes;
		this.type = type;
	}

	@Override
	public T get(int index) {
		if (index < 0 || index >= nodes.getLength()) {
			throw new IndexOutOfBoundsException("index " + index + ", size " + nodes.getLength());
		}
		return type.cast(nodes.item(index));
	}

	@Override
	public int size() {
		return nodes.getLength();
	}
}
