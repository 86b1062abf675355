/*
 * Holds build facts in final fields set once by the constructor: application id, build number,
 * builder, date, project, branch, commit, target and version. Only the target has a getter;
 * toString joins all nine into one line, e.g. "app 1.0 (build 42 of proj main@abc by ci at <date>,
 * RELEASE)".
 */
package de.brilaro.core.app;

import java.util.Date;

/**
 * Facts about the build of the application.
 */
public final class Build {

	public enum Target {
		RELEASE, IDE
	}

	private final String mApplicationId;
	private final String mBuildNumber;
	private final String mBuilder;
	private final Date mDate;
	private final String mProject;
	private final String mBranch;
	private final String mCommit;
	private final Target mTarget;
	private final String mVersion;

	public Build(String applicationId, String buildNumber, String builder, Date date, String project, String branch,
				 String commit, Target target, String version) {
		mApplicationId = applicationId;
		mBuildNumber = buildNumber;
		mBuilder = builder;
		mDate = date;
		mProject = project;
		mBranch = branch;
		mCommit = commit;
		mTarget = target;
		mVersion = version;
	}

	public Target getTarget() {
		return mTarget;
	}

	@Override
	public String toString() {
		return mApplicationId + " " + mVersion + " (build " + mBuildNumber + " of " + mProject + " " + mBranch + "@" + mCommit
				+ " by " + mBuilder + " at " + mDate + ", " + mTarget + ")";
	}
}
