/*
 * A vertical layout for an assistant step: a full-width title text from a resource, then the view
 * that the subclass's createContent returns, also full width. createContent runs inside this
 * constructor, before the subclass's own fields are initialized, so it can rely only on the
 * controller it receives.
 */
package de.brilaro.cewe.applib.core.ui.task.assistent;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * An assistant step: its title above the content that the subclass creates.
 */
public abstract class AS_Title extends LinearLayout {

    public AS_Title(UIController controller, int titleResourceId) {
        super(controller.getContext());
        setOrientation(VERTICAL);
        TextView title = new TextView(getContext());
        title.setText(titleResourceId);
        addView(title, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(createContent(controller), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Called once, from the constructor; the returned view must not already have a parent, or
     * addView throws.
     */
    protected abstract View createContent(UIController controller);
}
