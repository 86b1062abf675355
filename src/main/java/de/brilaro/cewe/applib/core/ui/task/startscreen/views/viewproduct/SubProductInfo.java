/*
 * Holds the display data for one variant of a product category (title, subtitle, max pages,
 * delivery text, price, cover, paper) and builds lists of them from an ArticleProvider. The
 * builder has two modes: one entry per cover and paper pair, or one entry per paper based on that
 * paper's cheapest article. The boolean flags decide which fields are filled. The callable wrapper
 * defers the provider queries until it is run.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.utils.UtilDelivery;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import std.Callable;
import std.Err;
import std.Result;

public class SubProductInfo {

    String title;
    String subTitle;
    int maxPages;
    String deliveryInDays;
    String price;
    ArticleCategory paperAndPrintCategory;
    ArticleCover cover;
    ArticlePaper paper;

    public String getTitle() {

        return title;
    }

    public void setTitle(String pTitle) {

        title = pTitle;
    }

    public String getSubTitle() {

        return subTitle;
    }

    public void setSubTitle(String pSubTitle) {

        subTitle = pSubTitle;
    }

    public int getMaxPages() {

        return maxPages;
    }

    public void setMaxPages(int pMaxPages) {

        maxPages = pMaxPages;
    }

    public String getDeliveryInDays() {

        return deliveryInDays;
    }

    public ArticleCategory getPaperAndPrintCategory() {

        return paperAndPrintCategory;
    }

    public void setPaperAndPrintCategory(ArticleCategory pPaperAndPrintCategory) {

        paperAndPrintCategory = pPaperAndPrintCategory;
    }

    public void setDeliveryInDays(String pDeliveryInDays) {

        deliveryInDays = pDeliveryInDays;
    }

    public String getPrice() {

        return price;
    }

    public void setPrice(String pPrice) {

        price = pPrice;
    }

    public void setCover(ArticleCover pCover) {

        cover = pCover;
    }

    public void setPaper(ArticlePaper pPaper) {

        paper = pPaper;
    }

    public ArticlePaper getPaper() {

        return paper;
    }

    public ArticleCover getCover() {

        return cover;
    }

    /**
     * Wraps getSubProductInfos in a deferred call; the list is built only when the callable runs,
     * and the result is always ok, even when the list is empty.
     */
    public static Callable<Result<List<SubProductInfo>, ? extends Err<?>>> getSubProductInfo(
        Context pContext, ArticleProvider pArticleProvider, ArticleCategory category, boolean pAddMaxPages,
        boolean pAddCoverAndPaper, boolean pAddPrice, boolean pAddDeliverTime, boolean pAddSubtitle) {

        return () -> Result
            .ok(getSubProductInfos(pContext, pArticleProvider, category, pAddMaxPages, pAddCoverAndPaper, pAddPrice,
                pAddDeliverTime, pAddSubtitle));
    }

    public static List<SubProductInfo> getSubProductInfos(Context pContext, ArticleProvider pArticleProvider,
        ArticleCategory category, boolean pAddMaxPages, boolean pAddCoverAndPaper, boolean pAddPrice,
        boolean pAddDeliverTime, boolean pAddSubtitle) {

        List<SubProductInfo> subProductInfos = new ArrayList<>();
        try {
            // The cover-by-paper listing is used only when both pAddMaxPages and pAddCoverAndPaper
            // are set; it gives one entry per pair the provider offers for the category, each
            // built from that pair's article.
            if (pAddMaxPages && pAddCoverAndPaper) {
                // set maxPages also
                // show for every paper & cover also
                for (ArticleCover cover : pArticleProvider.getCovers(category).keySet()) {
                    for (ArticlePaper paper : pArticleProvider.getPapers(category, cover).keySet()) {
                        Article article = pArticleProvider.getArticle(category, cover, paper);

                        SubProductInfo subProductInfo = new SubProductInfo();
                        // The title is the article's cover, an en dash, then the paper name.
                        subProductInfo.setTitle(article.getCover() + " \u2013 " + paper.name());
                        subProductInfo.setMaxPages(article.getMaxPages());
                        if (pAddPrice) {
                            subProductInfo
                                .setPrice(UtilProductInfo.getPrice(article.getId(), true, pContext, pArticleProvider, false));
                        }
                        if (pAddSubtitle) {
                            subProductInfo.setSubTitle(UtilProductInfo.getSubtitleForPaperType(paper, pContext));
                        }
                        // In this branch, delivery is filled whenever the article has shipping
                        // times, using the mail-order or first available delivery type.
                        if (article.getShippingTimes() != null) {
                            subProductInfo
                                .setDeliveryInDays(UtilProductInfo.getShortestShippingTime(article,
                                    UtilDelivery.getMailOrderOrFirstAvailableDeliveryType(pArticleProvider, article.getId())));
                        }
                        subProductInfo.setCover(cover);
                        subProductInfo.setPaper(paper);
                        subProductInfos.add(subProductInfo);

                        Log.d(SubProductInfo.class, "SubProduct-Cover: " + article.getCover() + ", Paper: " + paper.name() + ", MaxPages: " + String.valueOf(article.getMaxPages()));
                    }
                }
            } else {
                // Otherwise there is one entry per paper, priced and timed by the cheapest article
                // listed for it; cover and max pages stay unset, so maxPages remains 0.
                for (Map.Entry<ArticlePaper, List<Integer>> paperListEntry : pArticleProvider.getPapers(category)
                    .entrySet()) {
                    SubProductInfo subProductInfo = new SubProductInfo();

                    int minPrice = Integer.MAX_VALUE;
                    Article cheapestArticle = null;
                    // Scans every base price of every article; the article holding the single
                    // lowest price wins, and ties keep the one seen first. With article 7 priced
                    // 1200 and 999 and article 9 priced 1050, minPrice ends at 999 and article 7
                    // is used.
                    for (Integer articleId : paperListEntry.getValue()) {
                        Article article = pArticleProvider.getArticleById(articleId);
                        for (Price price : article.getBasePrices().getPrices()) {
                            if (price.getPrice() < minPrice) {
                                minPrice = price.getPrice();
                                cheapestArticle = article;
                            }
                        }
                    }
                    // set shipment time
                    if (pAddDeliverTime && cheapestArticle.getShippingTimes() != null) {
                        subProductInfo.setDeliveryInDays(UtilProductInfo.getShortestShippingTime(cheapestArticle,
                            UtilDelivery.getMailOrderOrFirstAvailableDeliveryType(pArticleProvider, cheapestArticle
                                .getId())));
                    }
                    // Entries are titled by the paper's enum name and keep the paper itself for
                    // later lookups.
                    subProductInfo.setTitle(paperListEntry.getKey().name());
                    subProductInfo.setPaper(paperListEntry.getKey());
                    if (pAddSubtitle) {
                        subProductInfo.setSubTitle(UtilProductInfo.getSubtitleForPaperType(paperListEntry.getKey(), pContext));
                    }
                    if (pAddPrice) {
                        subProductInfo
                            .setPrice(UtilProductInfo.getPrice(cheapestArticle.getId(), true, pContext, pArticleProvider, false));
                    }
                    subProductInfos.add(subProductInfo);
                }
            }
        } catch (EntityNotFoundException e) {
            Log.d(SubProductInfo.class, "Could not get SubProductInfo for category: " + String.valueOf(category));
        }

        return subProductInfos;
    }

}
