package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;
import android.view.View;

import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.views.colorpicker.RecentColorController;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui.UIProperty;
import de.brilaro.property.PropertyRead;
import de.brilaro.property.PropertySet;
import de.brilaro.property.PropertyWithRange;
import de.brilaro.property.range.RangeNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the settings view of the effect being edited: a dedicated view for effects that have
 * one, else controls generated from the effect's properties.
 */
public class GenericFrameLayout extends LayoutFrame {

    public interface IEffectBarGenericFrameLayout {
        void onChangeProperties(FilterSettings properties);

        void onInvalidate();

        /**
         * A colour selection replaces the footer; null gives the footer back.
         */
        void onChangeFooterToSelectColor(View v);
    }

    /**
     * Controls for every property with a number range and every on/off property; the filter id
     * and other values without such a range get none.
     */
    private static class GeneratedEffectView extends AbsViewEffect {
        GeneratedEffectView(Context context) {
            super(context);
        }

        @Override
        protected List<UIProperty> getUIProperties(PropertySet set) {
            List<UIProperty> list = new ArrayList<>();
            for (PropertyRead p : set) {
                if (p instanceof PropertyWithRange && ((PropertyWithRange<?>) p).getRange() instanceof RangeNumber) {
                    list.add(UIProperty.createSlider(p.getName(), p));
                } else if (p.get() instanceof Boolean) {
                    list.add(UIProperty.createSwitch(p.getName(), p, null));
                }
            }
            return list;
        }
    }

    private IEffectBarGenericFrameLayout mListener;

    public GenericFrameLayout(Context context, RecentColorController recentColorController) {
        super(context);
    }

    public void setListener(IEffectBarGenericFrameLayout listener) {
        mListener = listener;
    }

    /**
     * Shows the settings view of the effect.
     */
    public void createContent(FilterSettings settings) {
        String id = settings.filterId().get();
        AbsViewEffect view;
        if (id != null && id.startsWith("perfectlyclear")) {
            view = new ViewEffectPerfectClear(getContext());
        } else if ("whitebalance".equals(id)) {
            view = new ViewEffectWhiteBalance(getContext());
        } else {
            view = new GeneratedEffectView(getContext());
        }
        view.setProperties(settings, () -> {
            if (mListener != null) {
                mListener.onChangeProperties(settings);
            }
        });
        switchView(view);
        if (mListener != null) {
            mListener.onChangeFooterToSelectColor(null);
            mListener.onInvalidate();
        }
    }
}
