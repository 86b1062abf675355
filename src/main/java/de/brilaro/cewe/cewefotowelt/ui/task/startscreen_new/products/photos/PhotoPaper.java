/*
 * Describes one paper choice for a photo format by its image resource, localized title, formatted
 * price and ArticlePaper. getValidValues uses the poster paper resource provider and an
 * InfoAssistent to get the map of papers. It turns that map into assistent items through
 * ViewPaper.getPapers and converts each item into a PhotoPaper. If the paper lookup fails, it
 * returns an empty list instead of throwing.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.util.Log;

import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar.ViewPaper;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.ViewPaperResourceProviderPoster;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import std.annotations.NotInMain;

public class PhotoPaper {

    private int mImageId;
    private String mTitle;
    private String mPrice;
    private ArticlePaper mArticlePaper;

    PhotoPaper(int imageId, String title, String price, ArticlePaper articlePaper) {
        mImageId = imageId;
        mTitle = title;
        mPrice = price;
        mArticlePaper = articlePaper;
    }

    @NotInMain
    public static List<PhotoPaper> getValidValues(ViewContext viewContext, PhotoFormat photoFormat) {
        UIController controller = UIController.getInstance(viewContext.getContext());
        ViewPaperResourceProviderPoster resourceProvider = new ViewPaperResourceProviderPoster();
        // The InfoAssistent pairs the photo format's article category with the Poster category for
        // the paper lookup.
        InfoAssistent infoAssistent = new InfoAssistent(photoFormat.getArticleCategory(), ArticleCategory.Poster);
        Map<ArticlePaper, Integer> mapPapers;

        try {
            mapPapers = resourceProvider.getMapPapers(viewContext.getArticleProvider(), infoAssistent);
        } catch (EntityNotFoundException | RuntimeException e) {
            Log.e(ViewPaper.class.getSimpleName(), "Could not find papers!", e);
            return new ArrayList<>();
        }

        List<AbsUISAssistent.AssistentItem> uisPaperItems = ViewPaper.getPapers(mapPapers, controller, viewContext.getArticleProvider(), infoAssistent, resourceProvider);
        List<PhotoPaper> photoPapers = new ArrayList<>();

        // Papers keep the order of the items from ViewPaper.getPapers, and each item is converted
        // through its id with fromWdyId.
        for (AbsUISAssistent.AssistentItem uisPaperItem : uisPaperItems) {
            // The image, title and ArticlePaper all come from the same item id. The price is the
            // item's money, formatted with the first asterisk level.
            PhotoPaper paper = new PhotoPaper(
                    resourceProvider.getImageResourceForPaper(ArticlePaper.fromWdyId(uisPaperItem.getId())),
                    viewContext.getContext().getString(resourceProvider.getStringForPaper(ArticlePaper.fromWdyId(uisPaperItem.getId()))),
                    Formatter.formatMoneyOf(viewContext.getContext(), uisPaperItem.getMoney(), Asterisks.LEVEL_ONE),
                    ArticlePaper.fromWdyId(uisPaperItem.getId()));
            photoPapers.add(paper);
        }

        return photoPapers;
    }

    public ArticlePaper getArticlePaper() {
        return mArticlePaper;
    }

    public int getImageId() {
        return mImageId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }

    /**
     * Equality compares title, price and image id, but not mArticlePaper. Two papers that match in
     * those three are equal even when their ArticlePaper differs.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        PhotoPaper other = (PhotoPaper) o;
        // A null title matches only another null title; price is compared the same way below.
        if (mTitle == null) {
            if (other.mTitle != null) {
                return false;
            }
        } else if (!mTitle.equals(other.mTitle)) {
            return false;
        }
        if (mPrice == null) {
            if (other.mPrice != null) {
                return false;
            }
        } else if (!mPrice.equals(other.mPrice)) {
            return false;
        }
        if (getImageId() != other.getImageId()) {
            return false;
        }
        return true;
    }
}
