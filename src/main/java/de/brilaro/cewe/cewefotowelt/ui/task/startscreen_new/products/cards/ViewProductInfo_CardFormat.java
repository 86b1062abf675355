/*
 * A product info view for one card format, showing its title, subtitle, text, price, delivery time
 * and disclaimer. setCardConfig resolves a CardFormat from its config on a forked task and hands
 * it to setCardFormat. setCardFormat fills the view and registers the format's config as the
 * reconstruction argument, so a restored view calls setCardConfig again with that config. The
 * delivery text and disclaimer are set only when a shipping time is known.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.utils.UtilDelivery;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info.ViewProductInfo;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.core.concurrent.Forked;

/**
 * View which displays information about a card format.
 */
public class ViewProductInfo_CardFormat extends ViewProductInfo
{
    public ViewProductInfo_CardFormat(@NonNull Context context)
    {
        // Delegates to the three-argument constructor with no attributes and style 0.
        this(context, null);
    }

    public ViewProductInfo_CardFormat(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ViewProductInfo_CardFormat(@NonNull Context context, @Nullable AttributeSet attrs,
        @AttrRes int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // Reconstruction support
        setReconstructionMethod(this::setCardConfig, null);
    }

    public void setCardConfig(ViewContext context, CardFormat.Config format)
    {
        // Resolving the format can block, so it runs forked. An interrupt drops the update and
        // leaves the view unchanged.
        Forked.fork(() -> {
            try {
                setCardFormat(context, CardFormat.getByConfig(context, format));
            } catch (InterruptedException e) {
            }
        });
    }

    public void setCardFormat(ViewContext context, CardFormat format) throws InterruptedException
    {
        // Recorded before any field is set, so the config is registered even if a later step
        // throws.
        setReconstructionMethod(this::setCardConfig, format.getConfig());
        setTitle(format.getTitle());
        setSubtitle(format.getSubtitle());
        setMainText(format.getInfoText());
        setPrice(format.getPrice());

        CWResources factory = UIController.getInstance(getContext()).getCEWE()
            .getModule(CWMResources.class).getFactory();

        // The delivery type comes from the card's article: mail order, or the first available
        // type.
        DeliveryType mailOrderOrFirstAvailableDeliveryType = UtilDelivery
            .getMailOrderOrFirstAvailableDeliveryType(factory.getArticleProvider(),
                format.getArticleId());
        // The shipping time is looked up for the whole GreetingCard category with that delivery
        // type, not for this article alone.
        String longestAndShortestShippingTime = UtilProductInfo
            .getLongestAndShortestShippingTime(ArticleCategory.GreetingCard,
                factory.getArticleProvider(), mailOrderOrFirstAvailableDeliveryType);
        // When no shipping time is known, neither the delivery text nor the disclaimer is set, and
        // both keep their previous values.
        if (longestAndShortestShippingTime != null) {
            setDeliveryText(getContext().getString(R.string.st_tile_delivery_in_days,
                longestAndShortestShippingTime));
            setDisclaimerConfig(new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL,
                ArticleCategory.GreetingCard, PriceListCategories.allCategories()));
        }
    }
}
