/*
 * Lists the effects as tappable text rows inside a scroll view; setListEffects rebuilds the rows,
 * and each tap reports that row's settings to the listener.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.android.core.ui.UIProperties;

import java.util.List;

/**
 * The stack of effects applied to a photo, top effect first; tapping one opens its settings.
 */
public class StackEffects extends ScrollView {

    public interface StackListener {
        /**
         * @param isFunction true if the entry is an effect (not a header)
         */
        void onSelected(FilterSettings properties, boolean isFunction);
    }

    private final LinearLayout mList;
    private StackListener mListener;

    public StackEffects(Context context) {
        super(context);
        mList = new LinearLayout(context);
        mList.setOrientation(LinearLayout.VERTICAL);
        addView(mList);
    }

    public void setListener(StackListener listener) {
        mListener = listener;
    }

    public void setListEffects(List<FilterSettings> effects, FilterSettings current) {
        // Rebuilding from scratch keeps the rows in step with the list; an empty list leaves an
        // empty column.
        mList.removeAllViews();
        int pad = UIProperties.GetPadding();
        // Walks from the last index down, so the last effect in the list is the top row: three
        // effects show indices 2, 1, 0.
        for (int i = effects.size() - 1; i >= 0; i--) {
            final FilterSettings fs = effects.get(i);
            TextView item = new TextView(getContext());
            String id = fs.filterId().get();
            item.setText(EffectsFactory.getStrEffect(getResources(), id));
            item.setPadding(pad, pad, pad, pad);
            // The current effect is matched by reference, not by equals, and gets white text.
            item.setTextColor(fs == current ? Color.WHITE : Color.LTGRAY);
            item.setOnClickListener(v -> {
                if (mListener != null) {
                    // Rows here are always effects, so isFunction is true; with no listener a tap
                    // does nothing.
                    mListener.onSelected(fs, true);
                }
            });
            mList.addView(item);
        }
    }
}
