/*
 * Shows the size page of a wall decoration selection. setup clears the list, then on a background
 * thread it picks the articles that match the selection's material, paper and aspect, and looks up
 * each one's readable print size and price. Each entry is posted to the main thread as soon as it
 * is ready. Tapping an entry writes the article, and its print-height category if it has one, into
 * the state's WallDecoSelection and opens the editor with it.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilActionbar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.WallDecoSelection;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelState;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;

import java.util.ArrayList;
import java.util.List;

/**
 * The last choice of a wall decoration (e.g. a panorama): its size. Lists the articles of the
 * chosen material and paper (and aspect, if one is set) with size and price; choosing one opens
 * the editor with that article.
 */
public class ViewFull_PhotoChooseSize extends AbsViewSelState<SelectionStatePhotos> {
    /**
     * One row per matching article; rows are added only through main.run.
     */
    private final LinearLayout mList;

    public ViewFull_PhotoChooseSize(ViewContext ctx, SelectionStatePhotos state) {
        super(ctx, state);
        Context context = ctx.getContext();
        setBackgroundColor(context.getResources().getColor(R.color.startscreen_background));
        ScrollView scroll = new ScrollView(context);
        mList = new LinearLayout(context);
        mList.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(mList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Runs last, once mList is inside the scroll view.
        setup();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set on each attach, so the action bar follows this state whenever the view is shown
        // again.
        UtilActionbar.configureWithState(getViewContext(), getState(), this::onClickBackButton);
    }

    /**
     * @return the articles that fit the selection, in the provider's order
     */
    public static List<Integer> getMatchingArticles(ArticleProvider provider, WallDecoSelection selection) throws EntityNotFoundException {
        List<Integer> res = new ArrayList<>();
        // With no paper, every article of the material is a candidate; otherwise only those of the
        // material and the paper.
        List<Integer> candidates = selection.getPaper() == null
                ? provider.getArticles(selection.getMaterial())
                : provider.getArticles(selection.getMaterial(), selection.getPaper());
        for (int articleId : candidates) {
            // With an aspect set, an article is kept only if its categories contain that aspect;
            // for example, candidates [a, b] where only b lists the aspect give [b].
            if (selection.getAspect() == null || provider.getArticleCategories(articleId).contains(selection.getAspect())) {
                res.add(articleId);
            }
        }
        return res;
    }

    @Override
    public void setup() {
        // The list is cleared on the main thread, as are the additions the background task posts.
        main.run(mList::removeAllViews);
        Forked.fork(() -> {
            ArticleProvider provider = getViewContext().getArticleProvider();
            List<Integer> articles;
            try {
                articles = getMatchingArticles(provider, getState().getWallDecoSelection());
            } catch (EntityNotFoundException e) {
                articles = new ArrayList<>();
            }
            for (int articleId : articles) {
                // Size and price are computed per article off the main thread, so entries appear
                // one by one.
                String size = UtilProductInfo.getReadablePrintSize(articleId, provider);
                String price = UtilProductInfo.getPrice(articleId, true, getContext(), provider, true);
                // Each entry is posted separately, with its own article id, size and price
                // captured.
                main.run(() -> mList.addView(createEntry(articleId, size, price)));
            }
        });
    }

    private TextView createEntry(int articleId, String size, String price) {
        Context context = getContext();
        TextView entry = new TextView(context);
        // A null or empty price shows the size alone; otherwise the two are joined by two spaces,
        // so size "S" and price "P" give "S  P".
        entry.setText(price == null || price.isEmpty() ? size : size + "  " + price);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.startscreen_entry_padding);
        entry.setPadding(padding, padding, padding, padding);
        entry.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.startscreen_entry_text_size));
        entry.setTextColor(context.getResources().getColor(R.color.startscreen_entry_text));
        entry.setBackgroundResource(R.drawable.startscreen_entry_background);
        entry.setOnClickListener(v -> chooseArticle(articleId));
        return entry;
    }

    private void chooseArticle(int articleId) {
        WallDecoSelection selection = getState().getWallDecoSelection();
        // Changes the state's own selection object, so later steps see this article.
        selection.setArticleId(articleId);
        // Clears any earlier size, so a value from a previous choice cannot carry over when the
        // article has no print-height category.
        selection.setSize(null);
        try {
            for (ArticleCategory category : getViewContext().getArticleProvider().getArticleCategories(articleId)) {
                // If several categories are print heights, the last one in the provider's order
                // wins.
                if (ArticleCategory.isPrintHeight(category)) {
                    selection.setSize(category);
                }
            }
        } catch (EntityNotFoundException e) {
            // the size stays open; the article alone decides
        }
        // The editor receives the material together with the updated selection.
        UtilPhoto.goToEditor(getContext(), selection.getMaterial(), selection);
    }
}
