package de.torviria.xsvg.common;

import java.io.Serializable;
import java.util.Date;

/**
 * Tracks when a state key (e.g. the hash of a document) last changed.
 */
public class Modification<K> implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private K key;
	private Date date;

	public Modification(K key) {
		this.key = key;
		this.date = new Date();
	}

	/** @return the date of the last change, now if the key differs from the last one */
	public synchronized Date getUpdatedModificationDate(K currentKey) {
		if (currentKey == null ? key != null : !currentKey.equals(key)) {
			key = currentKey;
			date = new Date();
		}
		return new Date(date.getTime());
	}

	public synchronized void set(Modification<K> other) {
		this.key = other.key;
		this.date = new Date(other.date.getTime());
	}

	@SuppressWarnings("unchecked")
	@Override
	public Modification<K> clone() {
		try {
			Modification<K> that = (Modification<K>) super.clone();
			that.date = new Date(date.getTime());
			return that;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
