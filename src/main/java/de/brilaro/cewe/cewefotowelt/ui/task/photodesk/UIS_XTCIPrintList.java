/*
 * Price list screen for XTCI print articles, where each print's article id is a numeric product
 * id. Ids are normalized to a supported article, and prices are summed from per-article base
 * prices on a background task. A passed check adds the project to the cart and then moves forward
 * to the shopping cart. The default format is the first supported article after ranking by a
 * priority array from resources.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.photodesk;

import android.content.Context;
import android.os.Bundle;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.AbsUIS_PrintList;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.applib.print.util.UtilXtciPrintArticles;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.collections.ArrayIndexComparator;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.text.UtilText;
import de.brilaro.property.Property;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import std.Result;
import std.annotations.NotInMain;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;

public class UIS_XTCIPrintList   extends AbsUIS_PrintList<UIController, ActivityCeweFotowelt> {

    public UIS_XTCIPrintList(UIController controller, CWProjectAbstractPrints prints)
            throws SwitchingException {
        super(controller, prints);
    }

    public UIS_XTCIPrintList(UIController controller, Bundle savedInstanceState)
            throws SwitchingException {
        super(controller, savedInstanceState);
    }

    @Override
    protected void initState(CWProject<PrintCollection> project, boolean isRestored) throws SwitchingException {
        super.initState(project, isRestored);
        // Switches the action button to the cart-add icon after the base class has set up its
        // state, matching onCheckSuccess, which adds the project to the cart.
        setIconActionButton(R.drawable.ico_common_cart_add);
    }

    @Override
    public Bundle onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void fixArticleId(Property<String> p) {
        if (UtilText.isEmpty(p.get())) {
            p.set(getStandardFormat(getContext()));
        } else {
            // A non-empty id must be a decimal product id. An unsupported id is replaced by its
            // converted counterpart, and is left unchanged when no conversion exists.
            Integer pid = Integer.valueOf(p.get());
            if (!UtilXtciPrintArticles.isSupportedPrintArticle(getContext(), pid)) {
                Integer altPid = UtilXtciPrintArticles.getConvertedSupportedPrintArticle(getContext(), pid);
                if (altPid != null) {
                    p.set("" + altPid);
                }

            }
        }
    }

    @Override
    protected void onCheckSuccess(CWProject<PrintCollection> project) {
        UtilProject.addProjectToCart(getContext(), project);
        // The project is added to the cart first, so the shopping cart screen created next already
        // contains it.
        setGoingForward(()-> new UIS_Shoppingcart<>(getController()));
    }

    public static String getStandardFormat(Context con) {
        int[] prios = con.getResources().getIntArray(R.array.xtci_print_articles_default_priority);
        List<Integer> articles = UtilXtciPrintArticles.getSupportedPrintArticles(con);
        // Orders the supported articles using the priority array from resources and returns the
        // first. 9008 is returned only when no article is supported.
        Collections.sort(articles, ArrayIndexComparator.of(prios));
        return articles.isEmpty() ? "9008" : articles.get(0) + "";//CUSTOMIZE default XTCI-Print Format
    }


    @Override
    protected Task<Money> calculatePrice(final Collection<Print> prints) {

        return Task.create(Exec.inBackground(), () -> {
            // Caches base prices by product id so several prints of one article need only one
            // lookup. For example, two prints of id 9008 with quantities 3 and 2 give p*3 + p*2
            // from a single getArticleBasePrice call.
            HashMap<Integer, Money> prices = new HashMap<Integer, Money>();
            int pid;
            Money price = null;
            Money p;
            for (final Print print : prints) {

                try {
                    pid = Integer.parseInt(print.articleId().get());
                    p = prices.get(pid);

                    if (p == null) {
                        p = mController.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider().getArticleBasePrice(pid);
                        prices.put(pid, p);
                    }
                    if (price == null) {
                        price = p.mul(print.quantity().get());
                    } else {
                        price = price.add(p.mul(print.quantity().get()));
                    }
                } catch (EntityNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Null means no print could be priced, which is reported as NoData.
            if (price == null) {
                return Result.err(new DSErr(DSErr.DSErrType.NoData));
            }
            return Result.ok(price);
        });
    }

    @Override
    @NotInMain
    protected List<PrintType> getPrintFormats() {
        return UtilPrintTypes.getXTCIPrintFormats(getContext());
    }


    @Override
    protected boolean showPriceDisclaimer() {
        return true;
    }
}
