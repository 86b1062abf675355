package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import android.view.View;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;

/**
 * A slide-in bar of the editor whose items (photos, layouts, backgrounds, texts, effects) are
 * dragged onto the project. The adapter and the pressed handler are exposed so the drag export
 * handlers can find the pressed item and its view.
 */
public interface IBarDnD {

    Adapter getAdapter();

    void setAdapter(BaseAdapter adapter);

    MCSHPressed getPressedHandler();

    boolean isInitialized();

    boolean isInitializing();

    void setToInitializing();

    void setToInitialized();

    /**
     * The tool of the tool bar this bar belongs to.
     */
    Class<? extends ViewBarTools.ToolType> getBarType();

    int getTitleResId();

    void setOnTouchListener(View.OnTouchListener listener);

    View getView();

    void notifyOrientationChanged();
}
