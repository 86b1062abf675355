package de.brilaro.android.core.fragment;

import android.content.Intent;

/**
 * When the called activity or fragment returns a result code != RESULT_OK, this
 * exception is thrown containing the return code
 * 
 * 
 */
public class ActivityLaunchFailedException extends Exception {

	int		mResultCode;
	Intent	mData;

	/**
	 * Carries the result code and the returned intent. The data may be null when the activity sent
	 * none.
	 */
	public ActivityLaunchFailedException(int resultCode, Intent data) {
		mResultCode = resultCode;
		mData = data;
	}

	public int getResultCode() {
		return mResultCode;
	}

	public Intent getData() {
		return mData;
	}

}
