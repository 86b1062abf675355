/*
 * Builds a disabled tile that shows the coupon refund taken from a cart's order-part costs. When
 * the gross coupon refund is non-zero, it adds a 1 dp light-gray divider and then a row with the
 * coupon title on the left and the formatted amount on the right. A zero refund leaves the tile
 * with no children. A helper turns a pair of dates into locale date text.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.core.i18n.Money;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.CostType;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ViewOrderDeliveryNCoupon extends LinearLayout {
    public ViewOrderDeliveryNCoupon(Context context, CartOrderpartsCalculations orderPartsCalculations) {
        super(context);


        // Reads the gross REFUND_COUPON cost once. Its value decides whether any rows are added.
        Money coupon = orderPartsCalculations.getCost(CostType.REFUND_COUPON).getGross();


        setBackgroundResource(R.drawable.tile);
        setEnabled(false);

        LinearLayout.LayoutParams lpV = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setOrientation(LinearLayout.VERTICAL);
        int margin = UIProperties.GetMargin();

        lpV.topMargin = margin;
        if (coupon.getValue() == 0) {
            lpV.bottomMargin = margin;
        }
        if (coupon.getValue() != 0) {
            // The divider is 1 dp high, with a margin above and below, and separates the coupon
            // row from whatever sits above the tile's content.
            View vDivider = new View(context);
            vDivider.setBackgroundColor(Color.LTGRAY);
            lpV = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIProperties.dipToPix(1));
            lpV.topMargin = margin;
            lpV.bottomMargin = margin;
            addView(vDivider, lpV);

            RelativeLayout relativeLayout = new RelativeLayout(context);

            TextView tvCouponTitle = new TextView(context);
            tvCouponTitle.setText(R.string.cart_compact_coupon);
            RelativeLayout.LayoutParams tvCouponTitleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tvCouponTitleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            tvCouponTitleParams.setMargins(margin, 0, 0, 0);

            relativeLayout.addView(tvCouponTitle, tvCouponTitleParams);


            TextView tvCouponValue = new TextView(context);

            tvCouponValue.setText(Formatter.formatMoney(context, coupon));

            RelativeLayout.LayoutParams tvCouponValueParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tvCouponValueParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            tvCouponValueParams.setMargins(0, 0, margin, 0);
            relativeLayout.addView(tvCouponValue, tvCouponValueParams);

            // The bottom margin keeps the amount row off the tile's lower edge.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = margin;

            addView(relativeLayout, lp);
        }
    }

    /**
     * Formats each date with the default-locale date format; a null date becomes an empty string.
     * Equal strings return one date, so a same-day range shows a single date. Otherwise the result
     * is "from - to"; for example, with only a from date it is that date followed by " - ".
     */
    private String getFormattedShippingTimes(Date from, Date to) {
        String fromStr = "";
        String toStr = "";
        if (from != null) {
            fromStr = SimpleDateFormat.getDateInstance().format(from);
        }
        if (to != null) {
            toStr = SimpleDateFormat.getDateInstance().format(to);
        }
        if (fromStr.equals(toStr)) {
            return fromStr;
        }
        return (fromStr + " - " + toStr);
    }
}
