/*
 * Only measuring changes here: each pass hands FrameLayout a height spec rewritten by UtilsView,
 * while width, layout and drawing stay as in FrameLayout.
 */
package de.brilaro.android.core.ui.layouts;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import de.brilaro.android.core.ui.UtilsView;

/**
 * FrameLayout whose height measure spec is limited to the area above the keyboard.
 *
 * @see UtilsView#getHeightMeasureSpecAboveKeyboard
 */
@SuppressWarnings("unused")
public class LayoutAboveKeyboard extends FrameLayout {

    public LayoutAboveKeyboard(Context context) {
        super(context);
    }

    public LayoutAboveKeyboard(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LayoutAboveKeyboard(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec passes through untouched. super.onMeasure receives the rewritten height
        // spec, so FrameLayout sizes both this view and its children from it.
        super.onMeasure(widthMeasureSpec, UtilsView.getHeightMeasureSpecAboveKeyboard(this, heightMeasureSpec));
    }
}
