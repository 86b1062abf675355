/*
 * Lists the cart's coupons and lets the user add one. The constructor builds a rows area above a
 * code field with an OK button, and setPrice rebuilds the rows from the coupon list in the cart
 * properties. Adding runs the server check as a background task through GCD. On success, or on a
 * coupon-specific error, add appends the coupon to the cart properties, empties the field and
 * calls onChangeCoupon. Removal is only reported through onDeleteCoupon, so the listener has to
 * take the coupon out of the cart and call setPrice again.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery;

import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.CouponCampaign;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.i18n.Money;

import java.util.ArrayList;
import java.util.Map;

/**
 * The coupons of the cart: one row per entered coupon (with its refund and a remove button) and a
 * field to enter another code, which the order server checks before it goes into the cart.
 */
public class ViewControllerCoupon extends LinearLayout {

    /**
     * onChangeCoupon follows each added coupon; onDeleteCoupon carries the code of the row whose
     * delete button was pressed.
     */
    public interface IViewCoupon {
        void onChangeCoupon();

        void onDeleteCoupon(String code);
    }

    private final UIController mController;
    private final LinearLayout mRows;
    private final EditText mCode;
    /**
     * May stay null; every call through it checks for null first, so the view works before
     * setListener is called.
     */
    private IViewCoupon mListener;

    public ViewControllerCoupon(UIController controller) {
        super(controller.getContext());
        mController = controller;
        setOrientation(VERTICAL);
        int padding = UIProperties.GetPadding();
        setPadding(padding, padding, padding, padding);

        mRows = new LinearLayout(getContext());
        mRows.setOrientation(VERTICAL);
        addView(mRows);

        LinearLayout input = new LinearLayout(getContext());
        input.setOrientation(HORIZONTAL);
        mCode = new EditText(getContext());
        mCode.setSingleLine(true);
        mCode.setHint(R.string.cart_compact_coupon);
        // Width 0 with weight 1 lets the field take all the width the OK button leaves.
        input.addView(mCode, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        Button add = new Button(getContext());
        add.setText(R.string.button_ok);
        // Trimming turns a code of only spaces into an empty string, which addCoupon then ignores.
        add.setOnClickListener(v -> addCoupon(mCode.getText().toString().trim()));
        input.addView(add);
        addView(input);
        // Fills the rows at once from the cart, with no refunds shown yet since the map is null.
        setPrice(null);
    }

    public void setListener(IViewCoupon listener) {
        mListener = listener;
    }

    /**
     * Shows the coupons of the cart with their refunds (by coupon code; missing ones show none).
     */
    public void setPrice(Map<String, Money> refundByCode) {
        // Rows are rebuilt from scratch on each call, so calling it after any change of the cart's
        // coupon list brings the view in line.
        mRows.removeAllViews();
        ArrayList<CouponData> coupons = mController.getCEWE().getModule(CWMCart.class).getProperties().getCouponData();
        // With no coupon list in the cart the rows simply stay empty.
        if (coupons == null) {
            return;
        }
        for (CouponData coupon : coupons) {
            final String code = coupon.getCampaign().getCode();
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = new TextView(getContext());
            // Coupons without a name, like the code-only ones built in onFailed, are shown by
            // their code.
            name.setText(coupon.getName() != null ? coupon.getName() : code);
            row.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            // A null map, or a code missing from it, shows the row without a price.
            Money refund = refundByCode == null ? null : refundByCode.get(code);
            if (refund != null) {
                TextView price = new TextView(getContext());
                price.setText(Formatter.formatMoney(getContext(), refund));
                row.addView(price);
            }
            Button remove = new Button(getContext());
            remove.setText(R.string.delete);
            // The listener is read at click time, so one set after setPrice still gets the event.
            remove.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onDeleteCoupon(code);
                }
            });
            row.addView(remove);
            mRows.addView(row);
        }
    }

    /**
     * Checks the code with the order server and adds the coupon to the cart.
     */
    private void addCoupon(final String code) {
        if (code.isEmpty()) {
            return;
        }
        final XTCIService xtci = mController.getCEWE().getModule(CWMXTCIService.class).getXTCI();
        // Runs both server calls in sequence off the calling thread. The campaign from the check
        // is needed to ask for the coupon data, and an exception from either call ends in
        // onFailed.
        GCD.submit("coupon-check", () -> {
            CouponCampaign campaign = xtci.checkCoupon(code);
            return xtci.getCouponData(code, campaign);
        }).addCallback(new PostFutureCallback<CouponData>() {
            @Override
            protected void onCompleted(CouponData data) {
                add(data);
            }

            @Override
            protected void onFailed(Throwable t) {
                if (XTCIException.isCouponException(t)) {
                    // the checkout's calculation turns the code down again and shows the coupon's
                    // message, as for any coupon the order server rejects
                    CouponCampaign campaign = new CouponCampaign();
                    campaign.setCode(code);
                    CouponData data = new CouponData();
                    data.setCampaign(campaign);
                    add(data);
                } else {
                    DefaultFutureManager.showExceptionDialog(mController, t, null, null, null);
                }
            }
        });
    }

    private void add(CouponData data) {
        CEWECartProperties properties = mController.getCEWE().getModule(CWMCart.class).getProperties();
        // A cart without a coupon list gets a new one, so the first coupon starts the list; the
        // list is set back on the properties either way.
        ArrayList<CouponData> coupons = properties.getCouponData() == null ? new ArrayList<>() : properties.getCouponData();
        coupons.add(data);
        properties.setCouponData(coupons);
        // Cleared only after a coupon went in, so a failed check keeps the typed code for another
        // try.
        mCode.setText("");
        if (mListener != null) {
            mListener.onChangeCoupon();
        }
    }
}
