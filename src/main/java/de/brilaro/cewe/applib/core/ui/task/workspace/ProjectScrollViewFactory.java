package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Adapter;

import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVert;

/**
 * Makes the scrolling project lists of the workspace (one per tab or one for all).
 */
public interface ProjectScrollViewFactory {

    AbsProjectScrollView create();

    /**
     * A vertical project list; its adapter is an {@link AdapterProjects}.
     */
    abstract class AbsProjectScrollView extends MVW_ScrollListVert<Adapter> {

        protected AbsProjectScrollView(Context context) {
            super(context);
        }

        /**
         * Unselects every row.
         */
        public void clearSelection() {
            ViewGroup rows = getModview();
            for (int i = 0; i < rows.getChildCount(); i++) {
                rows.getChildAt(i).setSelected(false);
            }
        }
    }
}
