package de.brilaro.cewe.prints.model;

import de.brilaro.cewe.project.check.issues.base.Issue;

/**
 * A print whose photo has too few pixels for its format (a warning).
 */
public class PrintLowResolutionIssue extends Issue {
	private final Print mPrint;

	public PrintLowResolutionIssue(Print print) {
		super(null, false);
		mPrint = print;
	}

	public Print getPrint() {
		return mPrint;
	}
}
