package de.torviria.xsvg.lazy;

/**
 * Gives the access key (content hash) of a document that is not loaded, e.g. from a cache of
 * keys computed earlier; the key object identifies the document and its settings.
 */
public interface AccessKeyProvider {
	/** @return the access key, or null if it is not known */
	String getAccessKey(Object key);
}
