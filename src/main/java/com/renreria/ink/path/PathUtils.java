package com.renreria.ink.path;

import android.view.MotionEvent;

/** Helpers for building paths from input events. */
public final class PathUtils {

	/** The phase of a stroke an input point belongs to. */
	public enum Phase {
		BEGIN, MOVE, END
	}

	private PathUtils() {
	}

	/** @return BEGIN for down, END for up and cancel, MOVE otherwise */
	public static Phase getPhaseFromMotionEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				return Phase.BEGIN;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				return Phase.END;
			default:
				return Phase.MOVE;
		}
	}
}
