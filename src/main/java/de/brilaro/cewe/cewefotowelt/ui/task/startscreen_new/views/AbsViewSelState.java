package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;

/**
 * A start screen view that shows one selection state. Going on shows the full view of the state's
 * next choice, back the one of its previous choice.
 */
public abstract class AbsViewSelState<S extends ISelectionState> extends AbsViewStart {
    private S mState;

    public AbsViewSelState(ViewContext ctx, S state) {
        super(ctx);
        mState = state;
    }

    public S getState() {
        return mState;
    }

    public void setState(S state) {
        mState = state;
        onApplyState();
    }

    /**
     * Called after the state changed.
     */
    protected void onApplyState() {
    }

    /**
     * Builds the view's content again.
     */
    public abstract void setup();

    /**
     * Shows the next choice of this view's state; after the last one the state leads to its
     * product ({@link ISelectionState#goToProduct}).
     */
    public void switchToNextChoice() {
        ISelectionState next = mState.nextChoice();
        if (next != null) {
            getViewContext().switchView(next.createFullView(getViewContext()));
        } else {
            mState.goToProduct(getViewContext());
        }
    }

    @Override
    public boolean onClickBackButton() {
        ISelectionState previous = mState.prevChoice();
        if (previous == null) {
            return false;
        }
        getViewContext().switchView(previous.createFullView(getViewContext()));
        return true;
    }
}
