/*
 * Supplies poster paper data to a paper choice page. It maps five poster papers to their names and
 * uses one shared picture for all papers. The papers come from the provider's cheapest papers for
 * the assistant's category, and their items from the poster section of the decoded assistant
 * configuration.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar.IViewPaperResourceProvider;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.Item;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.List;
import java.util.Map;

/**
 * The papers of posters and panoramas: their names, their image and their order from the poster
 * assistant configuration.
 */
public class ViewPaperResourceProviderPoster implements IViewPaperResourceProvider {

    @Override
    public int getStringForPaper(ArticlePaper paper) {
        // Five papers have their own name. Any other paper, or null, gets the generic premium
        // poster name.
        if (paper == ArticlePaper.PPremiumMatt) {
            return R.string.pl_product_premium_poster_matte;
        } else if (paper == ArticlePaper.PPremiumGlossy) {
            return R.string.pl_product_premium_poster_glossy;
        } else if (paper == ArticlePaper.PPremiumPerlmut) {
            return R.string.pl_product_premium_poster_pearl;
        } else if (paper == ArticlePaper.PSilkRaster) {
            return R.string.pl_product_premium_poster_silk;
        } else if (paper == ArticlePaper.PFineArtMatt) {
            return R.string.pl_product_premium_poster_fine_art;
        }
        return R.string.pl_product_premium_poster;
    }

    /**
     * The resources hold no picture per poster paper: all show the panorama picture.
     */
    @Override
    public int getImageResourceForPaper(ArticlePaper paper) {
        return R.drawable.prod_foto_pano_01;
    }

    @Override
    public Map<ArticlePaper, Integer> getMapPapers(ArticleProvider articleProvider, InfoAssistent infoAssistent) throws EntityNotFoundException {
        // The papers and their values come from the provider's cheapest papers for the assistant's
        // category.
        Map<ArticlePaper, Integer> map = articleProvider.getCheapestPapers(infoAssistent.getCategory());
        if (map.isEmpty()) {
            // An empty map is an unchecked RuntimeException, not the declared
            // EntityNotFoundException, so callers catching only that one will not catch this.
            throw new RuntimeException("There are no Papers for " + infoAssistent.getCategory());
        }
        return map;
    }

    @Override
    public List<Item> getItems(UIController controller) throws Exception {
        // Any failure while decoding the configuration or walking its poster and paper parts
        // reaches the caller, as the throws Exception allows.
        return controller.decodeMPSAssistentConfiguration().getPoster().getPaper().getItems();
    }
}
