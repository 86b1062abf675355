package de.brilaro.cewe.applib.core.ui.views.colorpicker;

import android.graphics.Color;
import android.widget.LinearLayout;

import de.brilaro.android.views.colorpicker.RecentColorController;
import de.brilaro.android.views.colorpicker.ViewColorGrid;
import de.brilaro.android.views.colorpicker.ViewColorPicker;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.CWColor;

import java.util.List;

/**
 * Lets the user choose a color: from a table of given colors (if any) or freely with the color
 * picker, which also offers the recently used colors.
 */
public class ViewColorTable extends LinearLayout {
    private final ViewColorPicker mPicker;

    public ViewColorTable(UIController<?> controller, int initialColor, RecentColorController recentColors) {
        this(controller, initialColor, null, recentColors);
    }

    /**
     * @param colors the colors of the table, or null for the color picker alone
     */
    public ViewColorTable(UIController<?> controller, int initialColor, List<Integer> colors,
                          RecentColorController recentColors) {
        super(controller.getContext());
        setOrientation(VERTICAL);
        mPicker = new ViewColorPicker(getContext(), recentColors, initialColor, Color.BLACK);
        if (colors != null && !colors.isEmpty()) {
            ViewColorGrid grid = new ViewColorGrid(getContext(), colors, initialColor);
            grid.setListenerOnColorChanged((oldColor, newColor, index) -> mPicker.setColor(newColor, index));
            addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
        addView(mPicker, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * @return the chosen color
     */
    public CWColor getColor() {
        return new CWColor(mPicker.getCurrentColor());
    }
}
