package de.brilaro.cewe.book;

import std.datasource.abstractions.dao.Id;

/**
 * Settings of the book assistant, which fills a book with the user's photos.
 */
public final class BookAssistent {

	/**
	 * How the assistant works.
	 */
	public static class AutoGeneratorConfig {
		/**
		 * Whether faces are looked for to crop photos around them.
		 */
		public boolean bUseFaceDetection = true;
	}

	/**
	 * What the assistant knows of one photo.
	 */
	public static class PhotoEntry {
		private final Id  mId;
		private final long mTakenAt;

		public PhotoEntry(Id id, long takenAt) {
			mId = id;
			mTakenAt = takenAt;
		}

		public Id getId() {
			return mId;
		}

		public long getTakenAt() {
			return mTakenAt;
		}
	}

	private static volatile AutoGeneratorConfig sConfig = new AutoGeneratorConfig();

	private BookAssistent() {
	}

	public static void setAutoGeneratorConfig(AutoGeneratorConfig config) {
		sConfig = config;
	}

	public static AutoGeneratorConfig getAutoGeneratorConfig() {
		return sConfig;
	}
}
