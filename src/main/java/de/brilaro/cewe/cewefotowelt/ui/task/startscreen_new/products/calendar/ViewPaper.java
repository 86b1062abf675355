package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import android.util.Log;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.Item;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.i18n.Money;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The paper choice of a product: which papers to offer, in which order and from which price.
 */
public final class ViewPaper {

    private ViewPaper() {
    }

    /**
     * Orders the papers first as the assistant configuration lists them, then the remaining ones
     * of the map; each item has the paper's wdy id and the cheapest base price of the category in
     * that paper. Papers without a price are left out.
     */
    public static List<AbsUISAssistent.AssistentItem> getPapers(Map<ArticlePaper, Integer> mapPapers, UIController controller,
                                                                ArticleProvider articleProvider, InfoAssistent infoAssistent,
                                                                IViewPaperResourceProvider resourceProvider) {
        List<ArticlePaper> order = new ArrayList<>();
        try {
            for (Item item : resourceProvider.getItems(controller)) {
                ArticlePaper paper = ArticlePaper.fromWdyId(item.getId());
                if (paper != null && mapPapers.containsKey(paper) && !order.contains(paper)) {
                    order.add(paper);
                }
            }
        } catch (Exception e) {
            Log.w(ViewPaper.class.getSimpleName(), "No paper order configured", e);
        }
        for (ArticlePaper paper : mapPapers.keySet()) {
            if (!order.contains(paper)) {
                order.add(paper);
            }
        }

        List<AbsUISAssistent.AssistentItem> items = new ArrayList<>();
        for (ArticlePaper paper : order) {
            try {
                Money money = articleProvider.getCheapestArticleBasePrice(infoAssistent.getCategory(), paper);
                items.add(new AbsUISAssistent.AssistentItem(paper.getWdyId(), money));
            } catch (EntityNotFoundException e) {
                Log.w(ViewPaper.class.getSimpleName(), "No price for paper " + paper, e);
            }
        }
        return items;
    }
}
