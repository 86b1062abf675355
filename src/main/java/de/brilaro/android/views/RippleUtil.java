package de.brilaro.android.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;

/**
 * Backgrounds that show a touch: a ripple where the platform has it (API 21+), else a pressed
 * state that darkens the view.
 */
public final class RippleUtil {
    private RippleUtil() {
    }

    /**
     * @param rippleColor the colour of the ripple (its alpha is lowered, so it stays see-through)
     * @return a background that is transparent at rest and shows the touch in the colour
     */
    public static Drawable getAdaptiveRippleDrawable(Context context, @ColorInt int rippleColor) {
        int touch = Color.argb(0x40, Color.red(rippleColor), Color.green(rippleColor), Color.blue(rippleColor));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            GradientDrawable mask = new GradientDrawable();
            mask.setColor(Color.WHITE);
            return new RippleDrawable(ColorStateList.valueOf(touch), null, mask);
        }
        return getStateListDrawable(Color.TRANSPARENT, touch);
    }

    /**
     * @return a background of the normal colour that takes the pressed colour while pressed
     */
    public static StateListDrawable getStateListDrawable(@ColorInt int normalColor, @ColorInt int pressedColor) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        states.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(pressedColor));
        states.addState(new int[]{}, new ColorDrawable(normalColor));
        return states;
    }
}
