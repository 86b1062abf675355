/*
 * Shows the border bar: a colour grid, a row of three width buttons and a cancel/apply footer,
 * stacked in a white column. Each colour or width tap updates mColor or mWidth and sends the
 * listener a fresh settings object from getSettings(), so the page can preview the border. Apply
 * sends the same settings and cancel sends none. The listener is called without a null check, so
 * setListenerBorder must run before the bar takes taps.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.colorpicker.ViewColorGrid;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke;

import java.util.Arrays;
import java.util.List;

/**
 * The bar of "Adjust border": a few colours and widths of a colour-stroke border around the area, and cancel and apply.
 */
public class ViewMenuBorder extends ViewMenuBar {

    private static final List<Integer> COLORS = Arrays.asList(Color.BLACK, Color.WHITE, Color.RED, Color.BLUE);
    /**
     * WIDTH_TITLES and WIDTHS are parallel by index: the loop runs over WIDTHS.length and reads
     * WIDTH_TITLES[i], so both arrays must keep the same length.
     */
    private static final int[] WIDTH_TITLES = {R.string.border_width_thin, R.string.border_width_medium, R.string.border_width_thick};
    /**
     * The widths of the titles, in mm
     */
    private static final double[] WIDTHS = {1, 2, 4};

    public interface BorderBarListener {
        /**
         * A colour or a width was chosen.
         */
        void onChangeBorder(BorderColorStroke.BorderSettingsColorStroke settings);

        void onCancel();

        void onApply(BorderColorStroke.BorderSettingsColorStroke settings);
    }

    private final LinearLayout mWidths;
    private BorderBarListener mListener;
    /**
     * With the first colour (black) and width index 0, the first settings sent are a 1 mm black
     * border.
     */
    private int mColor = COLORS.get(0);
    private int mWidth;

    public ViewMenuBorder(Context context) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        // touches on the bar stay off the page below it
        content.setClickable(true);
        ViewColorGrid colors = new ViewColorGrid(context, COLORS, mColor);
        colors.setListenerOnColorChanged((oldColor, newColor, index) -> {
            mColor = newColor;
            mListener.onChangeBorder(getSettings());
        });
        content.addView(colors);
        mWidths = new LinearLayout(context);
        for (int i = 0; i < WIDTHS.length; i++) {
            // A copy of i is needed because the lambda can only capture an effectively final
            // value; each button keeps its own index.
            final int width = i;
            addButton(mWidths, R.drawable.icon_border, WIDTH_TITLES[i]).setOnClickListener(v -> {
                mWidth = width;
                showWidth();
                mListener.onChangeBorder(getSettings());
            });
        }
        // Child i of mWidths is the button for width i, since the loop adds them in order; calling
        // this after they exist leaves the first at full opacity and the rest at half.
        showWidth();
        content.addView(mWidths);
        LinearLayout footer = new LinearLayout(context);
        addButton(footer, R.drawable.icon_content_delete, R.string.cancel).setOnClickListener(v -> mListener.onCancel());
        addButton(footer, R.drawable.icon_accept, R.string.button_apply).setOnClickListener(v -> mListener.onApply(getSettings()));
        content.addView(footer);
        addView(content);
    }

    private View addButton(LinearLayout row, int iconResId, int titleResId) {
        View button = createButton(iconResId, titleResId);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = lp.rightMargin = UIProperties.dipToPix(3.0f);
        row.addView(button, lp);
        return button;
    }

    public void setListenerBorder(BorderBarListener listener) {
        mListener = listener;
    }

    /**
     * The chosen width stands out from the others.
     */
    private void showWidth() {
        for (int i = 0; i < mWidths.getChildCount(); i++) {
            mWidths.getChildAt(i).setAlpha(i == mWidth ? 1f : .5f);
        }
    }

    /**
     * @return the chosen colour and width, centred on the area's edge
     */
    BorderColorStroke.BorderSettingsColorStroke getSettings() {
        // Colour channels go from 0..255 to 0..1, so red (255, 0, 0) gives 1, 0, 0; width index 1
        // gives 2 mm.
        return new BorderColorStroke.BorderSettingsColorStroke(BorderColorStroke.Position.CENTERED, Color.red(mColor) / 255d,
                Color.green(mColor) / 255d, Color.blue(mColor) / 255d, WIDTHS[mWidth]);
    }
}
