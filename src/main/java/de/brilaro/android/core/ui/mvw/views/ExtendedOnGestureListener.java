package de.brilaro.android.core.ui.mvw.views;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A gesture listener that is also told about a tap on a given child view.
 */
public interface ExtendedOnGestureListener extends GestureDetector.OnGestureListener {
    boolean onSingleTapUpOnView(MotionEvent event, View viewPressed);
}
