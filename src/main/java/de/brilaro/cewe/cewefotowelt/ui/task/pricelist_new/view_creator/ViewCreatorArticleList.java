/*
 * Builds the article step of a price list section and the title of its price table.
 * createFormatOrTypeView gathers the distinct supported article numbers of the section's
 * categories in first-seen order. With none, it stores all categories in the shared PriceListState
 * and returns null. Otherwise it returns a footer-wrapped list whose rows show each article's
 * title and price string. A row click writes the article number and a matching category into the
 * state and then calls onNext; getTitleForState later reads that article number back.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IViewCreator;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListState;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewCreatorPricelist;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewPriceListEntry;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The format step of a section: one row per supported article of the section (its title and
 * lowest price). Choosing a row shows the price table of that article. A section without
 * supported articles has no format step and shows the table of all its categories.
 */
public class ViewCreatorArticleList implements IViewCreator {

    /**
     * Taken from the controller once at construction and used for the list view, the row titles
     * and the supported-article lookup.
     */
    private final Context mContext;
    private final AbsUIS_PriceList.IStringProviderPriceList mStringProvider;
    private final ArticleProvider mArticleProvider;
    private final ViewCreatorPricelist mGenericCreator;

    public ViewCreatorArticleList(UIController controller, AbsUIS_PriceList.IStringProviderPriceList stringProvider,
                                  ArticleProvider articleProvider, ViewCreatorPricelist genericCreator) {
        mContext = controller.getContext();
        mStringProvider = stringProvider;
        mArticleProvider = articleProvider;
        mGenericCreator = genericCreator;
    }

    @Override
    public View createFormatOrTypeView(final PriceListState state, final View.OnClickListener onNext) {
        final ArticleCategory[] categories = state.getPriceListCategory().getArticleCategories();
        // the supported articles of each category (getSupportedArticles of several categories
        // gives the articles that are in all of them)
        final List<Integer> articles = new ArrayList<>();
        // contains keeps each article once, at its first position; for example, categories A with
        // [3, 5] and B with [5, 7] give [3, 5, 7].
        for (ArticleCategory category : categories) {
            for (Integer articleId : ProjectSpecifics.getSupportedArticles(mContext, category)) {
                if (!articles.contains(articleId)) {
                    articles.add(articleId);
                }
            }
        }
        // With no articles there is nothing to choose, so the section's categories go into the
        // state and no view is made. This return also means categoryOf never sees an empty
        // category array.
        if (articles.isEmpty()) {
            state.setArticleCategoryToShowInPriceList(categories);
            return null;
        }
        ListView listView = new ListView(mContext);
        // The position indexes the same list that the adapter reads, so row n always stands for
        // articles.get(n). onNext receives a null view.
        listView.setOnItemClickListener((parent, v, position, id) -> {
            int articleId = articles.get(position);
            state.setArticleNrToShowInPriceList(articleId);
            state.setArticleCategoryToShowInPriceList(categoryOf(articleId, categories));
            if (onNext != null) {
                onNext.onClick(null);
            }
        });
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return articles.size();
            }

            @Override
            public String getItem(int position) {
                return ProjectSpecifics.getArticleTitle(mContext, articles.get(position));
            }

            @Override
            public long getItemId(int position) {
                // The article number itself serves as the row id.
                return articles.get(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is not reused, so each call builds a new row.
                ViewPriceListEntry row = mGenericCreator.createGenericListEntry();
                row.setTitle(getItem(position));
                row.setPrice(mStringProvider.getPriceString(articles.get(position), true));
                return row;
            }
        });
        return mGenericCreator.createFooterViewForList(listView);
    }

    /**
     * The first category of the section that holds the article (the section's first if none does).
     */
    private ArticleCategory categoryOf(int articleId, ArticleCategory[] categories) {
        // Looks the article up through the ArticleProvider, not the supported-article source that
        // built the list, so an article found in no category falls back to the first one. With [A,
        // B] and article 7 only in B, B is returned.
        for (ArticleCategory category : categories) {
            if (mArticleProvider.getArticles(category).contains(articleId)) {
                return category;
            }
        }
        return categories[0];
    }

    @Override
    public View createPaperView(PriceListState state, View.OnClickListener onNext) {
        return null;
    }

    @Override
    public View createCoverOrSizeView(PriceListState state, View.OnClickListener onNext) {
        return null;
    }

    @Override
    public View createPriceListView(PriceListState state, View.OnClickListener onNext) {
        return null;
    }

    /**
     * @return the chosen article's title for the price table, else null
     */
    @Override
    public String getTitleForState(PriceListState state) {
        // Both conditions must hold: a chosen article alone gives no title on the other steps.
        if (state.getCurrentState() == PriceListState.CurrentState.PRICELIST && state.getArticleNrToShowInPriceList() != -1) {
            return ProjectSpecifics.getArticleTitle(mContext, state.getArticleNrToShowInPriceList());
        }
        return null;
    }
}
