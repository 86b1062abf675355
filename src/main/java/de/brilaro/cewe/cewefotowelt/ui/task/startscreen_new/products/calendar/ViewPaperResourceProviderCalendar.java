/*
 * Maps calendar paper types and article categories to string and drawable resource ids, and
 * supplies the paper map and item list for the calendar paper choice. The instance methods
 * implement IViewPaperResourceProvider, and the static overloads do the same lookups keyed by
 * ArticleCategory. The paper label falls back to a default string for any unlisted paper. The
 * image lookups and the category label lookup throw NotYetImplementedException for anything they
 * do not list.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.Item;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.lang.NotYetImplementedException;

import java.util.List;
import java.util.Map;

public class ViewPaperResourceProviderCalendar implements IViewPaperResourceProvider
{
    @Override
    public int getStringForPaper(ArticlePaper paper)
    {
        // A null or unlisted paper matches no branch and falls through to the default string at
        // the end.
        if (paper == ArticlePaper.BookPrintMatt) {
            return R.string.as_paper_print;
        } else if (paper == ArticlePaper.BookPrintGlossy) {
            return R.string.as_paper_print_glossy;
        } else if (paper == ArticlePaper.BookPhotopaperMatt) {
            return R.string.as_paper_photopaper;
        } else if (paper == ArticlePaper.BookPhotopaperGlossy || paper == ArticlePaper.CalendarPhotopaperGlossy) {
            return R.string.as_paper_photopaper_glossy;
        } else if (paper == ArticlePaper.BookPrintPremiumMatt) {
            return R.string.as_paper_print_premium;
        }

        return R.string.as_paper_default;
    }

    /**
     * Unlike the ArticlePaper overload, this has no default: any category other than the three
     * listed, null included, throws.
     */
    @StringRes
    public static int getStringForPaper(ArticleCategory category)
    {
        if (category == ArticleCategory.NormalPrint) {
            return R.string.as_paper_print;
        } else if (category == ArticleCategory.GlossyPrint) {
            return R.string.as_paper_print_glossy;
        } else if (category == ArticleCategory.FotoPaperPrint) {
            return R.string.as_paper_photopaper_glossy;
        }

        throw new NotYetImplementedException();
    }

    /**
     * Uses the same three drawables as the ArticlePaper overload below, so NormalPrint and
     * BookPrintMatt show the same image, as do GlossyPrint and BookPrintGlossy, and FotoPaperPrint
     * and CalendarPhotopaperGlossy.
     */
    @DrawableRes
    public static int getImageResourceForPaper(ArticleCategory category)
    {
        if (category == ArticleCategory.NormalPrint) {
            return R.drawable.prod_kal_paper_digi_matt_01;
        } else if (category == ArticleCategory.GlossyPrint) {
            return R.drawable.prod_kal_paper_digi_glanz_01;
        } else if (category == ArticleCategory.FotoPaperPrint) {
            return R.drawable.prod_kal_paper_fp_glanz_01;
        }

        throw new NotYetImplementedException();
    }

    /**
     * Only three papers have an image. BookPhotopaperMatt, for example, gets a label from
     * getStringForPaper but throws here.
     */
    @Override
    public int getImageResourceForPaper(ArticlePaper paper)
    {
        if (paper == ArticlePaper.BookPrintMatt) {
            return R.drawable.prod_kal_paper_digi_matt_01;
        } else if (paper == ArticlePaper.BookPrintGlossy) {
            return R.drawable.prod_kal_paper_digi_glanz_01;
        } else if (paper == ArticlePaper.CalendarPhotopaperGlossy) {
            return R.drawable.prod_kal_paper_fp_glanz_01;
        }

        throw new NotYetImplementedException();
    }

    @Override
    public Map<ArticlePaper, Integer> getMapPapers(ArticleProvider articleProvider, InfoAssistent infoAssistent)
        throws EntityNotFoundException
    {
        // The map from the article provider for the assistant's category is returned as is, values
        // included.
        Map<ArticlePaper, Integer> map = articleProvider.getCheapestPapers(infoAssistent.getCategory());

        // An empty result is raised as an error instead of being returned, so any map handed back
        // holds at least one paper.
        if (map.size() == 0) {
            throw new RuntimeException("There are no Papers for " + infoAssistent.getCategory());
        }

        return map;
    }

    @Override
    public List<Item> getItems(UIController controller) throws Exception
    {
        // Takes the paper items from the photo calendar section of the decoded assistant
        // configuration. Decoding failures propagate as the declared Exception.
        return controller.decodeMPSAssistentConfiguration().getPhotoCalendar().getPaper().getItems();
    }


}
