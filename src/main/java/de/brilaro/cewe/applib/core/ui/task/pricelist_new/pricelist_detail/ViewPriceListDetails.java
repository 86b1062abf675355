/*
 * Builds a scrolling price-list panel and fills its table on a background thread whenever the
 * category spinner reports a new selection. initUI lays out the spinner, the table, a footnote
 * text, a disclaimer and a last-update date. It wires the spinner listener to onChangeTable. Each
 * run resets the shared footnote manager and gathers base article rows, addon rows, transfer rows
 * and a delivery-time row into two parallel name/price lists. It then hands both lists to the
 * table and sets the footnote text. Articles are first ordered by category-specific comparators,
 * and transfer costs come either from the article's own base prices or from quantity intervals
 * built out of a transfer's base and discount prices.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new.pricelist_detail;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListFootnoteManager;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.UtilArticles;
import de.brilaro.cewe.applib.core.utils.WDYHtml;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.cewe.xtci.model.PricesContainer;
import de.brilaro.cewe.xtci.model.Transfer;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.lang.Pair;
import de.brilaro.core.text.UtilText;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

import std.annotations.NotInMain;

/**
 * This class gets the data from the data provider and shows a table with the exact prices and other details.
 */
public class ViewPriceListDetails extends ScrollView {
    /**
     * Shared text size for the footnote, disclaimer and update-date views; it is passed straight
     * to setTextSize.
     */
    public static final int PRICE_LIST_TEXT_SIZE_SMALL = UIProperties.pix(12, 10);
    /**
     * Price cell text used whenever a price lookup yields null, so the name and price lists still
     * grow in step.
     */
    public static final String PRODUCT_DEFAULT_STRING = "";
    /**
     * Worker thread of the latest table rebuild; onChangeTable passes it back to
     * ThreadUtils.switchThread and stores the result, so each run starts from the previous one.
     */
    Thread mChangeTable;

    private boolean mHideUnnecessarySpinners;
    private AbsUIS_PriceList.IStringProviderPriceList mStringProvider;
    private CWResources mCWResources;
    private UIController mController;
    private TextView mFootnoteTv;

    private ViewPriceListSpinner mViewPriceListSpinner;
    private ViewPriceListTable mTableProduct;

    private CurrencyCode mCurrency;

    /**
     * Shared by all table rebuilds: reset at the start of each run, asked for row markers while
     * rows are added, and turned into the footnote text at the end.
     */
    private PriceListFootnoteManager mFootnoteManager;


    /**
     * The whole view tree is built here through initUI, so the spinner and table exist before any
     * listener callback can fire.
     */
    public ViewPriceListDetails(UIController controller, int articleId, ArticleCategory[] articleCategories,
                                boolean hideUnnecessarySpinners,
                                AbsUIS_PriceList.IStringProviderPriceList stringProvider,
                                PriceListFootnoteManager factory) {
        super(controller.getContext());
        mHideUnnecessarySpinners = hideUnnecessarySpinners;
        mController = controller;
        mStringProvider = stringProvider;
        mCWResources = controller.getCEWE().getModule(CWMResources.class).getFactory();
        mFootnoteManager = factory;
        initUI(articleId, articleCategories);
    }

    /**
     * Delegates to the spinner; it only works once initUI has created the spinner.
     */
    public void initLazy() {
        mViewPriceListSpinner.initLazy();
    }

