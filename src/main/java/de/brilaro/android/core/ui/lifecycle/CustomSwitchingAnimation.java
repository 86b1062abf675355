package de.brilaro.android.core.ui.lifecycle;

import android.content.Context;
import android.view.animation.Animation;

/**
 * A view of a user interface state that brings its own animations for a state switch instead of
 * the default ones. Returning null means: no animation.
 */
public interface CustomSwitchingAnimation {
    Animation getAppearAnimation(Context context, boolean returnBackNavigation);

    Animation getDisappearAnimation(Context context, boolean nextActivityReturnsBack);
}
