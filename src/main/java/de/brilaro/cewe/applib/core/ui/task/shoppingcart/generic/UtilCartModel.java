/*
 * Builds the view model for a shopping cart from a priced cart calculation, the user's photopack
 * credits and the projects stored in the workspace. createModel copies the total, delivery type
 * and coupon refunds, seeds one ModelPhotopack per credit the user holds, and then turns each
 * calculated order into a ModelProject with its preview, title, quantity rule, description and
 * total. The photopack models are shared across the order loop, so units used by earlier orders
 * reduce what later orders can draw. The private createDescription helpers format the per-order
 * text, and their output depends on the project type and the requested description kind.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart.generic;

import android.content.Context;

import com.brilaro.wdg.IBitmap;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelCart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelPhotopack;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelProject;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.Photopack;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.lang.Pair;
import de.brilaro.core.text.UtilText;
import de.brilaro.projectmanager.meta.DTProjectType;
import de.brilaro.shoppingcart.ArticlePaidFromCredit;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.CostType;
import de.brilaro.shoppingcart.OrderPartCalculation;
import de.brilaro.shoppingcart.OrderWithPartsCalculation;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.Id;

public class UtilCartModel {

    /**
     * Chooses what a description helper returns: NAME gives the product label used as the title,
     * SHORT gives only the project title, and LONG adds price lines after the title.
     */
    private enum MODEL_DESCRIPTION_TYPE {
        SHORT, LONG, NAME
    }

    /**
     * Walks every calculated order once, in the order the calculation returns them, and appends
     * one ModelProject per order to the cart. It throws if an order's project has no readable
     * project type, or if a description helper finds an article id the article provider does not
     * know.
     */
    public static ModelCart createModel(Context ctx,
                                        CWResources cwRes,
                                        CWWorkspace workspace,
                                        CartOrderpartsCalculations calculations,
                                        @Nullable UserResponse userResponse, boolean asyncImages) throws Exception {

        CEWECartProperties properties = new CEWECartProperties(calculations.getProperties());
        DeliveryType deliveryType = properties.getDeliveryType();

        ModelCart cart = new ModelCart();
        cart.setTotal(calculations.getCost(CostType.TOTAL).getGross());

        cart.setDeliveryType(deliveryType);
        cart.setCalculatedCart(calculations);

        // Coupon refunds are keyed by coupon code, and each code starts from zero in the article
        // provider's currency before its aggregated gross is added.
        Map<String, Money> totalCoupons = new HashMap<>();
        for(String s : calculations.getAllCouponCodes()){
            if(totalCoupons.get(s) == null){
                totalCoupons.put(s, Money.moneyOf(cwRes.getArticleProvider().getCurrency(), 0L));
            }
            Money resItem = totalCoupons.get(s).add(calculations.getAggregatedGrossForCouponCode(s));
            // Falls back to a zero amount so that the map never holds a null value for a code.
            if(null == resItem){
                resItem = Money.moneyOf(cwRes.getArticleProvider().getCurrency(), 0L);
            }
            totalCoupons.put(s, resItem);
        }
        cart.setTotalCouponRefund(totalCoupons);


        // The photopack list stays empty, not null, when there is no user response or it has no
        // photopacks, so later loops over it simply do nothing.
        cart.setPhotopackModels(new ArrayList<ModelPhotopack>());
        Map<Integer, ModelPhotopack> artidToModel = new HashMap<Integer, ModelPhotopack>();
        if (userResponse != null && userResponse.getContent() != null && userResponse.getContent().getPhotopacks() != null) {
            for (Photopack pack : userResponse.getContent().getPhotopacks().getPhotopacks()) {
                // Each pack starts with no units used in this cart; the residual amount is the
                // upper bound that the savings step below clamps against.
                ModelPhotopack m = new ModelPhotopack(cwRes.getArticleProvider().getCurrency());
                m.setArtId(pack.getArtId());
                m.setAmountBeforeOrdering(pack.getResidualAmount());
                m.setUsedUnitsOfPhotopack(0);
                cart.getPhotopackModels().add(m);

                // This lookup by article id lets the credit-paid articles of any order find the
                // matching pack model.
                artidToModel.put(pack.getArtId(), m);
            }
        }

        for (OrderWithPartsCalculation order : calculations.getOrders()) {
            if (order.getArticlesPaidFromCredits().size() > 0) {
                // Only packs the user actually holds get a reference price. A nonzero normal price
                // from the calculation wins; otherwise the article's base price from the provider
                // is used.
                for (ArticlePaidFromCredit photoPackArticle : order.getArticlesPaidFromCredits()) {
                    ModelPhotopack m = artidToModel.get(photoPackArticle.getArticleId());
                    if (m != null) {
                        if (photoPackArticle.getNormalPrice() != 0) {
                            m.setNormalSinglePrice(Money.moneyOf(cwRes.getArticleProvider().getCurrency(), photoPackArticle.getNormalPrice()));
                        } else {
                            m.setNormalSinglePrice(cwRes.getArticleProvider().getArticleBasePrice(photoPackArticle.getArticleId()));
                        }
                    }
                }
            }

            ModelProject project = new ModelProject();

            project.setProjectId(order.getContentId());
            // May be null when the workspace index has no entry for this content id.
            DTO projectSummary = getDTOForProject(workspace, order.getContentId());
            project.setProjectSummary(projectSummary);
            project.setShippingGroup(calculations.getShippingGroupOfContent(order.getContentId()));

            // A missing or unreadable teaser image is only logged, so the cart is still built and
            // the project keeps no preview.
            try {
                Result<CWProject, ?> cwProject = workspace.load(project.getProjectId());
                if (cwProject.isOk()) {
                    Result<IBitmap, ?> resPreview = cwProject.get().loadExtraImage(CWProject.EXTRA_IMAGE_TEASER_ID);
                    if (resPreview.isOk()) {
                        project.setPreview(AndroidBitmap.createAndroidBitmap(resPreview.get()).unwrap());
                    } else {
                        LoggerFactory.getLogger(UtilCartModel.class).warn("not able to load preview for " + project.getProjectId());
                    }
                } else {
                    LoggerFactory.getLogger(UtilCartModel.class).warn("not able to load preview for " + project.getProjectId());
                }
            } catch (Exception e) {
                LoggerFactory.getLogger(UtilCartModel.class).warn("not able to load preview for " + project.getProjectId(), e);
            }

            DTO dto = getDTOForProject(workspace, project.getProjectId());

            // The unnamed fallback is used when no DTO exists, when the display name cannot be
            // read, or when it is blank.
            String projectTitle;
            if (dto == null) {
                projectTitle = ctx.getString(R.string.as_title_project_unnamed);
            } else {
                Result<String, ?> projectTitleResult = dto.get(DTDisplayName.class);
                if (projectTitleResult.hasErr() || UtilText.isBlank(projectTitleResult.get())) {
                    projectTitle = ctx.getString(R.string.as_title_project_unnamed);
                } else {
                    projectTitle = projectTitleResult.get();
                }

            }

            project.setQuantity(order.getCount());
            project.setCartOrder(order.getOrder());


            // The project type decides which description helper runs; an unreadable type aborts
            // the whole model build with an InternalError.
            Result<String, ?> dtProjectType = dto.get(DTProjectType.class);
            if (!dtProjectType.isOk()) {
                throw new InternalError();
            }
            project.setType(PhotoworldProjectType.fromId(dtProjectType.get()));

            // For every branch the title is built with NAME and the description with SHORT when
            // images load asynchronously, LONG otherwise. Postcards are the only type that does
            // not allow changing the quantity.
            switch (project.getType()) {
                case PHOTODESK_XTCI:
                case PHOTODESK_OMS: {
                    project.setQuantityAllowed(true);
                    project.setDescription(createDescriptionPhotos(ctx, cwRes, order, (asyncImages) ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG, projectTitle));
                    project.setTitle(createDescriptionPhotos(ctx, cwRes, order, MODEL_DESCRIPTION_TYPE.NAME, projectTitle));
                }
                break;

                case POSTCARD: {
                    project.setQuantityAllowed(false);
                    project.setDescription(createDescriptionOther(ctx, cwRes, order, false, (asyncImages) ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG, projectTitle));
                    project.setTitle(createDescriptionOther(ctx, cwRes, order, false, MODEL_DESCRIPTION_TYPE.NAME, projectTitle));


                }
                break;

                // Books pass fixedPhotoCount true for the description, so their article line uses
                // the basic_price_for text; the title call passes false because NAME output never
                // reaches that line.
                case PHOTOBOOK:
                case PUREBOOK: {
                    project.setQuantityAllowed(true);
                    project.setDescription(createDescriptionOther(ctx, cwRes, order, true, (asyncImages) ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG, projectTitle));
                    project.setTitle(createDescriptionOther(ctx, cwRes, order, false, MODEL_DESCRIPTION_TYPE.NAME, projectTitle));

                }
                break;

                case MOBILECASE: {
                    project.setQuantityAllowed(true);
                    project.setDescription(createDescriptionOther(ctx, cwRes, order, false, (asyncImages) ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG, projectTitle));
                    project.setTitle(createDescriptionOther(ctx, cwRes, order, false, MODEL_DESCRIPTION_TYPE.NAME, projectTitle));

                }
                break;

                case CALENDAR: {
                    project.setQuantityAllowed(true);
                    project.setDescription(createDescriptionOther(ctx, cwRes, order, false, (asyncImages) ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG, projectTitle));
                    project.setTitle(createDescriptionOther(ctx, cwRes, order, false, MODEL_DESCRIPTION_TYPE.NAME, projectTitle));
                }
                break;

                case POSTER: {
                    project.setQuantityAllowed(true);
                    project.setDescription(createDescriptionOther(ctx, cwRes, order, false, (asyncImages) ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG, projectTitle));
                    project.setTitle(createDescriptionOther(ctx, cwRes, order, false, MODEL_DESCRIPTION_TYPE.NAME, projectTitle));
                }
                break;

                case PRINTCREATIVE: {
                    project.setQuantityAllowed(true);
                    project.setDescription(createDescriptionPrintCreative(ctx, cwRes, order, (asyncImages) ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG, projectTitle));
                    project.setTitle(createDescriptionPrintCreative(ctx, cwRes, order, MODEL_DESCRIPTION_TYPE.NAME, projectTitle));
                }
                break;

                case PHOTOSCREEN: {
                    project.setQuantityAllowed(true);
                    project.setDescription(createDescriptionOther(ctx, cwRes, order, false, (asyncImages) ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG, projectTitle));
                    project.setTitle(createDescriptionOther(ctx, cwRes, order, false, MODEL_DESCRIPTION_TYPE.NAME, projectTitle));
                }
                break;

                case GREETING_CARD: {
                    project.setQuantityAllowed(true);
                    project.setDescription(createDescriptionOther(ctx, cwRes, order, false, (asyncImages) ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG, projectTitle));
                    project.setTitle(createDescriptionOther(ctx, cwRes, order, false, MODEL_DESCRIPTION_TYPE.NAME, projectTitle));
                }
                break;

                case ADVENT_CALENDAR: {
                    project.setQuantityAllowed(true);
                    project.setDescription(createDescriptionOther(ctx, cwRes, order, false, (asyncImages) ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG, projectTitle));
                    project.setTitle(createDescriptionOther(ctx, cwRes, order, false, MODEL_DESCRIPTION_TYPE.NAME, projectTitle));
                }
                break;

                case WALLDECO: {
                    project.setQuantityAllowed(true);
                    project.setDescription(createDescriptionOther(ctx, cwRes, order, false, (asyncImages) ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG, projectTitle));
                    project.setTitle(createDescriptionOther(ctx, cwRes, order, false, MODEL_DESCRIPTION_TYPE.NAME, projectTitle));
                }
                break;
                // Unlisted types get no description and use the project title directly as their
                // title.
                default: {
                    project.setQuantityAllowed(true);
                    project.setDescription("");
                    project.setTitle(projectTitle);
                }

            }

            // Copies the order's gross total into a new Money value built from its currency,
            // subunit and value.
            Money total = Money.moneyOf(order.getTotal().getGross().getCurrency(), order.getTotal().getGross().getSubunit(), order.getTotal().getGross().getValue());

            // Counts how many units of each held photopack this order's parts contain, matching
            // the part's content id against the pack's article id as a string.
            for (ModelPhotopack photopack : cart.getPhotopackModels()) {

                int count = 0;

                for (OrderPartCalculation part : order.getParts()) {
                    if (part.getContentId().equals(photopack.getArtId() + "")) {
                        count += part.getQuantity();
                    }
                }
                if (count > 0) {

                    String name = cwRes.getArticleProvider().getName(photopack.getArtId());
                    if (photopack.getArtName() == null) {
                        photopack.setArtName(name);
                    }

                    // Units still available before this order. For example, 10 bought with 7
                    // already used by earlier orders leaves 3.
                    int remainingCount = Math.max(0, (photopack.getAmountBeforeOrdering() - photopack.getUsedUnitsOfPhotopack()));

                    // Used units are capped at the bought amount. With 10 bought, 7 used and 5
                    // ordered here, the count becomes 10, not 12.
                    photopack.setUsedUnitsOfPhotopack(Math.min(photopack.getUsedUnitsOfPhotopack() + count, photopack.getAmountBeforeOrdering()));

                    // The pack takes the shipping group of the latest order that drew on it.
                    photopack.setShippingGroup(project.getShippingGroup());

                    // Savings count only units covered by the remaining credit. In the example
                    // above, 3 units times the normal single price are added, not 5.
                    count = Math.min(count, remainingCount);
                    Money single = photopack.getNormalSinglePrice();
                    Money added = single.mul(count);
                    photopack.setSavedMoney(photopack.getSavedMoney().add(added));

                }


            }
            project.setTotalPrice(Formatter.formatMoney(ctx, total));

            project.setTotalPriceMoney(total);
            cart.getProjects().add(project);
        }
        return cart;
    }

    /**
     * Looks up the project's summary record in the workspace index, waiting for the index to load.
     * Each step is unwrapped with assertOk, and the result may be null.
     */
    @Nullable
    public static DTO getDTOForProject(CWWorkspace workspace, String projectId) {
        DataSource ds = workspace.getIndexAsync().await().assertOk().get();

        return DS.get(ds, Id.create(ds.getId(), projectId)).assertOk().get();
    }


    /**
     * Accumulates one content id's parts for the photo description: the summed quantity, the
     * summed gross cost, and the last nonzero unit gross price.
     */
    private static class PhotoInfo {
        String artId;
        Money cost;
        int count;
        Money costSingle;
    }

    /**
     * Returns the localized photo label for NAME and the project title for SHORT. For LONG it
     * appends one line per distinct content id after the title, with no trailing newline.
     */
    private static String createDescriptionPhotos(Context ctx, CWResources cwRes, OrderWithPartsCalculation order, MODEL_DESCRIPTION_TYPE long_description, String projectTitle) throws EntityNotFoundException {
        StringBuilder res = new StringBuilder();
        if (long_description == MODEL_DESCRIPTION_TYPE.NAME) {
            res.append(ctx.getResources().getString(R.string.fotos));
            return res.toString();
        }
        res.append(projectTitle);
        if (long_description == MODEL_DESCRIPTION_TYPE.SHORT) {
            return res.toString();
        }

        res.append("\n");


        // A TreeMap keeps the lines in string order of content id, so "10" sorts before "9".
        Map<String, PhotoInfo> photos = new TreeMap<>();
        for (OrderPartCalculation orderPart : order.getParts()) {
            PhotoInfo pi = photos.get(orderPart.getContentId());
            if (pi == null) {
                pi = new PhotoInfo();
                photos.put(orderPart.getContentId(), pi);
            }
            pi.artId = orderPart.getContentId();
            pi.count += orderPart.getQuantity();
            // Each part's gross unit cost is multiplied by its quantity and added to the running
            // cost for the same content id.
            Money a = orderPart.getCost().getGross().mul(orderPart.getQuantity());
            if (pi.cost == null) {
                pi.cost = a;
            } else {
                pi.cost = pi.cost.add(a);
            }
            // Zero-priced parts do not overwrite costSingle, so a line shows a paid price when any
            // part has one.
            if (orderPart.getCost().getGross().getValue() != 0) {
                pi.costSingle = orderPart.getCost().getGross();
            }
        }

        int index = 0;
        int last = photos.entrySet().size();
        for (Map.Entry<String, PhotoInfo> kv : photos.entrySet()) {
            Money single = kv.getValue().costSingle;
            // When every part was free, the price shown is the reference price of the credit-paid
            // article with the same id: its normal price when nonzero, else the base price, else
            // zero.
            if (single == null) {
                single = Money.moneyOf(cwRes.getArticleProvider().getCurrency(), 0L);
                if (order.getArticlesPaidFromCredits().size() > 0) {
                    for (ArticlePaidFromCredit photoPackArticle : order.getArticlesPaidFromCredits()) {
                        if (kv.getValue().artId.equals(photoPackArticle.getArticleId() + "")) {
                            if (photoPackArticle.getNormalPrice() != 0) {
                                single = Money.moneyOf(cwRes.getArticleProvider().getCurrency(), photoPackArticle.getNormalPrice());
                            } else {
                                single = cwRes.getArticleProvider().getArticleBasePrice(photoPackArticle.getArticleId());
                            }
                            break;
                        }
                    }
                }
            }
            // Content ids are parsed as integers for the name lookup, so a non-numeric id throws
            // NumberFormatException.
            String name = cwRes.getArticleProvider().getName(Integer.valueOf(kv.getValue().artId));

            String singlePrice = Formatter.formatMoney(ctx, single, Asterisks.LEVEL_NONE);
            Formatter.formatMoney(ctx, kv.getValue().cost, Asterisks.LEVEL_NONE);

            // The quantity is divided by the order's copy count with integer division. For
            // example, 6 units in an order of 2 copies shows 3.
            res.append(ctx.getString(R.string.basic_price_addon, kv.getValue().count / order.getCount(), name, singlePrice));
            // Puts a newline between lines but not after the last one.
            if (index < (last - 1)) {
                res.append("\n");
            }
            index++;
        }


        return res.toString();

    }


    /**
     * Returns the creative-print label for NAME and the project title for SHORT. For LONG it
     * appends one line per distinct content id, looking up each id's article name.
     */
    private static String createDescriptionPrintCreative(Context ctx, CWResources cwRes, OrderWithPartsCalculation order, MODEL_DESCRIPTION_TYPE long_description, String projectTitle) throws EntityNotFoundException {
        StringBuilder res = new StringBuilder();
        if (long_description == MODEL_DESCRIPTION_TYPE.NAME) {
            res.append(ctx.getResources().getString(R.string.pl_product_creative_photos));
            return res.toString();
        }
        res.append(projectTitle);
        if (long_description == MODEL_DESCRIPTION_TYPE.SHORT) {
            return res.toString();
        }

        res.append("\n");


        // Maps each content id to its summed quantity and the gross unit price of the first part
        // seen for that id; later parts add quantity but keep that first price.
        final Map<String, Pair<Integer, Money>> partPerMonthOrCalendar = new TreeMap<>();
        for (OrderPartCalculation orderPart : order.getParts()) {

            Pair<Integer, Money> existing = partPerMonthOrCalendar.get(orderPart.getContentId());
            if (existing != null) {
                int newQuantity = existing.getFirst() + orderPart.getQuantity();
                partPerMonthOrCalendar.put(orderPart.getContentId(), new Pair<>(newQuantity, existing.getSecond()));

            } else {
                partPerMonthOrCalendar.put(orderPart.getContentId(), new Pair<>(orderPart.getQuantity(), orderPart.getCost().getGross()));
            }
        }

        int index = 0;
        int last = partPerMonthOrCalendar.keySet().size();
        for (String monthid : partPerMonthOrCalendar.keySet()) {
            // Keys must be numeric; they are parsed as article ids to look up the name shown on
            // the line.
            int month = Integer.parseInt(monthid);
            String monthName = cwRes.getArticleProvider().getName(month);
            Pair<Integer, Money> monthEntry = partPerMonthOrCalendar.get(monthid);

            String singlePrice = Formatter.formatMoney(ctx, monthEntry.getSecond(), Asterisks.LEVEL_NONE);

            // As with photos, quantity per copy uses integer division by the order count. For
            // example, 12 units over 3 copies shows 4.
            res.append(ctx.getResources().getString(R.string.basic_price_addon, monthEntry.getFirst() / order.getCount(), monthName, singlePrice));

            if (index < (last - 1)) {
                res.append("\n");
            }
            index++;
        }


        return res.toString();

    }

    /**
     * Serves every other project type. For a single-part order, or for a NAME or SHORT request, it
     * returns after the first part: the article name for NAME and the project title otherwise.
     * Only a LONG request on a multi-part order lists every part, and each line ends in a newline.
     * An order with no parts yields an empty string.
     */
    private static String createDescriptionOther(Context ctx, CWResources cwRes, OrderWithPartsCalculation order, boolean fixedPhotoCount, MODEL_DESCRIPTION_TYPE long_description, String projectTitle) throws EntityNotFoundException {
        StringBuilder res = new StringBuilder();
        boolean singleArticle = order.getParts().size() == 1;

        // For example, one part with LONG still gives isShort true, so a single-article order
        // shows only its title.
        boolean isShort = (!singleArticle && long_description == MODEL_DESCRIPTION_TYPE.LONG) ? false : true;
        for (OrderPartCalculation orderPart : order.getParts()) {
            int artId = Integer.parseInt(orderPart.getContentId());
            String artName = cwRes.getArticleProvider().getName(artId);
            boolean isArticle = cwRes.getArticleProvider().hasArticle(artId);
            boolean isAdon = cwRes.getArticleProvider().hasAddon(artId);
            // Every part id must be known to the article provider as exactly one of article or
            // add-on; the check runs before the short return, so even title building validates the
            // first part.
            if (!isAdon && !isArticle) {
                throw new InternalError("you have to check and repair using cartmanager.scrubForCalculation");
            }
            if (isArticle && isAdon) {
                throw new InternalError(artId + " is article AND addon at the same time");
            }

            if (isShort) {
                if (long_description == MODEL_DESCRIPTION_TYPE.NAME) {
                    res.append(artName);
                } else {
                    res.append(projectTitle);
                }

                return res.toString();
            }


            // Article parts repeat the project title and then show their gross unit price, while
            // add-on parts show quantity, name and unit price.
            if (isArticle) {
                res.append(projectTitle);
                res.append("\n");
                // A non-null photo count switches the price line to the basic_price_for text,
                // which receives that count.
                Integer photoCount = (fixedPhotoCount) ? 26 : null;

                if (photoCount != null) {
                    res.append(ctx.getResources().getString(R.string.basic_price_for, photoCount, Formatter.formatMoney(ctx, orderPart.getCost().getGross(), Asterisks.LEVEL_NONE)));
                    res.append("\n");
                } else {

                    res.append(ctx.getResources().getString(R.string.basic_price_a, Formatter.formatMoney(ctx, orderPart.getCost().getGross(), Asterisks.LEVEL_NONE)));
                    res.append("\n");
                }

            } else {

                res.append(ctx.getResources().getString(R.string.basic_price_addon, orderPart.getQuantity(), artName, Formatter.formatMoney(ctx, orderPart.getCost().getGross(), Asterisks.LEVEL_NONE)));
                res.append("\n");
            }
        }

        return res.toString();

    }
}
