/*
 * Fills a product info popup for a photo book format with a title, a subtitle, a price disclaimer
 * and a sorted list of sub product entries. setBookConfig resolves the BookFormat from its config
 * on a forked task and then passes it to setBookFormat, which does the filling. setBookFormat also
 * registers setBookConfig, with the current config, as the reconstruction method. That lets the
 * view be rebuilt later from the config alone. The constructor registers the same method with a
 * null config until a format is set.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info.ViewProductInfo;
import de.brilaro.core.concurrent.Forked;

import java.util.List;

/**
 * BookFormat-Version of the ViewProductInfo (popup for products, which is selected previously)
 */
public class ViewProductInfo_BookFormat extends ViewProductInfo {

    // region Construct

    public ViewProductInfo_BookFormat(@NonNull Context context) {
        this(context, null);
    }

    public ViewProductInfo_BookFormat(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewProductInfo_BookFormat(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Registers setBookConfig with no config yet; setBookFormat replaces this with the real
        // config once a format is shown.
        setReconstructionMethod(this::setBookConfig, null);
    }

    // endregion

    // region Book configuration

    public void setBookConfig(ViewContext context, BookFormat.Config bookConfig) {

        // Resolves the format off the calling thread. If the task is interrupted, the exception is
        // swallowed and the popup stays unfilled.
        Forked.fork(() -> {
            try {
                BookFormat bookFormat = BookFormat.getByConfig(bookConfig, context);
                setBookFormat(context, bookFormat);
            } catch (InterruptedException e) {
                // nothing to do
            }
        });

    }

    public void setBookFormat(ViewContext context, BookFormat bookFormat) throws InterruptedException {
        // Saves the current format's config, so a reconstruction goes through setBookConfig and
        // getByConfig again.
        setReconstructionMethod(this::setBookConfig, bookFormat.getConfig());

        List<SubProductInfo> subProductInfos = UtilProductInfo.getSortedSubProductInfos(context.getArticleProvider(), getContext(),
                bookFormat.getArticleCategory(),
                true, true, true, true, false);

        String title = bookFormat.getTitle(), subtitle = bookFormat.getSubtitle();
        int pages = bookFormat.getMinPages(context.getResources().getArticleProvider());
        String pagesInfo = null;
        // The page note is added only when the minimum page count is positive. For example, a
        // subtitle "S" and a pages text "P" become "S, P". With 0 or a negative count the subtitle
        // stays as it is.
        if(pages > 0) {
            pagesInfo = String.format(getContext().getResources().getString(R.string.st_tile_min_pages), pages);
            subtitle = pagesInfo != null ? String.format("%s, %s", subtitle, pagesInfo) : subtitle;
        }

        setTitle(title);
        setSubtitle(subtitle);
        setDisclaimerConfig(new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, bookFormat.getArticleCategory(), PriceListCategories.allCategories()));
        // Sub products are added in the order returned by getSortedSubProductInfos.
        for (SubProductInfo subProductInfo : subProductInfos) {
            addSubProductInfo(subProductInfo, true);
        }
    }

    // endregion

}
