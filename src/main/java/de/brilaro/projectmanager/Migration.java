package de.brilaro.projectmanager;

import de.brilaro.core.json.JSONObject;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

/**
 * A migration pairs a version with a delegate processor, which is only applied if the project version is older.
 */
public final class Migration implements ProjectProcessor<None>, Comparable<Migration> {
	private final String mComment;
	private final long mVersion;
	private final ProjectProcessor<?> mDelegate;

	private Migration(final ProjectProcessor<?> delegate, long version, String comment) {
		mComment = comment;
		mVersion = version;
		mDelegate = delegate;
	}

	/**
	 * The version is used as given and is only compared with the stored project version and other
	 * migrations, so it must be on the same scale.
	 */
	public static Migration createFromExplicitVersion(final ProjectProcessor<?> delegate, long version, String comment) {
		return new Migration(delegate, version, comment);
	}

	/**
	 * See also {@link #toFixedLong(int, int, int, int, int, int)}
	 *
	 * @param delegate the operations to execute, if it is necessary
	 * @param year     full year, in ISO8601
	 * @param month    the month, starting with 1 and up to 12
	 * @param day      the day, starting with 1 up to 31
	 * @param hours    hours, 1 up to 23
	 * @param minutes  minutes starting at 0, up to 59
	 * @param comment  some comment
	 * @return created instance
	 */
	public static Migration create(final ProjectProcessor<?> delegate, int year, int month, int day, int hours, int minutes, String comment) {
		return new Migration(delegate, toFixedLong(year, month, day, hours, minutes, 0), comment);
	}

	/**
	 * Will create a long which represents a run order.
	 *
	 * @param year    full year, in ISO8601
	 * @param month   the month, starting with 1 and up to 12
	 * @param day     the day, starting with 1 up to 31
	 * @param hours   hours, 1 up to 23
	 * @param minutes minutes starting at 0, up to 59
	 * @param seconds optional seconds, starting at 0, up to 59
	 * @return a long value respecting the natural order
	 */
	public static long toFixedLong(int year, int month, int day, int hours, int minutes, int seconds) {
		// Builds yyyyMMddHHmmss digits and zero-pads every field after the year to two digits, so
		// numeric order follows date order. For example, 2016, 3, 7, 9, 5, 0 gives 20160307090500.
		StringBuilder sb = new StringBuilder();
		if (year < 0 || year > 9999) {
			throw new IllegalArgumentException("misformed year " + year);
		}
		if (month < 1 || month > 12) {
			throw new IllegalArgumentException("misformed month " + month);
		}
		if (day < 1 || day > 31) {
			throw new IllegalArgumentException("misformed day " + day);
		}
		if (hours < 1 || hours > 23) {
			throw new IllegalArgumentException("misformed hours " + hours);
		}
		if (minutes < 0 || minutes > 59) {
			throw new IllegalArgumentException("misformed minutes " + minutes);
		}

		sb.append(year);
		if (month < 10) {
			sb.append(0);
			sb.append(month);
		} else {
			sb.append(month);
		}

		if (day < 10) {
			sb.append(0);
			sb.append(day);
		} else {
			sb.append(day);
		}

		if (hours < 10) {
			sb.append(0);
			sb.append(hours);
		} else {
			sb.append(hours);
		}

		if (minutes < 10) {
			sb.append(0);
			sb.append(minutes);
		} else {
			sb.append(minutes);
		}

		if (seconds < 10) {
			sb.append(0);
			sb.append(seconds);
		} else {
			sb.append(seconds);
		}

		return Long.parseLong(sb.toString());
	}

	@Override
	public Result<None, DSErr> apply(final DataSourceTransaction trans) {
		// The delegate runs only when the stored version is older. An equal or newer version
		// returns none, so applying twice changes nothing.
		return Scrapers.readProjectVersion(trans).ifOk(version -> {
			if (version < mVersion) {
				// The delegate's value is discarded; only success or failure matters.
				Result<?, DSErr> dsErrs = mDelegate.apply(trans).ifOk(none -> Result.ok(Optional.some(none)));
				if (dsErrs.isOk()) {
					// The version is written only after the delegate succeeded, so a failed
					// delegate leaves the stored version untouched.
					Result<None, DSErr> writeErr = Scrapers.writeProjectVersion(trans, mVersion);
					if (writeErr.hasErr()) {
						return Result.castErr(writeErr);
					} else {
						return Result.none();
					}
				} else {
					return Result.castErr(dsErrs);
				}
			} else {
				return Result.none();
			}
		});
	}

	@Override
	public JSONObject describe() {
		JSONObject o = new JSONObject();
		o.put("type", "migration");
		o.put("comment", mComment);
		o.put("version", mVersion);
		o.put("desc", mDelegate.describe());
		o.put("procType", mDelegate.getClass().getName());
		return o;
	}

	/**
	 * Ordering, equality and hash use only the version, so two migrations with equal versions are
	 * interchangeable whatever their delegate or comment.
	 */
	@Override
	public int compareTo(final Migration o) {
		if (mVersion < o.mVersion) {
			return -1;
		} else if (mVersion == o.mVersion) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final Migration migration = (Migration) o;

		if (mVersion != migration.mVersion) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the high and low 32 bits, like Long.hashCode.
		return (int) (mVersion ^ (mVersion >>> 32));
	}

	public long getVersion() {
		return mVersion;
	}
}
