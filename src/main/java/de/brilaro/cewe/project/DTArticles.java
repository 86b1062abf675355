/*
 * Holds the articles of a project as an immutable DTO value. create turns ids into CWArticle
 * entries, keeping their order, and the list is wrapped unmodifiable. setValue yields a new
 * DTArticles instead of changing this one.
 */
package de.brilaro.cewe.project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * DTO field: the articles a project orders, the main article first.
 */
public class DTArticles extends ImmutableDataTransfer<DTArticles.CWArticles> {
	public DTArticles(CWArticles value) {
		super(value);
	}

	@Override
	public DTArticles setValue(CWArticles value) {
		// This instance keeps its value, so the caller must use the returned wrapper.
		return new DTArticles(value);
	}

	/**
	 * The articles, in order.
	 */
	public static final class CWArticles {
		private static final CWArticles EMPTY = new CWArticles(Collections.<CWArticle>emptyList());

		private final List<CWArticle> mArticles;

		private CWArticles(List<CWArticle> articles) {
			// Wraps without copying, so the list passed in must not be changed afterwards; create
			// and EMPTY both pass lists nobody else holds.
			mArticles = Collections.unmodifiableList(articles);
		}

		public static CWArticles create(String... ids) {
			List<CWArticle> l = new ArrayList<>(ids.length);
			for (String id : ids) {
				l.add(new CWArticle(id));
			}
			return new CWArticles(l);
		}

		public static CWArticles empty() {
			return EMPTY;
		}

		public List<CWArticle> getArticles() {
			return mArticles;
		}

		@Override
		public boolean equals(Object o) {
			// Compares the id lists element by element, so create("a","b") and create("b","a")
			// differ.
			return o instanceof CWArticles && ((CWArticles) o).mArticles.equals(mArticles);
		}

		@Override
		public int hashCode() {
			return mArticles.hashCode();
		}
	}

	/**
	 * One article, by its id.
	 */
	public static final class CWArticle {
		private final String mId;

		public CWArticle(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof CWArticle && ((CWArticle) o).mId.equals(mId);
		}

		@Override
		public int hashCode() {
			return mId.hashCode();
		}
	}
}