    /**
     * If the currency lookup fails, the method returns before adding any child view, so the panel
     * stays empty and the spinner and table fields stay unset.
     */
    private void initUI(int articleId, ArticleCategory[] categories) {
        try {
            mCurrency = mCWResources.getArticleProvider().getCurrency();
        } catch (EntityNotFoundException e) {
            return;
        }
        Context context = getContext();

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int dp10px = UIProperties.dipToPix(10.0F);

        addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout listRoot = new LinearLayout(context);
        listRoot.setOrientation(LinearLayout.VERTICAL);
        mViewPriceListSpinner = new ViewPriceListSpinner(mController, categories, mHideUnnecessarySpinners);
        mViewPriceListSpinner.setGravity(Gravity.CENTER_HORIZONTAL);
        // The articleId captured here is passed unchanged to every rebuild; -1 means the table
        // lists all supported articles of the selected categories.
        mViewPriceListSpinner.setListener((articleCats, quantity, allQuantity, deliverySpinnerType) ->
                onChangeTable(articleId, articleCats, quantity, allQuantity, deliverySpinnerType));
        listRoot.addView(mViewPriceListSpinner, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
        mTableProduct = new ViewPriceListTable(mController);
        LinearLayout.LayoutParams tableParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
        tableParams.topMargin = dp10px;
        listRoot.addView(mTableProduct, tableParams);
        root.addView(listRoot, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));


        mFootnoteTv = new HtmlTextView(context);
        mFootnoteTv.setPadding(dp10px, dp10px, dp10px, dp10px);
        mFootnoteTv.setTextSize(PRICE_LIST_TEXT_SIZE_SMALL);
        mFootnoteTv.setTextColor(getContext().getResources().getColor(R.color.text_color_pricelist_very_light));
        LinearLayout.LayoutParams footnoteParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        footnoteParams.gravity = Gravity.LEFT;
        root.addView(mFootnoteTv, footnoteParams);

        TextView disclaimerTv = new TextView(context);
        String disclaimer;
        // Instant-print lists append an extra in-store price note to the shared price-list
        // disclaimer and pass true to the disclaimer lookup.
        if (Arrays.contains(categories, ArticleCategory.InstantPrint)) {
            disclaimer = PriceDisclaimer.getPriceDisclaimer(mController,
                    PriceDisclaimer.DisclaimerType.PRICELIST, true) + " " + getContext().getString(
                    R.string.c_price_vary_in_store);
        } else {
            disclaimer = PriceDisclaimer.getPriceDisclaimer(mController,
                    PriceDisclaimer.DisclaimerType.PRICELIST, false);
        }

        // Underline tags are stripped only when both the opening and the closing tag are present,
        // so a stray single tag is left for the HTML parser.
        if (disclaimer.contains("<u>") && disclaimer.contains("</u>")) {
            disclaimer = disclaimer.replace("<u>", "").replace("</u>", "");
        }

        disclaimerTv.setText(WDYHtml.fromHtml(disclaimer, Html.FROM_HTML_MODE_COMPACT, null, new CustomTagHandler()));
        disclaimerTv.setPadding(dp10px, dp10px, dp10px, 0);
        disclaimerTv.setTextSize(PRICE_LIST_TEXT_SIZE_SMALL);
        disclaimerTv.setTextColor(getContext().getResources().getColor(R.color.text_color_pricelist_very_light));
        LinearLayout.LayoutParams disclaimerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        disclaimerParams.gravity = Gravity.RIGHT;
        root.addView(disclaimerTv, disclaimerParams);

        TextView updateDateText = new TextView(context);
        updateDateText.setGravity(Gravity.RIGHT);
        updateDateText.setTextColor(getContext().getResources().getColor(R.color.text_color_pricelist_very_light));
        updateDateText.setPadding(dp10px, 0, dp10px, dp10px);
        updateDateText.setTextSize(PRICE_LIST_TEXT_SIZE_SMALL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.RIGHT;
        root.addView(updateDateText,
                new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

        // The last-update date is required: a missing value aborts construction with a
        // RuntimeException instead of leaving the date row blank.
        try {
            Date updated = mCWResources.getArticleProvider().getLastUpdated();
            DateFormat df = UtilText.createSimpleDateFormat(context.getResources().getString(
                    R.string.pl_update_date_datepattern));
            updateDateText.setText(df.format(updated));
        } catch (EntityNotFoundException e) {
            throw new RuntimeException("It is not possible get the last updated");
        }
    }

    /**
     * Rebuilds the table off the main thread. Every Interrupt.check lets a run stop early by
     * throwing InterruptedException, which the outer catch swallows, so an interrupted run leaves
     * the table and footnote as they were.
     */
    protected void onChangeTable(int articleId, ArticleCategory[] articleCats, int quantity, List<Integer> allQuantity,
                                 Pair<String, ViewPriceListSpinner.DeliverySpinnerType> deliverySpinnerType) {

        mChangeTable = ThreadUtils.switchThread(mChangeTable, () -> {
            try {
                ArticleCategory[] simpleCat = articleCats;
                ArrayList<String> productNames = new ArrayList<>();
                ArrayList<String> productPrices = new ArrayList<>();
                // The footnote manager is cleared before any row is added, because the row helpers
                // register footnotes on it while the lists are built.
                mFootnoteManager.reset();
                Interrupt.check();

                DeliveryType type = getDeliveryType(deliverySpinnerType);
                ShipmentMethod shipmentMethod = getShipmentMethod(deliverySpinnerType);

                try {
                    final List<Integer> allArticles;
                    // For a single article with no categories given, the category is taken as the
                    // first one the provider reports for that article, so simpleCat is never null
                    // below.
                    if ((articleId != -1)) {
                        allArticles = Collections.singletonList(articleId);
                        if (articleCats == null) {
                            simpleCat = new ArticleCategory[]{mCWResources.getArticleProvider()
                                    .getArticleCategories(articleId).get(0)};
                        }
                    } else {
                        allArticles = ProjectSpecifics.getSupportedArticles(getContext(), articleCats);
                    }
                    Interrupt.check();

                    // Only the first article decides photobook mode: it must be a Photobook and
                    // not a PureBook. The flag then applies to every article in the run.
                    Set<ArticleCategory> simpleCatList2 = UtilArticles.getArticleCategories(getContext(),
                            allArticles.get(0));
                    boolean photobook = simpleCatList2.contains(ArticleCategory.Photobook) && !simpleCatList2.contains(
                            ArticleCategory.PureBook);

                    List<ArticleCategory> exceptions = new ArrayList<>();

                    Interrupt.check();

                    List<Article> articles = UtilArticles.fromIds(getContext(), allArticles);

                    sortArticles(simpleCat, articles);

                    // Articles are walked in the order sortArticles left them, so the rows appear
                    // in that order.
                    for (Article a : articles) {

                        Interrupt.check();

                        // The dummy call only measures whether any addon rows exist: wall-holder
                        // rows and video-storage rows all land in the dummy list. It runs over all
                        // articles, not just a, so hasBaseAddons is the same for every article in
                        // the loop.
                        List<String> dummy = new ArrayList<>();
                        addAddons(simpleCat, quantity, dummy, new ArrayList<>(), type,
                                articles, photobook);

                        boolean hasBaseAddons = !dummy.isEmpty();

                        addBaseArticle(quantity, allQuantity, productNames, productPrices, type, photobook, exceptions,
                                a, hasBaseAddons, simpleCat);


                    }

                    Interrupt.check();

                    // Real addon rows are appended once, after all base article rows.
                    addAddons(simpleCat, quantity, productNames, productPrices, type, articles, photobook);

                    Interrupt.check();

                    // Transfer rows appear only when the show_shipping_costs resource is true. A
                    // concrete article is passed only when the list holds exactly one; otherwise
                    // null makes the helper look up the first article of the categories.
                    if (getContext().getResources().getBoolean(R.bool.show_shipping_costs)) {

                        addTransferPrices(simpleCat, quantity, productNames, productPrices, type, shipmentMethod,
                                articles.size() == 1 ? articles.get(0) : null);
                    }

                    Interrupt.check();

                    addDeliveryTime(productNames, productPrices, articles, type);

                    Interrupt.check();

                    // The table title comes from the first category, so the category order in
                    // simpleCat matters.
                    mTableProduct.setTitleTable(mStringProvider.getStringForProductCEWE(simpleCat[0]));

                    Interrupt.check();

                    mTableProduct.setContent(productNames, productPrices);

                    Interrupt.check();

                } catch (EntityNotFoundException e) {
                    // A missing entity ends row gathering with a warning, but the footnote text is
                    // still refreshed below.
                    LoggerFactory.getLogger(getClass())
                                 .warn("failed", e);
                }
                setFootnoteText(mFootnoteManager.createFootnoteText());
            } catch (InterruptedException e) {
            }
        });

    }

    /**
     * Called from the worker thread, so the view changes go through main.runNow. An empty sequence
     * hides the footnote view instead of showing a blank padded box.
     */
    private void setFootnoteText(final CharSequence sequence) {
        main.runNow(() -> {
            mFootnoteTv.setVisibility(sequence.length() == 0 ? View.GONE : View.VISIBLE);
            mFootnoteTv.setText(sequence);
        });
    }

    /**
     * Appends addon rows for each article, skipping a row whose name already exists with the same
     * price at its last occurrence. For example, "Gift box" at 2.00 for two articles yields one
     * row, but at 2.00 and 3.00 it yields two rows.
     */
    private void addAddons(ArticleCategory[] articleCategories, int quantity, List<String> productNames,
                           List<String> productPrices, DeliveryType type, List<Article> articles, boolean photobook)
            throws EntityNotFoundException, InterruptedException {
        boolean postAdded = false;
        for (Article article : articles) {
            // For postcards only the first article is processed, since the postcard addons are
            // listed once for the whole table.
            if ((Arrays.contains(articleCategories, ArticleCategory.Postcards)) && postAdded) {
                continue;
            } else if (Arrays.contains(articleCategories, ArticleCategory.Postcards)) {
                postAdded = true;
            }

            List<AddOn> filteredAddons = new ArrayList<>();
            // getBaseAddons fills filteredAddons. It also appends wall-holder rows directly into
            // the name and price lists, so those rows appear even when filteredAddons stays empty
            // and the loop continues.
            getBaseAddons(articleCategories, productNames, productPrices, photobook, article, filteredAddons, type);

            if (filteredAddons.isEmpty()) {
                continue;
            }

            for (AddOn addOn : filteredAddons) {
                Interrupt.check();
                String name = addOn.getName();

                // Addon prices are looked up per article at the selected quantity with an addon
                // count of 1.
                Money price = mCWResources.getArticleProvider()
                                          .getAddonPrice(article.getId(), quantity, addOn.getId(), 1, type);
                String priceString = price == null ? PRODUCT_DEFAULT_STRING : Formatter.formatMoney(getContext(),
                        price, Asterisks.LEVEL_NONE);
                // The size-equality guard keeps lastIndexOf(name) a valid price index. With equal
                // lists it points at the price belonging to that name.
                if ((productNames.size() > 0) && productNames.contains(name) && productNames.size() == productPrices.size() && productPrices.get(
                        productNames.lastIndexOf(name)).equals(priceString)) {
                    continue;
                }
                productNames.add(name);
                productPrices.add(priceString);
            }

            // Video storage rows are added for every category except greeting cards, and they run
            // even after duplicate addon rows were skipped.
            if (!Arrays.contains(articleCategories, ArticleCategory.GreetingCard)) {
                addVideoStorageOptions(quantity, productNames, productPrices, type, article);
            }
        }
    }

    /**
     * Appends a single delivery-time row spanning all articles, or nothing when the provider
     * returns null or "0".
     */
    private void addDeliveryTime(List<String> productNames, List<String> productPrices, List<Article> articles,
                                 DeliveryType type) throws InterruptedException {
        List<Integer> ids = new ArrayList<>();

        for (Article a : articles) {
            Interrupt.check();
            ids.add(a.getId());
        }

        String delDays = UtilProductInfo.getLongestAndShortestShippingTime(ids,
                mCWResources.getArticleProvider(), type);

        if ((delDays != null) && (!delDays.equals("0"))) {
            // numOfDays only chooses the plural form. A one-character value such as "3" gives 3,
            // while a range such as "2-4" keeps the default of 5; the row shows delDays unchanged
            // either way.
            int numOfDays = 5;
            if (delDays.length() == 1) {
                numOfDays = Integer.valueOf(delDays);
            }
            productNames.add(getContext().getString(R.string.delivery_time) + mFootnoteManager.getFootnoteAddon(
                    PriceListFootnoteManager.FootnoteType.DELIVERY_DAYS));
            productPrices.add(delDays + " " + getContext().getResources()
                                                          .getQuantityString(R.plurals.day_x, numOfDays));
        }
    }

    /**
     * Merges the transfer rows built by getTransferOnCategoryOrArticle into the running lists,
     * keeping names and prices index-aligned.
     */
    private void addTransferPrices(ArticleCategory[] articleCategory, int quantity, List<String> productNames,
                                   List<String> productPrices, DeliveryType type, ShipmentMethod shipmentMethod,
                                   Article article) throws InterruptedException {
        // no onsite transfer prices
        if (type == DeliveryType.ON_SITE) {
            return;
        }

        android.util.Pair<List<String>, List<String>> transferNamesAndPrices =
                getTransferOnCategoryOrArticle(articleCategory, quantity, type, shipmentMethod, article);
        productNames.addAll(transferNamesAndPrices.first);
        productPrices.addAll(transferNamesAndPrices.second);
    }

    /**
     * Collects the 1, 3, 5, 10 and 30 year video-storage addons in that order. A name already in
     * the list is skipped together with its price, so the lists stay aligned.
     */
    private void addVideoStorageOptions(int quantity, List<String> products, List<String> productPrices,
                                        DeliveryType type, Article article) throws EntityNotFoundException {
        List<AddOn> addons =
                mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(), AddonCategory.VideoStorage1Year);
        addons.addAll(
                mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(), AddonCategory.VideoStorage3Years));
        addons.addAll(
                mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(), AddonCategory.VideoStorage5Years));
        addons.addAll(
                mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(), AddonCategory.VideoStorage10Years));
        addons.addAll(
                mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(), AddonCategory.VideoStorage30Years));

        Money videoPrice = null;
        for (AddOn addon : addons) {
            if (!products.contains(addon.getName())) {
                products.add(addon.getName());
                // Reset per addon so a failed lookup shows the default string instead of the
                // previous addon's price.
                videoPrice = null;
                try {
                    videoPrice = mCWResources.getArticleProvider()
                                             .getAddonPrice(article.getId(), quantity, addon.getId(), 1, type);
                } catch (EntityNotFoundException e) {
                    LoggerFactory.getLogger(getClass()).warn("failed to get video price", e);
                }
                productPrices.add(videoPrice == null ? PRODUCT_DEFAULT_STRING : Formatter.formatMoney(getContext(),
                        videoPrice, Asterisks.LEVEL_NONE));
            }
        }
    }

    /**
     * Adds the addons that match each category to retVal and returns that same list. For material
     * categories it instead writes wall-holder rows straight into productNames and productPrices,
     * but only when both lists are non-null.
     */
    private List<AddOn> getBaseAddons(ArticleCategory[] articleCategory, List<String> productNames,
                                      List<String> productPrices, boolean photobook, Article article,
                                      List<AddOn> retVal, DeliveryType type)
            throws EntityNotFoundException, InterruptedException {

        Interrupt.check();

        for (ArticleCategory c : articleCategory) {
            // In photobook mode the page addons for the article's page step are added once per
            // entry in the category array, whatever the category is.
            if (photobook) {
                retVal.addAll(mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(),
                        AddonCategory.getAddonPagesForPageStep(article.getPageStep())));
            } else if (c == ArticleCategory.Postcards) {
                retVal.addAll(
                        mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(), AddonCategory.PortoPostcard));
            } else if (c == ArticleCategory.GreetingCard) {
                retVal.addAll(
                        mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(), AddonCategory.DesignContent));
                removePremiumDesignContent(retVal);
            } else if (ArticleCategory.isMaterialCategory(c)) {
                List<String> wallHolderNames = new ArrayList<>();
                List<Money> wallHolderPrices = new ArrayList<>();

                // Wall holders are grouped by editor name, and each group keeps its cheapest
                // non-null price at quantity 0. For example, two holders both named "Rail" priced
                // 4.00 and 3.50 give one "Rail" row at 3.50.
                for (AddonCategory addonCategory : mCWResources.getArticleProvider().getAddonCategories(article.getId())) {
                    if (AddonCategory.isWallHolder(addonCategory)) {
                        Interrupt.check();
                        List<AddOn> addons =
                                mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(), addonCategory);

                        for (AddOn addon : addons) {
                            int nameIndex = wallHolderNames.indexOf(addon.getEditorName());
                            try {
                                Money tmpPrice = mCWResources.getArticleProvider()
                                                             .getAddonPrice(article.getId(), 0, addon.getId(), 1,
                                                                     type);
                                // The first price seen for a name is stored even if null. A later
                                // non-null price replaces a stored null or any higher value.
                                if (nameIndex < 0) {
                                    wallHolderNames.add(addon.getEditorName());
                                    wallHolderPrices.add(tmpPrice);
                                } else if (tmpPrice != null && (wallHolderPrices.get(nameIndex) == null
                                        || tmpPrice.getValue() < wallHolderPrices.get(nameIndex).getValue())) {
                                    wallHolderPrices.set(nameIndex, tmpPrice);
                                }
                            } catch (EntityNotFoundException e) {
                            }
                        }

                    }
                }
                if (productNames != null && productPrices != null) {
                    for (int i = 0; i < wallHolderNames.size(); i++) {
                        Interrupt.check();
                        productNames.add(wallHolderNames.get(i));
                        productPrices.add(wallHolderPrices.get(i) == null ? PRODUCT_DEFAULT_STRING : Formatter.formatMoney(
                                getContext(), wallHolderPrices.get(i), Asterisks.LEVEL_NONE));
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Removes addons with the fixed id 8034. Matches are collected first and then removed, so the
     * list is not changed while it is being iterated.
     */
    private void removePremiumDesignContent(List<AddOn> filteredAddons) {
        List<AddOn> toRemove = new ArrayList<>();
        for (AddOn addon : filteredAddons) {
            if (addon.getId() == 8034) {
                toRemove.add(addon);
            }
        }
        filteredAddons.removeAll(toRemove);
    }

    /**
     * Adds the name row, then the price row for one article, and returns the price or null. When
     * no price is found the name row is removed again, so both lists stay aligned.
     */
    @NotInMain
    @Nullable
    private Money addBaseArticle(int quantity, List<Integer> allQuantity, List<String> productNames,
                                 List<String> productPrices, DeliveryType type, boolean photobook,
                                 List<ArticleCategory> exceptions, Article article, boolean hasAddons,
                                 ArticleCategory[] articleCategories) throws EntityNotFoundException {
        String s = ProjectSpecifics.getArticleTitle(getContext(), article.getId());
        // Portrait greeting-card titles move their last comma-separated part onto a new line, e.g.
        // "Card, folded, A5" becomes "Card, folded<br/>A5".
        if (ArticleCategory.GreetingCard.equals(articleCategories[0]) && !UtilOrientation.isDeviceInLandscapeMode(
                getContext())) {
            s = s.replaceFirst(" *, *([^,]*)$", "<br/>$1");
        }
        productNames.add(s);

        Money price = null;
        // The lookup starts at the selected quantity and steps down through lower entries of
        // allQuantity until a price is found. With [1, 10, 50] and quantity 50 it tries 50, then
        // 10, then 1, and stops after index 0.
        int index = allQuantity.indexOf(quantity);
        while (price == null) {
            int quantity1 = allQuantity.get(index);
            try {
                price = mCWResources.getArticleProvider().getArticlePrice(article.getId(), quantity1, type);
            } catch (EntityNotFoundException e) {
                Log.i(getClass().getSimpleName(), e.getMessage());
                exceptions.addAll(mCWResources.getArticleProvider().getArticleCategories(article.getId()));
            }

            // The decrement also runs after a successful lookup, but then the while condition
            // already ends the loop.
            if (--index < 0) {
                break;
            }
        }

        if (price == null) {
            productNames.remove(s);
        }

        if (price != null) {
            // On-site prices carry the first footnote level; every other delivery type has none.
            Asterisks footnoteIndex =
                    type == DeliveryType.ON_SITE ? Asterisks.LEVEL_ONE : Asterisks.LEVEL_NONE;

            // When addon rows exist, the base price uses the formatMoneyOf formatter instead of
            // formatMoney.
            if (hasAddons) {
                productPrices.add(Formatter.formatMoneyOf(getContext(), price, footnoteIndex));
            } else {
                productPrices.add(Formatter.formatMoney(getContext(), price, footnoteIndex));
            }

            // Photobooks get an extra row giving the same price as the base price for the
            // article's minimum page count.
            if (photobook) {
                productNames.add(
                        getContext().getResources().getString(R.string.basic_price_for_pages_without_price, article.getMinPages()));
                productPrices.add(Formatter.formatMoney(getContext(), price, Asterisks.LEVEL_NONE));
            }
        }
        return price;
    }


    /**
     * The sorts run in this order, and each one re-sorts the whole list when its category matches.
     * Collections.sort is stable, so a later sort keeps the earlier order among articles it ranks
     * equal.
     */
    private void sortArticles(ArticleCategory[] articleCategories, List<Article> articles) {

        sortPhotoscreensAndPosters(articleCategories, articles);
        sortPhotoprints(articleCategories, articles);
        sortAdventCalendars(articleCategories, articles);
        sortWallDecos(articleCategories, articles);
        sortGreetingCards(articleCategories, articles);
    }


    /**
     * The spinner pair carries an id string in first and its kind in second. Only a ShipmentMethod
     * entry is parsed; any other kind falls back to standard delivery.
     */
    private ShipmentMethod getShipmentMethod(Pair<String, ViewPriceListSpinner.DeliverySpinnerType> deliverySpinnerType) {
        return deliverySpinnerType.getSecond() ==
                ViewPriceListSpinner.DeliverySpinnerType.ShipmentMethod ?
                ShipmentMethod.fromId(Integer.valueOf(deliverySpinnerType.getFirst())) :
                ShipmentMethod.STANDARD_DELIVERY;
    }

    /**
     * Same scheme as getShipmentMethod: ("2", DeliveryType) yields DeliveryType.fromId(2), and any
     * other kind yields MAIL_ORDER.
     */
    private DeliveryType getDeliveryType(Pair<String, ViewPriceListSpinner.DeliverySpinnerType> deliverySpinnerType) {
        return deliverySpinnerType.getSecond() ==
                ViewPriceListSpinner.DeliverySpinnerType.DeliveryType ?
                DeliveryType.fromId(Integer.valueOf(deliverySpinnerType.getFirst())) :
                DeliveryType.MAIL_ORDER;
    }

    /**
     * Prints are ordered by their shorter side, so 10x15 and 15x10 both rank as 10.
     */
    private void sortPhotoprints(ArticleCategory[] articleCategories, List<Article> articles) {
        if (Arrays.contains(articleCategories, ArticleCategory.Photoprint)) {
            Collections.sort(articles, (o1, o2) -> Integer.compare(
                    Math.min(o1.getSize().getHeight(), o1.getSize().getWidth()),
                    Math.min(o2.getSize().getHeight(), o2.getSize().getWidth()))
            );
        }
    }

    private void sortAdventCalendars(ArticleCategory[] articleCategories, List<Article> articles) {
        if (Arrays.contains(articleCategories, ArticleCategory.AdventCalendar)) {
            // Advent calendars sort by ascending base price. Equal prices fall through to an
            // editor-name check on both articles, and a failed price lookup counts as equal.
            Collections.sort(articles, (o1, o2) -> {
                try {
                    Money price1 = mCWResources.getArticleProvider().getArticleBasePrice(o1.getId());
                    Money price2 = mCWResources.getArticleProvider().getArticleBasePrice(o2.getId());
                    if (price1.getValue() < price2.getValue()) {
                        return -1;
                    } else if (price2.getValue() < price1.getValue()) {
                        return 1;
                    } else {
                        // Boolean.compare ranks false before true, so among equal prices the
                        // articles whose lowercased editor name contains the fixed substring come
                        // last.
                        return Boolean.compare(o1.getEditorName().toLowerCase().contains("ferrero"),
                                o2.getEditorName().toLowerCase().contains("ferrero"));
                    }
                } catch (EntityNotFoundException e) {
                    e.printStackTrace();
                    return 0;
                }
            });
        }
    }

    /**
     * Runs when any category is a material category. It orders by height, then width.
     */
    private void sortWallDecos(ArticleCategory[] articleCategories, List<Article> articles) {
        boolean contains = false;

        for (ArticleCategory cat : articleCategories) {
            if (ArticleCategory.isMaterialCategory(cat)) {
                contains = true;
            }
        }
        if (!contains) {
            return;
        }
        Collections.sort(articles, (o1, o2) -> {
            int dif = Integer.compare(o1.getSize().getHeight(), o2.getSize().getHeight());
            if (dif != 0) {
                return dif;
            }
            return Integer.compare(o1.getSize().getWidth(), o2.getSize().getWidth());
        });
    }

    /**
     * Greeting cards are ordered by a case-sensitive comparison of their editor names.
     */
    private void sortGreetingCards(ArticleCategory[] articleCategories, List<Article> articles) {
        if (Arrays.contains(articleCategories, ArticleCategory.GreetingCard)) {
            Collections.sort(articles, new Comparator<Article>() {
                @Override
                public int compare(Article o1, Article o2) {
                    return o1.getEditorName().compareTo(o2.getEditorName());
                }
            });
        }
    }

    /**
     * Posters take priority over photoscreens: when both categories are present, only the poster
     * ordering is applied.
     */
    private void sortPhotoscreensAndPosters(ArticleCategory[] articleCategories, List<Article> articles) {
        if (Arrays.contains(articleCategories, ArticleCategory.Poster)) {
            // Papers are fetched once before sorting, so the comparator only reads the map.
            // Articles whose paper lookup failed or returned null have no entry.
            final Map<Integer, ArticlePaper> posterPapers = new HashMap<>();
            for (Article a : articles) {
                try {
                    ArticlePaper cwPaper = mCWResources.getArticleProvider().getPaper(a.getId());
                    if (cwPaper != null) {
                        posterPapers.put(a.getId(), cwPaper);
                    }
                } catch (EntityNotFoundException e) {
                    LoggerFactory.getLogger(ViewPriceListDetails.class)
                                 .debug("failed to retrieve paper for Article: " + a.getId(), e);
                }
            }
            Collections.sort(articles, new Comparator<Article>() {
                ArticlePaper[] paperOrder =
                        {ArticlePaper.PPremiumGlossy, ArticlePaper.PPremiumMatt, ArticlePaper.PPremiumPerlmut,
                         ArticlePaper.PSilkRaster, ArticlePaper.PFineArtMatt};

                // Returns the position in paperOrder, or -1 for a paper not listed or a missing
                // map entry (null), which places such articles before all listed papers.
                int getPaperIndex(ArticlePaper articlePaper) {
                    for (int i = 0; i < paperOrder.length; i++) {
                        if (paperOrder[i] == articlePaper) {
                            return i;
                        }
                    }
                    return -1;
                }

                @Override
                public int compare(Article a1, Article a2) {
                    ArticlePaper paper1 = posterPapers.get(a1.getId());
                    ArticlePaper paper2 = posterPapers.get(a2.getId());
                    // The index difference is small, at most the length of paperOrder, so
                    // subtracting cannot overflow.
                    int paperDif = getPaperIndex(paper1) - getPaperIndex(paper2);

                    if (paperDif != 0) {
                        return paperDif;
                    } else {
                        if (a1.getSize().getHeight() < a2.getSize().getHeight()) {
                            return -1;
                        } else if (a1.getSize().getHeight() == a2.getSize().getHeight()) {
                            if (a1.getSize().getWidth() < a2.getSize().getWidth()) {
                                return -1;
                            } else {
                                return a1.getSize().getWidth() == a2.getSize().getWidth() ? 0 : 1;
                            }
                        } else {
                            return 1;
                        }
                    }
                }
            });
        } else if (Arrays.contains(articleCategories, ArticleCategory.Photoscreen)) {
            // Photoscreens are ordered by height, then width, with equal sizes kept in their prior
            // order.
            Collections.sort(articles, (a1, a2) -> {
                if (a1.getSize().getHeight() < a2.getSize().getHeight()) {
                    return -1;
                } else if (a1.getSize().getHeight() == a2.getSize().getHeight()) {
                    if (a1.getSize().getWidth() < a2.getSize().getWidth()) {
                        return -1;
                    } else {
                        return a1.getSize().getWidth() == a2.getSize().getWidth() ? 0 : 1;
                    }
                } else {
                    return 1;
                }
            });
        }
    }

    /**
     * Returns parallel lists of transfer names and formatted costs for the article's group. Any
     * missing entity, including a transfer with no matching price interval, is caught and turns
     * into two empty lists.
     */
    private android.util.Pair<List<String>, List<String>> getTransferOnCategoryOrArticle(
            ArticleCategory[] articleCategories, int quantity, DeliveryType type, ShipmentMethod shipmentMethod,
            Article article)
            throws InterruptedException {
        // CHECKSTYLE:OFF
        try {
            int groupId;
            // Without a concrete article, the first article id of the categories stands in to find
            // the group and base prices; an empty id list returns null.
            if (article == null) {
                List<Integer> articleIds = mCWResources.getArticleProvider().getArticles(articleCategories);
                if (articleIds.size() == 0) {
                    return null;
                }
                int id = articleIds.get(0);
                article = mCWResources.getArticleProvider().getArticleById(id);
                groupId = article.getGroup();
            } else {
                groupId = article.getGroup();
            }
            List<String> transferDescriptions = new ArrayList<>();
            List<String> transferPrices = new ArrayList<>();

            List<Transfer> transfers =
                    mCWResources.getArticleProvider().getTransfers();
            for (Transfer t : transfers) {
                Interrupt.check();
                if (t.getGroup() == groupId) {
                    // Model 2 transfers are priced from the article's own base prices. Every
                    // matching price entry for the current input source and delivery type adds one
                    // row.
                    if (t.getModel() == 2) {
                        for (Price p : article.getBasePrices().getPrices()) {
                            Interrupt.check();
                            if (p.getInputSource() == mCWResources.getArticleProvider().getInputSource()
                                                                  .getId() && p.getDeliveryType() == type.getId()) {
                                transferDescriptions.add(t.getName());
                                // Cost is base plus unit price for each item after the first, plus
                                // any shipment fee. For example, base 300, unit 50 and quantity 4
                                // give 300 + 150 = 450 before the fee.
                                long money = p.getTransferBasePrice();
                                money += p.getTransferUnitPrice() * (quantity - 1);
                                if (mCWResources.getArticleProvider().getShipmentFees(shipmentMethod,
                                        type,
                                        mCWResources.getArticleProvider().getInputSource().getId()) != null) {
                                    money +=
                                            mCWResources.getArticleProvider().getShipmentFees(shipmentMethod, type,
                                                    mCWResources.getArticleProvider().getInputSource().getId())
                                                    .getValue();
                                }
                                transferPrices.add(Formatter.formatMoney(getContext(),
                                        Money.moneyOf(mCurrency, money), Asterisks.LEVEL_NONE));
                            }
                        }
                    } else {
                        // Other transfers take their cost from the quantity intervals, plus the
                        // shipment fee when one exists. The name is added before the lookup, so a
                        // failed lookup ends the whole method in the catch.
                        transferDescriptions.add(t.getName());
                        long money = getTransferBasePrice(t, quantity, type);
                        if (mCWResources.getArticleProvider().getShipmentFees(shipmentMethod,
                                type,
                                mCWResources.getArticleProvider().getInputSource().getId()) != null) {
                            money += mCWResources.getArticleProvider().getShipmentFees(shipmentMethod, type,
                                    mCWResources.getArticleProvider().getInputSource().getId())
                                    .getValue();
                        }
                        transferPrices.add(Formatter.formatMoney(getContext(), Money.moneyOf(mCurrency, money),
                                Asterisks.LEVEL_NONE));
                    }
                }
            }
            return new android.util.Pair<List<String>, List<String>>(transferDescriptions, transferPrices);
        } catch (EntityNotFoundException e) {
            e.printStackTrace();
            return new android.util.Pair<>(new ArrayList<>(), new ArrayList<>());
        }
        // CHECKSTYLE:ON
    }

    /**
     * returns the price as an int for a transfer option and the given quantity, even with discount prices if present
     */
    private Integer getTransferBasePrice(Transfer transfer, int quantity, DeliveryType type)
            throws EntityNotFoundException {
        // Picks the first interval holding the quantity. The intervals never overlap, so the first
        // match is the only one.
        List<PriceInterval> priceIntervals = getPriceIntervals(transfer, type);
        for (PriceInterval priceInterval : priceIntervals) {
            if (priceInterval.contains(quantity)) {
                return priceInterval.price;
            }
        }
        throw new EntityNotFoundException("Missing prices for transfer with id: " + transfer.getId());
    }

    /**
     * Builds consecutive inclusive quantity ranges from the first base price and then each
     * discount price matching the delivery type and input source. For example, base 500 with
     * discounts at 10 (400) and 50 (300) gives [1..9]=500, [10..49]=400, [50..MAX]=300.
     */
    private List<PriceInterval> getPriceIntervals(PricesContainer container, DeliveryType type)
            throws EntityNotFoundException {
        List<PriceInterval> intervalList = new ArrayList<>();
        int inputSource = mCWResources.getArticleProvider().getInputSource().getId();

        List<Price> basePrices = container.getBasePrices().getPrices();

        for (int i = 0; i < basePrices.size(); i++) {
            Price price = basePrices.get(i);
            if (price.getDeliveryType() == type.getId() && price.getInputSource() == inputSource) {
                intervalList.add(new PriceInterval(1, Integer.MAX_VALUE, price.getPrice()));
                break;
            }
        }

        if (container.getDiscountPrices() != null) {
            List<Price> discountPrices = container.getDiscountPrices().getPrices();

            for (int i = 0; i < discountPrices.size(); i++) {
                Price price = discountPrices.get(i);
                if (price.getDeliveryType() == type.getId() && price.getInputSource() == inputSource) {
                    // Closes the previous open-ended range just below the discount's start
                    // quantity, clamped to at least 1, before opening the new range.
                    intervalList.get(intervalList.size() - 1).maxQuantity = Math.max(1, price.getQuantity() - 1);
                    intervalList.add(new PriceInterval(price.getQuantity(), Integer.MAX_VALUE, price.getPrice()));
                }
            }
        }

        return intervalList;
    }


    /**
     * Inclusive quantity range with its price. maxQuantity starts at Integer.MAX_VALUE and is
     * narrowed by getPriceIntervals when a later discount begins.
     */
    private static class PriceInterval {
        private int minQuantity;
        private int maxQuantity;
        private int price;

        private PriceInterval(int minQuantity, int maxQuantity, int price) {
            this.minQuantity = minQuantity;
            this.maxQuantity = maxQuantity;
            this.price = price;
        }

        /**
         * Both bounds are inclusive, so quantity 9 in [1..9] matches and 10 does not.
         */
        public boolean contains(int i) {
            return i >= minQuantity && i <= maxQuantity;
        }
    }
}
