package de.brilaro.cewe.applib.core.ui.task.editor.menubars;

import android.content.Context;

import de.brilaro.android.core.concurrent.RunnableOnce;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.views.ViewIconTextFixedWidth;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;

/**
 * Base of the menu bars that appear for the selected area: shown and hidden as a whole, with
 * hooks for the subclass.
 */
public class ViewMenuBar extends LayoutFrame {

    protected UIS_Editor mEditor;

    public ViewMenuBar(Context context) {
        super(context);
        setVisibility(GONE);
    }

    /**
     * @return false if the bar cannot be shown now
     */
    protected boolean show(RunnableOnce done) {
        setVisibility(VISIBLE);
        onShow();
        if (done != null) {
            done.run();
        }
        return true;
    }

    protected void hide(boolean animated) {
        if (getVisibility() == GONE) {
            return;
        }
        setVisibility(GONE);
        onHide();
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    protected void onShow() {
    }

    protected void onHide() {
    }

    protected ViewIconTextFixedWidth createButton(int iconResId, int titleResId) {
        return UtilMenuBar.createButton(getContext(), iconResId, titleResId, 2);
    }
}
