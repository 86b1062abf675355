package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import android.content.Context;
import android.view.View;

import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.service.ServiceStartScreenCategories;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;

import java.util.List;

/**
 * What the views of the start screen share: the product data, the categories that the start
 * screen offers, and the start screen that shows them.
 */
public class ViewContext {

    /**
     * The screen that hosts the start screen views.
     */
    public interface Provider {
        ViewContext getViewContext();
    }

    private final CWResourcesFactory           mFactory;
    private final ServiceStartScreenCategories mCategories;
    private final UIS_MainStart                mScreen;

    public ViewContext(CWResourcesFactory factory, ServiceStartScreenCategories categories, UIS_MainStart screen) {
        mFactory = factory;
        mCategories = categories;
        mScreen = screen;
    }

    public Context getContext() {
        return mScreen.getContext();
    }

    public CWResourcesFactory getFactory() {
        return mFactory;
    }

    public CWResources getResources() {
        return mFactory;
    }

    public ArticleProvider getArticleProvider() {
        return mFactory.getArticleProvider();
    }

    /**
     * @return the categories that the start screen offers, in their order
     */
    public List<PageType> getAvailableProducts() {
        return mCategories.getStartScreenCategories();
    }

    public UIS_MainStart getScreen() {
        return mScreen;
    }

    /**
     * Shows the view as the content of the start screen.
     */
    public void switchView(View view) {
        mScreen.switchView(view);
    }
}
