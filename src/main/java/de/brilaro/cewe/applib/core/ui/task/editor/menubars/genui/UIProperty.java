/*
 * Builds the controls for one property: a label, then a checkbox if an on/off property was given,
 * then a 200-step slider if the value property has a numeric range. The slider's ends come from
 * bound(), which bisects the range because a Range can only say whether it holds a value; progress
 * maps linearly onto those ends. Each user change is written back through set(), then the optional
 * OnChangeTeller and the caller's Runnable run, in that order. setInitiallyEnabled must be called
 * before addViews, the only place it is read.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import de.brilaro.property.OutOfRangeException;
import de.brilaro.property.PropertyRead;
import de.brilaro.property.PropertyWithRange;
import de.brilaro.property.PropertyWrite;
import de.brilaro.property.Range;
import de.brilaro.property.range.RangeNumber;

/**
 * A generated control for an effect property: a labelled slider (for a ranged number), a
 * switch (for a boolean) or both. The views are added side by side into a parent, so a switch
 * can reach the slider next to it.
 */
public class UIProperty {

    /**
     * Told when the user changed the property through its control.
     */
    public interface OnChangeTeller {
        void propertyChanged(View view, UIProperty property);
    }

    private static final int SLIDER_STEPS = 200;

    private final String mLabel;
    private final PropertyRead<?> mValue;
    private final PropertyRead<?> mEnabled;
    private final OnChangeTeller mOnChange;
    private boolean mInitiallyEnabled = true;

    private UIProperty(String label, PropertyRead<?> value, PropertyRead<?> enabled, OnChangeTeller onChange) {
        mLabel = label;
        mValue = value;
        mEnabled = enabled;
        mOnChange = onChange;
    }

    public static UIProperty createSlider(String label, PropertyRead<?> value) {
        return new UIProperty(label, value, null, null);
    }

    public static UIProperty createSwitch(String label, PropertyRead<?> value, OnChangeTeller onChange) {
        return new UIProperty(label, null, value, onChange);
    }

    public static UIProperty createSliderAndSwitch(String label, PropertyRead<?> value, PropertyRead<?> enabled) {
        return new UIProperty(label, value, enabled, null);
    }

    public void setInitiallyEnabled(boolean enabled) {
        mInitiallyEnabled = enabled;
    }

    /**
     * Adds the label and the controls to the parent.
     *
     * @param onChanged called after every change the user makes
     */
    public void addViews(ViewGroup parent, Runnable onChanged) {
        Context c = parent.getContext();
        TextView label = new TextView(c);
        label.setText(mLabel);
        parent.addView(label);
        if (mEnabled != null) {
            CheckBox box = new CheckBox(c);
            box.setChecked(Boolean.TRUE.equals(mEnabled.get()));
            box.setOnCheckedChangeListener((b, checked) -> {
                set(mEnabled, checked);
                // The checkbox finds its slider as the next child of the parent, which holds
                // because this UIProperty adds its slider right after it; for a switch alone the
                // next child is another view and nothing is toggled.
                View next = parent.getChildAt(parent.indexOfChild(b) + 1);
                if (next instanceof SeekBar) {
                    next.setEnabled(checked);
                }
                if (mOnChange != null) {
                    mOnChange.propertyChanged(b, this);
                }
                onChanged.run();
            });
            parent.addView(box);
        }
        if (mValue instanceof PropertyWithRange && ((PropertyWithRange<?>) mValue).getRange() instanceof RangeNumber) {
            Range range = ((PropertyWithRange<?>) mValue).getRange();
            Object current = mValue.get();
            boolean ints = current instanceof Integer;
            // The current value is where the bisection starts, so it has to lie in the range;
            // otherwise bound() gives 0 for both ends.
            float start = current instanceof Number ? ((Number) current).floatValue() : 0f;
            final float min = bound(range, ints, -1, start);
            final float max = bound(range, ints, 1, start);
            SeekBar bar = new SeekBar(c);
            bar.setMax(SLIDER_STEPS);
            Object v = mValue.get();
            float value = v instanceof Number ? ((Number) v).floatValue() : min;
            // Maps the value onto 0..200: with min 0, max 100 and value 25 the progress is
            // round(25 / 100 * 200) = 50; when max equals min the progress is 0.
            bar.setProgress(max > min ? Math.round((value - min) / (max - min) * SLIDER_STEPS) : 0);
            bar.setEnabled(mInitiallyEnabled && (mEnabled == null || Boolean.TRUE.equals(mEnabled.get())));
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Changes not made by the user are ignored, so only the user's moves write
                    // back.
                    if (!fromUser) {
                        return;
                    }
                    // Reverses the mapping above: progress 50 between 0 and 100 gives 50. Integer
                    // properties get the rounded value, so the stored type stays Integer.
                    float newValue = min + (max - min) * progress / SLIDER_STEPS;
                    Object old = mValue.get();
                    set(mValue, old instanceof Integer ? Integer.valueOf(Math.round(newValue)) : Float.valueOf(newValue));
                    if (mOnChange != null) {
                        mOnChange.propertyChanged(seekBar, UIProperty.this);
                    }
                    onChanged.run();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            parent.addView(bar);
        }
    }

    private static final float SEARCH_LIMIT = 1e6f;

    /**
     * The lower (direction -1) or upper (+1) end of the range, found by bisection since a range
     * only answers whether a value lies in it.
     */
    private static float bound(Range range, boolean ints, int direction, float inside) {
        // With the start value outside the range there is no inside point to bisect from, and the
        // end is reported as 0.
        if (!range.inRange(ints ? (Object) Math.round(inside) : (Object) inside)) {
            return 0;
        }
        float outside = direction * SEARCH_LIMIT;
        // A range that still holds ±1e6 counts as open on that side and is capped at that limit.
        if (range.inRange(ints ? (Object) Math.round(outside) : (Object) outside)) {
            return outside;
        }
        // Each pass halves the gap between a point inside and one outside; 60 passes shrink a 1e6
        // span far below float resolution, so an integer range 0..100 searched down from 50 ends
        // at 0.
        for (int i = 0; i < 60; i++) {
            float mid = (inside + outside) / 2f;
            Object probe = ints ? (Object) Math.round(mid) : (Object) mid;
            if (range.inRange(probe)) {
                inside = mid;
            } else {
                outside = mid;
            }
        }
        return ints ? Math.round(inside) : inside;
    }

    @SuppressWarnings("unchecked")
    private static void set(PropertyRead<?> p, Object value) {
        if (p instanceof PropertyWrite) {
            try {
                ((PropertyWrite<Object>) p).set(value);
            } catch (OutOfRangeException e) {
                // A rejected value is rethrown as an unchecked IllegalArgumentException; a
                // property that is not writable is left unchanged.
                throw new IllegalArgumentException(e);
            }
        }
    }
}
