/*
 * Turns a FilterSettings into a column of generated controls. setProperties stores the change
 * callback and calls setModel, which wraps the settings in a PropertySet, drops the old views and
 * calls buildView. By default buildView adds a scroll view whose column gets the views of each
 * UIProperty the subclass returns for that set. Every control reports a user change through
 * dispatchSettingsChangedListener, which runs the stored callback.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui.UIProperty;
import de.brilaro.property.PropertySet;

import java.util.List;

/**
 * The settings view of one effect: its controls are generated from the effect's properties.
 */
public abstract class AbsViewEffect extends LinearLayout implements AbleToMatchParent {

    private FilterSettings mSettings;
    private PropertySet mPropertySet;
    /**
     * Starts as a no-op, so a dispatch before setProperties does nothing.
     */
    private Runnable mOnChanged = () -> {
    };

    public AbsViewEffect(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /**
     * Shows the controls for the settings; onChanged runs after each change.
     */
    public void setProperties(FilterSettings settings, Runnable onChanged) {
        mOnChanged = onChanged;
        setModel(settings);
    }

    /**
     * Rebuilds the controls for the settings.
     */
    protected void setModel(FilterSettings settings) {
        mSettings = settings;
        mPropertySet = PropertySet.create(settings);
        // Removing the old views first keeps a second call from stacking two sets of controls.
        removeAllViews();
        buildView(this);
    }

    protected FilterSettings getSettings() {
        return mSettings;
    }

    /**
     * Tells the listener that the user changed the settings.
     */
    protected void dispatchSettingsChangedListener() {
        mOnChanged.run();
    }

    protected PropertySet getPropertySet() {
        return mPropertySet;
    }

    protected abstract List<UIProperty> getUIProperties(PropertySet set);

    /**
     * Subclasses may override this to add their own views around the generated column or in place
     * of it.
     */
    protected void buildView(LinearLayout mainView) {
        addViewsFromUIProperties(addViewScrollView(mainView));
    }

    /**
     * Adds a scrolling column to the view and returns the column.
     */
    protected LinearLayout addViewScrollView(LinearLayout mainView) {
        ScrollView scroll = new ScrollView(getContext());
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(VERTICAL);
        scroll.addView(column);
        mainView.addView(scroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return column;
    }

    protected void addViewsFromUIProperties(LinearLayout view) {
        for (UIProperty p : getUIProperties(mPropertySet)) {
            // The method reference reads mOnChanged at call time, so the callback from the latest
            // setProperties is the one that runs.
            p.addViews(view, this::dispatchSettingsChangedListener);
        }
    }

    @Override
    public void setMatchParent() {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setWrapContent() {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
