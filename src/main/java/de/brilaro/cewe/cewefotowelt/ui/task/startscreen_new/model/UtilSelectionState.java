package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.task.startscreen.UtilStartscreenNew;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;

import java.util.Collections;
import java.util.List;

/**
 * Keeps the product that the user was choosing on the start screen, so the next start opens it
 * again, and finds the states that stand beside a state.
 */
public final class UtilSelectionState {

    private UtilSelectionState() {
    }

    public static void saveSelectionState(Context context, ISelectionState state) {
        UtilStartscreenNew.saveStartScreenSelectionState(context, state.getProduct().name());
    }

    /**
     * @return the first state of the product that was saved last, or null if none was saved
     */
    public static ISelectionState loadSelectionState(Context context) {
        String saved = UtilStartscreenNew.loadStartScreenSelectionState(context);
        if (saved == null) {
            return null;
        }
        Product product = Product.fromName(saved);
        return product == null ? null : product.createFirstState();
    }

    /**
     * Shows the full view of the choice that follows this state, if there is one.
     */
    public static void switchToChoice(ViewContext ctx, ISelectionState state) {
        ISelectionState next = state.nextChoice();
        if (next != null) {
            ctx.switchView(next.createFullView(ctx));
        }
    }

    /**
     * @return the states that the user could have chosen instead of this one (this one included)
     */
    public static List<ISelectionState> getSiblings(ViewContext ctx, ISelectionState state) {
        ISelectionState previous = state.prevChoice();
        if (previous == null) {
            return Collections.singletonList(state);
        }
        return previous.getChoices(ctx);
    }
}
