/*
 * A padded bottom bar holding one centered button; its text, click listener and bar color are set
 * through the public methods. It starts GONE, so it takes no layout space until show makes it
 * visible.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * A bar at the bottom with one big button; hidden until {@link #show()}.
 */
public class ViewSingleBigButtonBottomBar extends FrameLayout {
    private final Button mButton;

    /**
     * The button is as wide as the bar.
     */
    public ViewSingleBigButtonBottomBar(UIController controller) {
        this(controller, LayoutParams.MATCH_PARENT);
    }

    /**
     * @param buttonWidth in pixels
     */
    public ViewSingleBigButtonBottomBar(UIController controller, int buttonWidth) {
        super(controller.getContext());
        mButton = new Button(controller.getContext());
        int p = UIProperties.dipToPix(8);
        setPadding(p, p, p, p);
        // The button is centered in the bar at the given width; MATCH_PARENT spans the bar minus
        // the 8 dp padding on each side.
        addView(mButton, new LayoutParams(buttonWidth, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setVisibility(GONE);
    }

    public void setText(String text) {
        mButton.setText(text);
    }

    public void setBarBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setOnClickActionButton(OnClickListener listener) {
        mButton.setOnClickListener(listener);
    }

    public void show() {
        setVisibility(VISIBLE);
    }
}
