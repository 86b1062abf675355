package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import android.view.View;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;

import java.util.List;

/**
 * Where the user is in choosing a product on the start screen: the product and the choices made
 * so far. States are values; the choice methods return new states.
 */
public interface ISelectionState {

    Product getProduct();

    /**
     * @return the state one choice further, or null if this is the last choice
     */
    ISelectionState nextChoice();

    /**
     * Leaves the start screen for what the choices made so far lead to (an assistant, a design
     * chooser or an editor); called when a choice without a next choice is made. Does nothing by
     * default.
     */
    default void goToProduct(ViewContext ctx) {
    }

    /**
     * @return the state one choice back, or null if this is the first choice
     */
    ISelectionState prevChoice();

    /**
     * @return the states that the user can choose from at this point
     */
    List<ISelectionState> getChoices(ViewContext ctx);

    String getActionBarTitle(ViewContext ctx);

    String getPageTitle(ViewContext ctx);

    AbsViewStart createTileView(ViewContext ctx, ViewSelStateChoicePage.ListenerSwitchToNextState listenerSwitchToNextState);

    AbsViewSelState createChoiceView(ViewContext ctx);

    AbsViewStart createFullView(ViewContext ctx);

    /**
     * @return a view shown below the choices, or null
     */
    View createFooter(ViewContext ctx);

    /**
     * @return a view shown above the choices, or null
     */
    View createTeaser(ViewContext ctx, IParentScrollController parent);

    /**
     * @return the price note for the choices, or null
     */
    DisclaimerConfig getDisclaimerConfig(ViewContext ctx);
}
