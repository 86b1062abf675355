/*
 * Prices a list of DFM prints against the price list of the project's store. calculatePrice runs
 * on a background task: it resolves the store location, fetches prices through the XTCI service,
 * matches each print to an article by type and sums lowest price times quantity. The result is an
 * ok or error Result, never an exception. The remaining overrides supply the disclaimer, the print
 * formats and the default format. A passed check runs order processing inside a waiting dialog.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.photodesk;

import android.content.Context;
import android.os.Bundle;

import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.locfinder.UtilStoreLocation;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.AbsUIS_PrintList;
import de.brilaro.cewe.applib.print.ui.task.transfer.ImageDownloader;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.text.UtilText;
import de.brilaro.property.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import std.Result;
import std.annotations.NotInMain;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;

public class UIS_DFMPrintList extends AbsUIS_PrintList<UIController, ActivityCeweFotowelt> {
    private static String LOG_TAG = UIS_DFMPrintList.class.getSimpleName();

    public UIS_DFMPrintList(UIController controller, CWProjectAbstractPrints prints)
            throws SwitchingException {
        super(controller, prints);
    }

    public UIS_DFMPrintList(UIController controller, Bundle savedInstanceState)
            throws SwitchingException {
        super(controller, savedInstanceState);
    }

    @Override
    protected String getDisclaimer() {
        return PriceDisclaimer.getPriceDisclaimer(mController, PriceDisclaimer.DisclaimerType.CHECKOUT, false);
    }

    @Override
    public Bundle onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    /**
     * An empty article id is replaced with the fixed default format. Non-empty ids are kept as
     * they are, unlike the XTCI list, which also converts unsupported ids.
     */
    @Override
    protected void fixArticleId(Property<String> p) {
        if (UtilText.isEmpty(p.get())) {
            p.set(getStandardFormat(getContext()));
        }
    }

    @Override
    protected Task<Money> calculatePrice(final Collection<Print> prints) {

        // Failures come back as error Results rather than exceptions: interruption becomes an
        // AsyncErr, and XTCI failures are mapped through DSErr.auto.
        return Task.create(Exec.inBackground(), () -> {
            StoreLocation location = UtilStoreLocation.getStoreLocation(getProject());

            // No price list can be requested without a store location, so the task fails with
            // NoData; showPriceDisclaimer applies the same check.
            if (location == null)
                return Result.err(new DSErr(DSErr.DSErrType.NoData));

            final XTCIService xtci = mController.getCEWE().getModule(CWMXTCIService.class).getXTCI();

            ArticleProvider articleProvider = mController.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();
            PricelistResponse response;

            try {
                response = UtilPrintTypes.getPrices(getContext(), location, xtci);
            } catch (InterruptedException e) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e));
            } catch (XTCIException e) {
                return Result.err(DSErr.auto(e));
            }
            List<Article> articleList = response.getContent().getArticles().getArticles();

            List<SupportedPrint> supportedPrints = new ArrayList<SupportedPrint>();
            for (Print print : prints) {
                // The article type is the part after the first colon, e.g.
                // DFM_InstantPrint:10x15ip gives 10x15ip. An id without a colon gives indexOf -1,
                // so the whole id is used.
                String articleType = print.articleId().get().substring(print.articleId().get().indexOf(':') + 1);
                SupportedPrint supportedPrint = new SupportedPrint();
                supportedPrint.supportedArticleType = articleType;
                supportedPrint.print = print;

                supportedPrints.add(supportedPrint);
            }

            // Each print is compared with every article in the price list. If several articles
            // share its type the last one wins, and a print with no match keeps a null price.
            for (SupportedPrint supportedPrint : supportedPrints) {
                for (Article article : articleList) {
                    if (article.getType().equals(supportedPrint.supportedArticleType)) {
                        supportedPrint.article = article;
                        supportedPrint.price = UtilProductInfo.getLowestPrice(article, articleProvider, false);
                    }
                }
            }
            Money price = null;
            // Sums unit price times quantity over matched prints only, e.g. 10 prints at 0.29 plus
            // 5 at 0.49 gives 2.90 + 2.45 = 5.35. Unmatched prints are skipped, not counted as
            // zero.
            for (SupportedPrint supportedPrint : supportedPrints) {
                if(price == null && supportedPrint.price != null) {
                    price = supportedPrint.price.mul(supportedPrint.print.quantity().get());
                } else if (supportedPrint.price != null){
                    price = price.add(supportedPrint.price.mul(supportedPrint.print.quantity().get()));
                }
            }

            // Null here means no print matched any article, which is reported as NoData rather
            // than as a zero price.
            if (price == null) {
                return Result.err(new DSErr(DSErr.DSErrType.NoData));
            }

            return Result.ok(price);
        });
    }

    @Override
    @NotInMain
    protected List<PrintType> getPrintFormats() throws InterruptedException, XTCIException {
        return UtilPrintTypes.getDfmPrintFormats(getContext(), getProject());
    }

    /**
     * The disclaimer is shown only when a store location exists, the same condition calculatePrice
     * needs to produce a price.
     */
    @Override
    protected boolean showPriceDisclaimer() {
        return UtilStoreLocation.getStoreLocation(getProject()) != null;
    }

    @Override
    protected void onCheckSuccess(CWProject<PrintCollection> project) {

        // ImageDownloader receives the waiting dialog's progress callback and moves to the next
        // state itself.
        WaitingDialog.forProgressRunnable(getContext(), true, "", callback -> {
            try {
                ImageDownloader.processOrderAndGoToNextState(getContext(), (CWProjectAbstractPrints) project, callback);
            } catch (InterruptedException e) {
            }
        });

    }

    public static String getStandardFormat(Context con) {
        return "DFM_InstantPrint:10x15ip";
    }

    /**
     * Per-print working record for calculatePrice: the type parsed from the article id, the print,
     * and the matched article with its lowest price, which stays null when nothing matches.
     */
    private class SupportedPrint {
        String supportedArticleType;
        Print print;
        Article article;
        Money price;
    }
}
