package de.brilaro.android.views;

import android.content.Context;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;

/**
 * A thin line between two views of a list.
 */
public class ViewSplitter extends View {
    private final int mThickness = Math.max(1, UIProperties.dipToPix(1f));

    public ViewSplitter(Context context, int color) {
        super(context);
        setBackgroundColor(color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height stays at the thickness unless the parent's spec caps or fixes it.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(mThickness, heightMeasureSpec));
    }
}
