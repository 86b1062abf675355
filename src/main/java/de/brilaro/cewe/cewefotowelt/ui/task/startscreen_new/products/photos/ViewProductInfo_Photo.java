/*
 * Fills a product-info popup for one photo format. setPhotoConfig resolves a config to its format
 * on a forked thread. setPhotoFormat then sets the format's texts and price, adds the sorted
 * sub-product infos of its article category, and adds the mail-order delivery time with a price
 * disclaimer. setPhotoConfig is registered through setReconstructionMethod twice: without a config
 * in the constructor, and with the shown format's config once a format is set.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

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
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.core.concurrent.Forked;

/**
 * Product info (popup) for a photo format: texts, price, the sizes of the format's category and
 * its delivery time.
 */
public class ViewProductInfo_Photo extends ViewProductInfo {

    public ViewProductInfo_Photo(@NonNull Context context) {
        this(context, null);
    }

    public ViewProductInfo_Photo(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewProductInfo_Photo(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // No config is known yet, so none is registered; setPhotoFormat replaces this registration
        // with the format's config.
        setReconstructionMethod(this::setPhotoConfig, null);
    }

    /**
     * Looks the format of the config up off the calling thread and fills the view with it.
     */
    public void setPhotoConfig(final ViewContext ctx, final PhotoFormat.Config config) {
        // The lookup and the filling run on the forked thread. An InterruptedException from either
        // leaves the view partly or not at all filled.
        Forked.fork(() -> {
            try {
                PhotoFormat format = PhotoFormat.getByConfig(ctx, config);
                // A config that matches no format leaves the popup empty.
                if (format != null) {
                    setPhotoFormat(ctx, format);
                }
            } catch (InterruptedException e) {
                // interrupted: the view is left as it is
            }
        });
    }

    /**
     * Callers outside setPhotoConfig must handle the InterruptedException that the sub-product and
     * delivery lookups may throw.
     */
    public void setPhotoFormat(ViewContext ctx, PhotoFormat format) throws InterruptedException {
        // The config is registered before any field is set, so it stays registered even if a later
        // lookup is interrupted.
        setReconstructionMethod(this::setPhotoConfig, format.getConfig());
        setTitle(format.getTitle());
        setSubtitle(format.getSubtitle());
        setMainText(format.getInfoText());
        setPrice(format.getPrice());

        ArticleCategory category = format.getArticleCategory();
        // Without a category, no sub-product infos are added, and
        // setInfoArticleDeliveryAndDisclaimer returns at once.
        if (category != null) {
            for (SubProductInfo si : UtilProductInfo.getSortedSubProductInfos(ctx.getArticleProvider(), ctx.getContext(), category, false, false, true, false, false)) {
                // The infos are added in the order that getSortedSubProductInfos returns them.
                addSubProductInfo(si, true);
            }
        }
        setInfoArticleDeliveryAndDisclaimer(ctx, category);
    }

    /**
     * Shows the mail order delivery time of the category and its price note; without a delivery
     * time neither is shown.
     */
    protected void setInfoArticleDeliveryAndDisclaimer(ViewContext ctx, ArticleCategory category) throws InterruptedException {
        if (category == null) {
            return;
        }
        // Only mail-order delivery is looked up. A null result hides both the delivery text and
        // the disclaimer.
        String shippingTime = UtilProductInfo.getLongestAndShortestShippingTime(category, ctx.getArticleProvider(), DeliveryType.MAIL_ORDER);
        if (shippingTime != null) {
            setDeliveryText(getContext().getString(R.string.st_tile_delivery_in_days, shippingTime));
            setDisclaimerConfig(new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, category, PriceListCategories.allCategories()));
        }
    }
}
