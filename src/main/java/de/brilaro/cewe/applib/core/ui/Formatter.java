package de.brilaro.cewe.applib.core.ui;

import android.content.Context;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.core.i18n.Money;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Texts of prices and order settings as the screens show them.
 */
public final class Formatter {
    private Formatter() {
    }

    /**
     * The price in the currency format of the user's language, e.g. "19,99 €".
     */
    public static String formatMoney(Context context, Money money) {
        return formatMoney(context, money, Asterisks.LEVEL_NONE);
    }

    /**
     * The price with its footnote mark, e.g. "19,99 €*".
     */
    public static String formatMoney(Context context, Money money, Asterisks level) {
        return format(context, money) + level.getMark();
    }

    /**
     * @param noBasePrice the price is an extra on top of the base price, shown as "+ 5,00 €"
     */
    public static String formatMoney(Context context, Money money, Asterisks level, boolean noBasePrice) {
        return (noBasePrice ? "+ " : "") + formatMoney(context, money, level);
    }

    /**
     * @param overall whether the price is the overall price; that does not change the text
     */
    public static String formatMoney(Context context, Money money, Asterisks level, boolean noBasePrice, boolean overall) {
        return formatMoney(context, money, level, noBasePrice);
    }

    /**
     * The lowest of several prices, e.g. "from 19,99 €*".
     */
    public static String formatMoneyOf(Context context, Money money, Asterisks level) {
        return formatMoneyOf(context, money, level, false);
    }

    public static String formatMoneyOf(Context context, Money money, Asterisks level, boolean noBasePrice) {
        return "from " + formatMoney(context, money, level, noBasePrice);
    }

    /**
     * @param withTax whether the price includes the tax; that does not change the text
     */
    public static String formatMoneyOf(Context context, Money money, Asterisks level, boolean noBasePrice, boolean withTax) {
        return formatMoneyOf(context, money, level, noBasePrice);
    }

    private static String format(Context context, Money money) {
        Locale locale = context.getResources().getConfiguration().locale;
        NumberFormat format = NumberFormat.getCurrencyInstance(locale != null ? locale : Locale.getDefault());
        try {
            format.setCurrency(Currency.getInstance(money.getCurrency().name()));
        } catch (IllegalArgumentException e) {
            // a currency that Java does not know keeps the format's own symbol
        }
        BigDecimal amount = BigDecimal.valueOf(money.getValue()).divide(BigDecimal.valueOf(money.getSubunit().getDivisor()));
        return format.format(amount);
    }

    /**
     * The name of the shipment method in the product data, else its own name.
     */
    public static String formatShipmentMethod(Context context, CWResources resources, ShipmentMethod method) {
        try {
            return resources.getArticleProvider().getNameForShipmentMethod(method);
        } catch (EntityNotFoundException e) {
            return readable(method.name());
        }
    }

    /**
     * The delivery type as a word, e.g. "Mail order".
     */
    public static String formatDeliveryType(Context context, CWResources resources, DeliveryType type) {
        return readable(type.name());
    }

    private static String readable(String constant) {
        String s = constant.replace('_', ' ').toLowerCase(Locale.ROOT);
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
