/*
 * Builds the list of page counts the book's article allows once, in the constructor. The list runs
 * from the fewest to the most pages in page steps, and each count carries the price UtilPhotobook
 * computes for it. The slider bar uses positions as indexes into this list, so position 0 is the
 * fewest pages. For each position it gets a text view with that page count.
 */
package de.brilaro.cewe.applib_book.views.sliderbar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib_book.utils.UtilPhotobook;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.core.i18n.Money;

import java.util.ArrayList;
import java.util.List;

/**
 * The page counts that the book's article allows (from its fewest to its most pages, in page
 * steps), each with the book's price; the slider shows the page count above its thumb.
 */
public class AdapterConfigurePages implements ISliderBar.ISliderBarAdapter {

    /**
     * One page count of the book and what the book costs with it.
     */
    public static class Item {
        private final int   mTotalPages;
        private final Money mPrice;

        Item(int totalPages, Money price) {
            mTotalPages = totalPages;
            mPrice = price;
        }

        public int getTotalPages() {
            return mTotalPages;
        }

        public Money getPrice() {
            return mPrice;
        }
    }

    private final Context    mContext;
    private final List<Item> mItems = new ArrayList<>();

    public AdapterConfigurePages(UIController controller, InfoAssistent settings) {
        mContext = controller.getContext();
        ArticleProvider provider = controller.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();
        int articleId = settings.getIdArticle();
        try {
            Article article = provider.getArticleById(articleId);
            // A page step of 0 or less would never end the loop, so it is raised to 1. For
            // example, min 24, max 32 and step 4 give positions 24, 28 and 32.
            int step = Math.max(1, article.getPageStep());
            // The maximum is included only if it lies a whole number of steps from the minimum:
            // min 24, max 30, step 4 gives 24 and 28. A maximum below the minimum gives an empty
            // list.
            for (int pages = article.getMinPages(); pages <= article.getMaxPages(); pages += step) {
                mItems.add(new Item(pages, UtilPhotobook.computeArticlePrice(provider, articleId, pages)));
            }
        } catch (Exception e) {
            // Any failure, such as a missing article or a price that can't be computed, aborts
            // construction. No adapter with a partial list is ever returned.
            throw new IllegalStateException("no page counts for article " + articleId, e);
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    public Item getItem(int position) {
        return mItems.get(position);
    }

    public int getTotalPages(int position) {
        return mItems.get(position).getTotalPages();
    }

    @Override
    public View getPositionView(int position, View convertView) {
        // A given view is reused only if it is a TextView; any other kind is replaced by a new
        // one.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        view.setGravity(Gravity.CENTER);
        view.setText(String.valueOf(getTotalPages(position)));
        return view;
    }
}
