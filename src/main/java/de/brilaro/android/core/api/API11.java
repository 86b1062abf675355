package de.brilaro.android.core.api;

import android.graphics.Paint;
import android.view.View;

/**
 * View calls that exist from API 11 on.
 */
public final class API11 {
    private API11() {
    }

    public static void View_setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public static void View_setLayerType(View view, int layerType, Paint paint) {
        view.setLayerType(layerType, paint);
    }
}
