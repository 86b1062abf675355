package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilActionbar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;

/**
 * Wraps the {@link ViewSelStateChoicePage} and configures the Actionbar via {@link
 * UtilActionbar#configureWithState} with the current state.
 */
public class ViewSelStateFullChoicePage extends ViewSelStateChoicePage {

    public ViewSelStateFullChoicePage(ViewContext context, ISelectionState state) {
        super(context, state);
    }

    @Override
    protected void onApplyState() {
        super.onApplyState();
        // The actionbar is reconfigured after the parent has applied the state, so it reflects the
        // new state.
        onConfigureActionbar();
    }

    public void onConfigureActionbar() {
        UtilActionbar.configureWithState(getViewContext(), getState(), this::onClickBackButton);
    }

    @Override
    public boolean onClickBackButton() {
        final boolean applied = super.onClickBackButton();

        // this is the last fallback: go back to main start screen
        if (!applied) {
            // Back is always consumed here. When the parent does not handle it, the view switches
            // to the main start screen and reports true.
            getViewContext().switchView(new ViewFull_MainStart(getViewContext()));
            return true;
        }

        return applied;
    }
}
