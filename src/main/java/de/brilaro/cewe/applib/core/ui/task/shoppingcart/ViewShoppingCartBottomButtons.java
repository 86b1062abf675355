/*
 * Builds the cart's bottom bar, which holds a tappable "add products" text and a raised checkout
 * button. In portrait they are stacked and centred; in landscape they sit at the left and right
 * edges. initView creates both children from scratch and lays them out. The two setters keep their
 * click listeners in fields as well as attaching them, so initView can attach them again when
 * onConfigurationChanged rebuilds the bar. The constructor reads the controller's context and
 * resources, so the controller must already be usable there.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.content.res.Configuration;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;

public class ViewShoppingCartBottomButtons extends RelativeLayout {

    private Button mBtnToCheckout;
    private UIController mController;
    private TextView mAddProductView;
    private float mTextSizeBig;

    /**
     * Kept so a rebuild in initView can attach the same listener to the newly created button; null
     * until setBtnToCheckoutListener is called.
     */
    private OnClickListener mBtnToCheckoutListener;
    /**
     * Same role as the checkout listener field, for the "add products" text.
     */
    private OnClickListener mAddProductViewListener;

    public ViewShoppingCartBottomButtons(UIController controller, float textSizeBig) {
        super(controller.getContext());
        mController = controller;
        mTextSizeBig = textSizeBig;
        initView();
    }

    /**
     * Clearing the old children first means each call, including the one after a configuration
     * change, leaves exactly one text view and one button.
     */
    private void initView() {
        removeAllViews();

        final int mediumMargin = UIProperties.dipToPix(12);
        final int largeMargin = UIProperties.dipToPix(24);
        boolean portrait = true;
        // The landscape layout is used only when the display is wider than tall and at least 800
        // pixels wide; e.g. 1280x800 and 800x480 give landscape, while 700x400 stays on the
        // portrait layout.
        if (getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels)
            if (getResources().getDisplayMetrics().widthPixels >= 800)
                portrait = false;

        mAddProductView = new TextView(getContext());
        mAddProductView.setText(getContext().getResources().getString(R.string.ec_basket_add_products));
        mAddProductView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        // A fixed id is needed because the button's BELOW rule in portrait refers to this view by
        // id.
        mAddProductView.setId(124);
        mAddProductView.setTextColor(getContext().getResources().getColor(R.color.href));

        final float textSize = UIProperties.pt(10, 10, 9, 8);
        final int verticalPadding = UIProperties.dipToPix(15);
        final int horizontalPadding = UIProperties.dipToPix(75);
        mBtnToCheckout = (Button) LayoutInflater.from(getContext())
                .inflate(R.layout.raised_button, null);
        mBtnToCheckout.setText(mController.getResources().getString(R.string.ec_basket_go_to_checkout));
        mBtnToCheckout.setId(2412);

        mBtnToCheckout.setTextColor(Color.WHITE);
        mBtnToCheckout.setAllCaps(false);
        mBtnToCheckout.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize);
        mBtnToCheckout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (portrait) {
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_TOP);
            params.setMargins(mediumMargin, largeMargin, mediumMargin, largeMargin);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.setMargins(mediumMargin, largeMargin, mediumMargin, largeMargin);
        }

        addView(mAddProductView, params);

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (portrait) {
            params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Places the button under the text; its top margin is zero here because the text
            // already has a large bottom margin.
            params2.addRule(RelativeLayout.BELOW, mAddProductView.getId());
            params2.setMargins(mediumMargin, 0, mediumMargin, largeMargin);
        } else {
            params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params2.addRule(RelativeLayout.CENTER_VERTICAL);
            params2.setMargins(mediumMargin, largeMargin, mediumMargin, largeMargin);
        }

        addView(mBtnToCheckout, params2);

        // Reattaches listeners stored before a rebuild; on the first call from the constructor
        // both are still null, so nothing is attached.
        if(mAddProductViewListener != null){
            mAddProductView.setOnClickListener(mAddProductViewListener);
        }

        if(mBtnToCheckoutListener != null){
            mBtnToCheckout.setOnClickListener(mBtnToCheckoutListener);
        }

    }

    public void setBtnToCheckoutListener(OnClickListener listener){
        mBtnToCheckoutListener = listener;
        // Attaching directly as well is possible because the button already exists once the
        // constructor has run.
        mBtnToCheckout.setOnClickListener(listener);
    }

    public void setAddProductViewClickListener(OnClickListener listener){
        mAddProductViewListener = listener;
        mAddProductView.setOnClickListener(listener);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recreating both children re-evaluates the portrait/landscape choice with the new display
        // size.
        initView();
    }
}
