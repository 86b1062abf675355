/*
 * Holds one finding of the project check: its kind, a count, an optional throwable and a map of
 * failing ids to their errors, on top of the page and area position kept by AreaIssue. Whether the
 * finding is critical comes from the kind's name and is passed to the superclass once, at
 * construction.
 */
package de.brilaro.cewe.project;

import de.brilaro.cewe.project.check.issues.base.AreaIssue;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * A finding of the project check: its kind, how often it was found, the first error seen and the
 * first page and area it was found on.
 */
public class CWPrjCheckResult extends AreaIssue {

	public enum ProjectCheckResultType {
		CRITICAL_EMPTY_PROJECT,
		CRITICAL_EMPTY_PAGE,
		CRITICAL_FILE_NOT_FOUND,
		CRITICAL_FILE_ACCESS_DENIED,
		CRITICAL_INACCESSIBLE,
		CRITICAL_IMAGE_TOO_LARGE,
		CRITICAL_BROKEN_MATRIX,
		CRITICAL_BROKEN_ADDRESS,
		WARNING_EMPTY_PAGE,
		WARNING_EMPTY_PLACEHOLDER,
		WARNING_LOW_RESOLUTION;

		public boolean isCritical() {
			// Criticality comes only from the name prefix, so a new constant starting with
			// CRITICAL_ counts as critical with no other change, while WARNING_LOW_RESOLUTION
			// gives false.
			return name().startsWith("CRITICAL_");
		}
	}

	private final ProjectCheckResultType mType;
	private final int                    mCount;
	private final Throwable              mException;
	/**
	 * Starts as an empty immutable map, so getIdsWithErrors never returns null even when the
	 * setter is never called.
	 */
	private Map<Id, DSErr>               mIdsWithErrors = Collections.emptyMap();

	public CWPrjCheckResult(ProjectCheckResultType type) {
		// A single occurrence with no error and no page or area.
		this(type, 1, null, null, null);
	}

	public CWPrjCheckResult(ProjectCheckResultType type, int count, Throwable exception, GroupId groupId) {
		this(type, count, exception, groupId, null);
	}

	public CWPrjCheckResult(ProjectCheckResultType type, int count, Throwable exception, GroupId groupId, String areaId) {
		super(groupId, areaId, type.isCritical());
		mType = type;
		mCount = count;
		mException = exception;
	}

	public ProjectCheckResultType getType() {
		return mType;
	}

	public int getCount() {
		return mCount;
	}

	public Throwable getException() {
		return mException;
	}

	/**
	 * The files that failed, with their errors.
	 */
	public void setIdsWithErrors(Map<Id, DSErr> idsWithErrors) {
		// Copies the given map, so later changes to the caller's map do not show here; a null
		// argument throws in the HashMap constructor.
		mIdsWithErrors = new HashMap<>(idsWithErrors);
	}

	public Map<Id, DSErr> getIdsWithErrors() {
		return mIdsWithErrors;
	}

	@Override
	public String toString() {
		// For example CRITICAL_EMPTY_PAGE with a count of 2 and a page prints as
		// CRITICAL_EMPTY_PAGE x2 followed by on and the page id.
		return mType + " x" + mCount + (getGroupId() != null ? " on " + getGroupId() : "");
	}
}
