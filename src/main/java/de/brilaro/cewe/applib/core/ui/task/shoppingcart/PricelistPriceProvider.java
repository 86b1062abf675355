/*
 * Builds the cart's project models from a cart's orders and prices each one from the article
 * provider's price list. createProjectModels loads each order's project from the workspace and
 * converts it into order positions. It then calls getDTOForProject, createDescription and
 * getProjectPreview to fill in the summary, title, description and preview, and sums base and
 * add-on prices into the model's total. Orders whose project is missing are collected and shown in
 * a dialog handed to the main thread; they are removed from the cart when that dialog is
 * dismissed, and the method waits for this before returning. createDescription groups articles and
 * add-ons by id through the private ArticleInfo holder.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.content.Context;
import android.graphics.Bitmap;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps.ModelHelper;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.text.UtilText;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.Order;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Result;
import std.concurrent.AsyncErr;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.Id;

@SuppressWarnings("Guava")
public class PricelistPriceProvider
{
    /**
     * Workspace holding the projects that cart orders refer to. It is checked for existence,
     * loaded from, and its index is searched for the project summary.
     */
    private CWWorkspace mProjectWorkspace;
    /**
     * Source of article names, categories, currency, shipping groups, and base and add-on prices.
     */
    private CWResources mCWResources;
    /**
     * Used for string resources, money formatting and building the removal dialog.
     */
    private Context     mContext;

    /**
     * Only keeps references to the workspace, resources and context; no work happens until
     * createProjectModels is called.
     */
    public PricelistPriceProvider(
            CWWorkspace pProjectWorkspace,
            CWResources pCWResources,
            Context pContext)
    {
        this.mProjectWorkspace = pProjectWorkspace;
        this.mCWResources = pCWResources;
        this.mContext = pContext;
    }

    /**
     * Returns one model per order whose project exists, in cart order, and may change pCart by
     * removing the other orders. Exceptions from loading, converting or pricing propagate to the
     * caller instead of becoming an error result. The error result appears only when the wait for
     * the dialog does not yield true.
     */
    @SuppressWarnings("ConstantConditions")
    public Result<List<ModelProject>, AsyncErr> createProjectModels(
            Cart pCart,
            Runnable pCreateDefaultPhotopack)
            throws Exception
    {
        List<ModelProject> projectModels = new ArrayList<>();

        final List<Order> ordersToRemove = new ArrayList<>();
        for (final Order currentOrder : pCart.getOrders()) {
            // Each order's total starts at zero in the article provider's currency, so the
            // Money.add calls below begin from an amount in that currency.
            Money totalPrice = Money.moneyOf(mCWResources.getArticleProvider().getCurrency(), 0L);

            // An order is queued for removal both when the existence check itself fails and when
            // it reports the project absent. has is called separately for each of the two tests.
            if (mProjectWorkspace.has(currentOrder.getContentId()).hasErr() || !mProjectWorkspace.has(currentOrder.getContentId()).get()) {
                ordersToRemove.add(currentOrder);
                continue;
            } else {
                CWProject currentProject = UtilCheck.unwrap(mProjectWorkspace.load(currentOrder.getContentId()));
                XTCIConverter xtciConverter = currentProject.createXTCIConverter();
                // A null converter counts as an error of the project type and aborts the whole
                // method rather than skipping that one order.
                if (xtciConverter == null) {
                    throw new RuntimeException(currentProject.getClass().getName() + " is not allowed to return null in createXTCIConverter");
                }

                // The positions come from the project and the order's count. Their article ids and
                // quantities drive the title, description, shipping group and total below.
                List<OrderPosition> projectOrderPositions = xtciConverter.convert(currentProject, currentOrder.getCount());

                ModelProject projectModel = new ModelProject();
                projectModel.setProjectId(currentProject.getId());

                DTO projectDto = getDTOForProject(mProjectWorkspace, currentProject.getId());
                // The title falls back to the unnamed-project string when there is no summary, its
                // display-name lookup fails, or the name is blank.
                String projectTitle = null;
                if (projectDto != null) {
                    Result res = projectDto.get(DTDisplayName.class);
                    if (!res.hasErr() && !UtilText.isBlank((String) res.get())) {
                        projectTitle = (String) res.get();
                    }
                }
                if (projectTitle == null) {
                    projectTitle = mContext.getString(R.string.as_title_project_unnamed);

                }
                // The summary is stored even when it is null.
                projectModel.setProjectSummary(projectDto);



                projectModel.setCartOrder(currentOrder);
                projectModel.setPreview(getProjectPreview(currentProject));
                // Both texts are built from the same positions. LONG yields the multi-line price
                // listing unless the project is a single position without parts. NAME always
                // returns a product label after looking at the first position.
                projectModel.setDescription(createDescription(mContext, projectOrderPositions, false, MODEL_DESCRIPTION_TYPE.LONG, projectTitle, currentOrder.getCount()));
                projectModel.setTitle(createDescription(mContext, projectOrderPositions, false, MODEL_DESCRIPTION_TYPE.NAME, projectTitle, currentOrder.getCount()));
                projectModel.setQuantity(currentOrder.getCount());
                projectModel.setQuantityAllowed(true);

                //******* Getting shippingGroup of first included article**********
                projectModels.add(projectModel);
                // For each position this loop records the shipping group, attaches the order as
                // the position's payload, and adds the position's prices to the running total.
                for (final OrderPosition currentOrderPosition : projectOrderPositions) {
                    int currentArtId = currentOrderPosition.getArtId();
                    final String currentArticleShippingGroup = mCWResources.getArticleProvider().getShippingGroupOfArticle(currentArtId) + "";
                    // Only the first position sets the group. Once the model holds that
                    // concatenated string, which can never be null, later positions leave it
                    // unchanged.
                    if (projectModel.getShippingGroup() == null) {
                        projectModel.setShippingGroup(currentArticleShippingGroup);
                    }
                    currentOrderPosition.setWdyOrderPayload(currentOrder);
                    // The base price is multiplied by the position quantity, while add-on prices
                    // below are multiplied by the order count. For example, a base price of 2.00
                    // at quantity 3 adds 6.00, and an add-on priced 0.50 with an order count of 2
                    // adds 1.00, giving 7.00.
                    totalPrice = totalPrice.add(mCWResources.getArticleProvider().getArticleBasePrice(currentOrderPosition.getArtId()).mul(currentOrderPosition.getQuantity()));
                    //**********Add prices of add-ons**********************************

                    // parts may be null when the position has no add-ons
                    if (currentOrderPosition.getParts() != null) {
                        for (OrderPositionPart currentPart : currentOrderPosition.getParts().getParts()) {
                            // Each add-on is priced from its main article, both quantities and the
                            // default delivery type from CEWECartManager.
                            totalPrice = totalPrice.add(
                                    mCWResources.getArticleProvider().getAddonPrice(currentOrderPosition.getArtId(),
                                            currentOrderPosition.getQuantity(),
                                            currentPart.getArtId(),
                                            currentPart.getQuantity(),
                                            CEWECartManager.getDefaultDeliveryType(mCWResources)
                                    ).mul(currentOrder.getCount())
                            );
                        }
                    }
                }
                // The formatted text and the raw amount are both stored for the same total.
                projectModel.setTotalPrice(Formatter.formatMoney(mContext, totalPrice));
                projectModel.setTotalPriceMoney(totalPrice);
            }
        }

        // inform the user, then remove orders whose project is missing once the dialog is dismissed
        if (ordersToRemove.size() > 0) {
            // Only the dismiss listener sets this future, after the missing-project orders have
            // been removed from pCart; the wait below depends on it.
            final SettableFuture<Boolean> userResponseFuture = SettableFuture.create();
            // The dialog is built and shown inside main.runNow.
            main.runNow(new Runnable()
            {
                @Override
                public void run()
                {
                    final String question = mContext.getString(R.string.cart_question_remove_broken_projects_simple);
                    Dlg.buildMessage(mContext).setMessage(TextRes.from(question))
                            .addButtonOk(Dialog::dismiss)
                            .setOnDismissListener((pDialog, pWasCancelled) -> {
                                // The cancel flag is not checked, so the orders are removed
                                // however the dialog is dismissed.
                                for (Order currentOrderToRemove : ordersToRemove) {
                                    ModelHelper.removeOrder(currentOrderToRemove, pCart);
                                }
                                userResponseFuture.set(true);
                            })
                            .create().show();
                }
            });
            // Waits until the dismiss listener completes the future. A false value would become an
            // Interrupted error, and anything the wait throws propagates out of this method.
            if (!userResponseFuture.get()) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
            }
        }

        // The list covers only orders whose projects loaded; removed orders never got a model.
        return Result.ok(projectModels);

    }

    /**
     * Lists the given orders' content ids, one per line, after a leading blank line.
     */
    private String toMsg(List<Order> orders)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\n");
        for (Order order : orders) {
            sb.append(order.getContentId()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Loads the project's teaser image and converts it into an Android bitmap. A null project, a
     * failed load or any exception is logged as a warning and yields null, so callers must accept
     * a missing preview.
     */
    private Bitmap getProjectPreview(CWProject<?> pProject)
    {
        try {
            if (pProject != null) {
                Result<IBitmap, DecErr> result = pProject.loadExtraImage(CWProject.EXTRA_IMAGE_TEASER_ID);
                if (result.isOk()) {
                    return AndroidBitmap.createAndroidBitmap(result.get()).unwrap();
                }

                LoggerFactory.getLogger(PricelistPriceProvider.class).warn("not able to load preview for " + pProject.getId());
            }
            else {
                LoggerFactory.getLogger(PricelistPriceProvider.class).warn("not able to load preview for " + pProject);
            }
        }
        catch (Exception ex) {
            if (pProject != null) {
                LoggerFactory.getLogger(PricelistPriceProvider.class).warn("not able to load preview for " + pProject.getId(), ex);
            }
            else {
                LoggerFactory.getLogger(PricelistPriceProvider.class).warn("not able to load preview for " + pProject, ex);
            }
        }
        return null;
    }

    /**
     * Builds either a short label or a multi-line price listing for a project's positions. When
     * the type is not LONG, or there is exactly one position without parts, it returns while
     * handling the first position. Otherwise it sums quantities per article id into
     * articleInfoMap, then writes the title followed by one price line per known article and one
     * per add-on. With no positions it returns the title and a newline.
     */
    private String createDescription(Context pContext,
            List<OrderPosition> pOrderPositions,
            boolean pIsPremiumProjectRelevant,
            MODEL_DESCRIPTION_TYPE pModelDescriptionType,
            String pProjectTitle,
            int pProjectQuantity)
            throws EntityNotFoundException
    {
        StringBuilder descriptionBuilder = new StringBuilder();
        Map<Object, ArticleInfo> articleInfoMap = new HashMap<>();
        boolean isPhoto = false;
        for (OrderPosition currentOrderPosition : pOrderPositions) {
            // && binds tighter than ||, so any type other than LONG is always treated as a single
            // item, however many positions there are.
            boolean projectHasOnlyOneItem = pOrderPositions.size() == 1 && currentOrderPosition.getParts() == null
                    || pModelDescriptionType != MODEL_DESCRIPTION_TYPE.LONG;
            int currentArticleId = Integer.parseInt(currentOrderPosition.getArtId() + "");
            final String articleName = mCWResources.getArticleProvider().getName(currentArticleId);
            boolean isCurrArticlePhotoprint = mCWResources.getArticleProvider().getArticleCategories(currentArticleId).contains(ArticleCategory.Photoprint);
            boolean isCurrArticlePrintCreative = mCWResources.getArticleProvider().getArticleCategories(currentArticleId).contains(ArticleCategory.PrintCreative);
            // isPhoto stays true once any position is a photo print or creative print, which
            // switches the main-article lines below to the per-copy add-on format.
            if (!isPhoto && (isCurrArticlePrintCreative || isCurrArticlePhotoprint)) {
                isPhoto = true;
            }
            // Only the first position is examined in this branch, because the method returns
            // inside it.
            if (projectHasOnlyOneItem) {
                // NAME picks a product-group label for photo and creative prints and uses the
                // article name otherwise. Any other type reaching this point gets the project
                // title.
                if (pModelDescriptionType == MODEL_DESCRIPTION_TYPE.NAME) {
                    if (isCurrArticlePhotoprint) {
                        if (mCWResources.getArticleProvider().getArticleCategories(currentArticleId).contains(ArticleCategory.QualityPremium)) {
                            descriptionBuilder.append(pContext.getResources().getString(R.string.productgroup_premiumphoto));
                        }
                        else {
                            descriptionBuilder.append(pContext.getResources().getString(R.string.fotos));
                        }
                    }
                    else if (isCurrArticlePrintCreative) {
                        descriptionBuilder.append(pContext.getResources().getString(R.string.pl_product_creative_photos));
                    }
                    else {
                        descriptionBuilder.append(articleName);
                    }
                }
                else {
                    descriptionBuilder.append(pProjectTitle);
                }
                return descriptionBuilder.toString();
            }
            else {
                // Main articles with the same id are merged. The first one sets mainPartQuantity
                // to the project quantity, and later ones only add their quantity. For example,
                // two positions of one article with quantity 10 each and a project quantity of 2
                // give a quantity of 20.
                if (articleInfoMap.get(currentArticleId) == null) {
                    ArticleInfo currentArticleInfo = new ArticleInfo();
                    currentArticleInfo.id = currentArticleId;
                    currentArticleInfo.mainPartQuantity = pProjectQuantity;
                    currentArticleInfo.quantity = currentOrderPosition.getQuantity();
                    articleInfoMap.put(currentArticleInfo.id, currentArticleInfo);
                }
                else {
                    ArticleInfo existingCurrentArticleInfo = articleInfoMap.get(currentArticleId);
                    existingCurrentArticleInfo.quantity = existingCurrentArticleInfo.quantity + currentOrderPosition.getQuantity();
                }
                if (currentOrderPosition.getParts() != null) {
                    for (OrderPositionPart currentOrderPositionPart : currentOrderPosition.getParts().getParts()) {
                        // Parts are merged by id as well. The first occurrence fixes parentId and
                        // parentCount, so a later part with the same id under another main article
                        // only adds its quantity. A part id equal to a main article id adds into
                        // that article's entry.
                        if (articleInfoMap.get(currentOrderPositionPart.getArtId()) == null) {
                            ArticleInfo currentPartInfo = new ArticleInfo();
                            currentPartInfo.id = currentOrderPositionPart.getArtId();
                            currentPartInfo.quantity = currentOrderPositionPart.getQuantity();
                            currentPartInfo.parentId = currentArticleId;
                            currentPartInfo.parentCount = currentOrderPosition.getQuantity();
                            articleInfoMap.put(currentPartInfo.id, currentPartInfo);
                        }
                        else {
                            ArticleInfo existingCurrentPartInfo = articleInfoMap.get(currentOrderPositionPart.getArtId());
                            existingCurrentPartInfo.quantity = existingCurrentPartInfo.quantity + currentOrderPositionPart.getQuantity();
                        }
                    }
                }
            }
        }

        // ************for projects with more than one article/addon **********
        descriptionBuilder.append(pProjectTitle).append("\n");
        // HashMap iteration order is unspecified, so the order of lines in the description can
        // vary. Entries that hasArticle does not know are skipped in this loop.
        for (ArticleInfo currentArticleInfo : articleInfoMap.values()) {

            int currentArticleId = Integer.parseInt(currentArticleInfo.id + "");
            if (mCWResources.getArticleProvider().hasArticle(currentArticleId)) {
                final String articleName = mCWResources.getArticleProvider().getName(currentArticleId);
                if (!isPhoto) {
                    Integer size;
                    // A size is passed to basic_price_for only when the premium flag is set;
                    // otherwise basic_price_a is used.
                    if (pIsPremiumProjectRelevant) {
                        size = 26;
                    }
                    else {
                        size = null;
                    }
                    if (null != size) {
                        descriptionBuilder.append(pContext.getResources().getString(R.string.basic_price_for, size,
                                Formatter.formatMoney(pContext, mCWResources.getArticleProvider().getArticleBasePrice(currentArticleId), Asterisks.LEVEL_NONE))).append("\n");
                    }
                    else {
                        descriptionBuilder.append(pContext.getResources().getString(R.string.basic_price_a, Formatter.formatMoney(pContext, mCWResources.getArticleProvider().getArticleBasePrice(currentArticleId), Asterisks.LEVEL_NONE))).append("\n");
                    }
                }
                else {
                    // Integer division by mainPartQuantity, which stays 1 for part entries.
                    // Continuing the example, 20 / 2 gives 10 per copy, and 21 / 2 would also give
                    // 10.
                    int amount = currentArticleInfo.quantity / currentArticleInfo.mainPartQuantity;
                    descriptionBuilder.append(pContext.getString(R.string.basic_price_addon, amount,
                            articleName, Formatter.formatMoney(pContext, mCWResources.getArticleProvider().getArticleBasePrice(currentArticleId), Asterisks.LEVEL_NONE))).append("\n");
                }
            }
        }

        for (ArticleInfo currentArticleInfo : articleInfoMap.values()) {
            int currentArticleId = Integer.parseInt(currentArticleInfo.id + "");
            // Add-on lines use the summed part quantity and a price for one unit of the part at
            // the parent's recorded count. An id that is both an article and an add-on gets a line
            // from each loop.
            if (mCWResources.getArticleProvider().hasAddon(currentArticleId)) {
                final String articleName = mCWResources.getArticleProvider().getName(currentArticleId);
                descriptionBuilder.append(pContext.getResources().getString(R.string.basic_price_addon, currentArticleInfo.quantity,
                        articleName, Formatter.formatMoney(pContext,
                                mCWResources.getArticleProvider().getAddonPrice(
                                        currentArticleInfo.parentId,
                                        currentArticleInfo.parentCount,
                                        currentArticleInfo.id,
                                        1,
                                        CEWECartManager.getDefaultDeliveryType(mCWResources)), Asterisks.LEVEL_NONE))).append("\n");
            }
        }
        return descriptionBuilder.toString();
    }

    /**
     * Looks up the project's summary in the workspace index. The index data source is awaited,
     * then queried with an id built from the data source id and the project uuid, and the value
     * found is cast to DTO.
     */
    @Nullable
    private DTO getDTOForProject(CWWorkspace pCWWorkspace,
            String pProjectUuid)
    {
        final DataSource dtoDataSource = pCWWorkspace.getIndexAsync().await().assertOk().get();
        final Result dtoResult = DS.get(dtoDataSource, Id.create(dtoDataSource.getId(), pProjectUuid));
        return (DTO) dtoResult.assertOk().get();
    }

    /**
     * Per-article accumulator for createDescription. The fields are boxed Integers, and quantity
     * is always set when an entry is created, before any summing.
     */
    private class ArticleInfo
    {
        Integer id;
        Integer quantity;
        Integer parentId; // Null when no parent/this means it is a main article
        Integer parentCount;
        /**
         * Defaults to 1, so dividing by it for add-on entries leaves the quantity unchanged;
         * main-article entries overwrite it with the project quantity.
         */
        Integer mainPartQuantity = 1;

    }

    private enum MODEL_DESCRIPTION_TYPE {SHORT, LONG, NAME}

}
