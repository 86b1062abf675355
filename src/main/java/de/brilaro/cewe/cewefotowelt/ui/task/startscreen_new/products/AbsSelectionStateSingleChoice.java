package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigation state of a product whose start screen page offers one choice (e.g. the formats): the
 * state without a choice is the page, its choices carry one choice each. The choice is the last
 * one.
 *
 * @param <C> the type of the choice
 */
public abstract class AbsSelectionStateSingleChoice<C> implements ISelectionState {

    private final PageType mPageType;
    private final C        mChoice;

    protected AbsSelectionStateSingleChoice(PageType pageType, C choice) {
        mPageType = pageType;
        mChoice = choice;
    }

    /**
     * @return the choice of this state, or null on the product's page
     */
    protected C getChoice() {
        return mChoice;
    }

    /**
     * @return what the page offers, in the order shown
     */
    protected abstract List<C> getValidChoices(ViewContext ctx);

    /**
     * @return the state of this product with the choice made
     */
    protected abstract ISelectionState withChoice(C choice);

    @Override
    public Product getProduct() {
        return Product.fromPageType(mPageType);
    }

    @Override
    public ISelectionState nextChoice() {
        return null;
    }

    @Override
    public ISelectionState prevChoice() {
        return mChoice != null ? withChoice(null) : null;
    }

    @Override
    public List<ISelectionState> getChoices(ViewContext ctx) {
        List<ISelectionState> res = new ArrayList<>();
        for (C choice : getValidChoices(ctx)) {
            res.add(withChoice(choice));
        }
        return res;
    }

    @Override
    public String getActionBarTitle(ViewContext ctx) {
        return getPageTitle(ctx);
    }

    @Override
    public String getPageTitle(ViewContext ctx) {
        Product product = getProduct();
        return product != null ? product.getTitle(ctx) : ctx.getContext().getString(ViewFull_MainStart.getTitleRes(mPageType));
    }

    @Override
    public AbsViewSelState createChoiceView(ViewContext ctx) {
        return new ViewSelStateChoicePage(ctx, this);
    }

    @Override
    public AbsViewStart createFullView(ViewContext ctx) {
        return new ViewFull_Products(ctx, this);
    }

    @Override
    public View createFooter(ViewContext ctx) {
        return null;
    }

    @Override
    public View createTeaser(ViewContext ctx, IParentScrollController parent) {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(mChoice, ((AbsSelectionStateSingleChoice<?>) o).mChoice);
    }

    @Override
    public int hashCode() {
        return mChoice == null ? 0 : mChoice.hashCode();
    }
}
