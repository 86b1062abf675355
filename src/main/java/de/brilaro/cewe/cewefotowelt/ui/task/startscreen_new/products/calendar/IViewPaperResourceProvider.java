package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.Item;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.List;
import java.util.Map;

/**
 * What a product's paper choice shows: the papers on offer, their order, names and images.
 */
public interface IViewPaperResourceProvider {

    int getStringForPaper(ArticlePaper paper);

    int getImageResourceForPaper(ArticlePaper paper);

    /**
     * @return the papers of the assistant's category, each with its cheapest article
     */
    Map<ArticlePaper, Integer> getMapPapers(ArticleProvider articleProvider, InfoAssistent infoAssistent) throws EntityNotFoundException;

    /**
     * @return the papers in the order that the assistant configuration gives (ids are wdy ids)
     */
    List<Item> getItems(UIController controller) throws Exception;
}
