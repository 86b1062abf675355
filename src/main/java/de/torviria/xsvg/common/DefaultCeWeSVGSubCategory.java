/*
 * Interns sub categories in a static concurrent map, so each name maps to one shared instance. The
 * parent chain is built from the name's prefixes on first request.
 */
package de.torviria.xsvg.common;

import de.torviria.xsvg.CeWeSVGSubCategory;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Sub categories by name; a name like "a/b" has the parent "a". One instance per name.
 */
public final class DefaultCeWeSVGSubCategory implements CeWeSVGSubCategory, Serializable {
	private static final long serialVersionUID = 1L;
	private static final String SEPARATOR = "/";
	private static final ConcurrentMap<String, DefaultCeWeSVGSubCategory> CATEGORIES = new ConcurrentHashMap<String, DefaultCeWeSVGSubCategory>();

	public static CeWeSVGSubCategory getSubCategory(String name) {
		DefaultCeWeSVGSubCategory category = CATEGORIES.get(name);
		if (category == null) {
			int sep = name.lastIndexOf(SEPARATOR);
			// Recurses on the prefix before the last separator: "a/b/c" creates or fetches "a/b"
			// and then "a". A name with no separator, or one that starts with it, gets no parent.
			CeWeSVGSubCategory parent = sep > 0 ? getSubCategory(name.substring(0, sep)) : null;
			// Using putIfAbsent followed by get means concurrent callers for the same name all
			// receive the instance that won.
			CATEGORIES.putIfAbsent(name, new DefaultCeWeSVGSubCategory(name, parent));
			category = CATEGORIES.get(name);
		}
		return category;
	}

	private final String name;
	private final CeWeSVGSubCategory parent;

	private DefaultCeWeSVGSubCategory(String name, CeWeSVGSubCategory parent) {
		this.name = name;
		this.parent = parent;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public CeWeSVGSubCategory getParent() {
		return parent;
	}

	@Override
	public String toString() {
		return name;
	}
}
