package de.brilaro.cewe.applib.core.ui.model;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import org.slf4j.LoggerFactory;

/**
 * The note below prices: whether they include VAT, whether shipping comes on top, and where the
 * full price list is.
 */
public final class PriceDisclaimer {

    /**
     * Where the note is shown.
     */
    public enum DisclaimerType {
        NORMAL, NONE, CART, CHECKOUT, PRICELIST, PRODUCT_DETAILS
    }

    private PriceDisclaimer() {
    }

    public static String getPriceDisclaimer(UIController controller, DisclaimerType type, boolean withPriceListHint) {
        return getPriceDisclaimer(controller, type, withPriceListHint, true);
    }

    /**
     * @param withPriceListHint true to point to the price list (where tapping the note opens it)
     * @param withShipping      false to leave out the note on shipping costs
     * @return the note, empty for {@link DisclaimerType#NONE}
     */
    public static String getPriceDisclaimer(UIController controller, DisclaimerType type, boolean withPriceListHint, boolean withShipping) {
        if (type == DisclaimerType.NONE) {
            return "";
        }
        Context context = controller.getContext();
        boolean inclVat = true;
        try {
            inclVat = controller.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider().pricesIncludesVAT();
        } catch (EntityNotFoundException e) {
            LoggerFactory.getLogger(PriceDisclaimer.class).warn("the product data tells nothing about VAT", e);
        }
        StringBuilder note = new StringBuilder(context.getString(inclVat ? R.string.price_disclaimer_incl_vat : R.string.price_disclaimer_excl_vat));
        if (withShipping && type != DisclaimerType.CHECKOUT && context.getResources().getBoolean(R.bool.show_shipping_costs)) {
            note.append(' ').append(context.getString(R.string.price_disclaimer_plus_shipping));
        }
        if (withPriceListHint) {
            note.append(' ').append(context.getString(R.string.price_disclaimer_price_list));
        }
        return note.toString();
    }

    /**
     * @return the short form of the note, for narrow screens
     */
    public static String getShortDisclaimer(Context context, DisclaimerType type, boolean withPriceListHint) {
        if (type == DisclaimerType.NONE) {
            return "";
        }
        String note = context.getString(R.string.price_disclaimer_short);
        return withPriceListHint ? note + ' ' + context.getString(R.string.price_disclaimer_price_list) : note;
    }

    /**
     * @param onClick what tapping the note does (e.g. open the price list), or null: then the note
     *                has no hint to the price list
     * @return a small text view with the short form of the note
     */
    public static View createPricedisclaimerFootnoteView(Context context, View.OnClickListener onClick, DisclaimerType type) {
        TextView view = new TextView(context);
        int pad = UIProperties.dipToPix(10);
        view.setPadding(pad, pad, pad, pad);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        view.setText(getShortDisclaimer(context, type, onClick != null));
        if (onClick != null) {
            view.setOnClickListener(onClick);
        }
        return view;
    }
}
