/*
 * Disables a given view while a future runs, and enables it again when the future succeeds, fails,
 * is cancelled or has an error intercepted.
 */
package de.brilaro.cewe.applib.core.ui.views.future;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.UIController;

public class ComponentFutureManager extends CustomActionFutureManager {

    public ComponentFutureManager(UIController controller,
            View view) {
        super(controller, new ViewEnableDisableAction(view));
    }

    public ComponentFutureManager(UIController controller) {
        super(controller);
    }

    /**
     * A null view is allowed; both hooks then do nothing.
     */
    public static class ViewEnableDisableAction implements CustomAction {

        private final View mView;

        public ViewEnableDisableAction(View view) {
            mView = view;
        }

        @Override
        public void onBegin() {
            // Disabling on begin blocks repeated input while the work is in progress.
            if (mView != null) {
                mView.setEnabled(false);
            }
        }

        @Override
        public void onEnd() {
            if (mView != null) {
                mView.setEnabled(true);
            }
        }
    }
}
