/*
 * Shows one cart project as a row: the quantity and title at top left, a grey description below
 * them, and the total price at top right. The constructor builds and positions the three text
 * views once, and setModel only fills them, hiding the price when the model has none.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart;

import android.content.Context;
import android.text.TextUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelProject;

public class ViewOrderProject extends RelativeLayout {
    private ModelProject mModel;
    private TextView mTitle;
    private TextView mDescription;
    private TextView mTotalPrice;
    /**
     * Next id handed out by nid(). The price, title and description get 1234, 1235 and 1236, in
     * that order, and the LEFT_OF and BELOW rules depend on these ids.
     */
    private int mNid = 1234;
    private boolean mShowQuantity = true;

    public ViewOrderProject(Context context) {
        super(context);
        int margin;
        if (UIProperties.IsScreenTablet())
            margin = UIProperties.GetMargin() * 2;
        else
            margin = UIProperties.GetMargin();

        // ViewExpressCheckoutShoppingCart replaces this padding with its own values after creating
        // the row.
        setPadding(margin, margin, margin, 0);

        mTotalPrice = new TextView(getContext());
        mTotalPrice.setId(nid());
        mTotalPrice.setSingleLine(true);
        mTotalPrice.setSelected(true);
        mTotalPrice.setTextSize(16.0F);
        LayoutParams lParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lParams2.addRule(ALIGN_PARENT_RIGHT);
        lParams2.addRule(ALIGN_PARENT_TOP);
        addView(mTotalPrice, lParams2);
        mTotalPrice.setVisibility(GONE);

        mTitle = new TextView(getContext());
        mTitle.setId(nid());

        mTitle.setSelected(true);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);


        mTitle.setTextSize(16.0F);
        LayoutParams layParams4 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layParams4.addRule(ALIGN_PARENT_LEFT);
        layParams4.addRule(ALIGN_PARENT_TOP);
        layParams4.addRule(LEFT_OF, mTotalPrice.getId());
        addView(mTitle, layParams4);

        mDescription = new TextView(getContext());
        mDescription.setId(nid());

        mDescription.setTextColor(getContext().getResources().getColor(R.color.textGray));
        mDescription.setAlpha(0.7f);
        mDescription.setPadding(0, 0, margin, 0);
        RelativeLayout.LayoutParams layParams3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layParams3.addRule(ALIGN_PARENT_LEFT);
        layParams3.addRule(LEFT_OF, mTotalPrice.getId());
        layParams3.addRule(BELOW, mTitle.getId());
        addView(mDescription, layParams3);
    }

    /**
     * Affects only later setModel calls, so set it before setModel to drop the quantity prefix.
     */
    public void setShowQuantity(boolean ok) {
        mShowQuantity = ok;
    }

    private int nid() {

        return mNid++;
    }

    public void setModel(ModelProject model) {

        mModel = model;

        // With the quantity shown, a model with quantity 3 and title Poster displays "3× Poster".
        if (mShowQuantity) {
            mTitle.setText(model.getQuantity() + "× " + model.getTitle());
        } else {

            mTitle.setText(model.getTitle());
        }
        // A null price hides the price view, so a reused row does not keep an old price.
        if (model.getTotalPrice() != null) {
            mTotalPrice.setText(model.getTotalPrice());
            mTotalPrice.setVisibility(VISIBLE);
        } else {
            mTotalPrice.setVisibility(GONE);
        }

        String description = model.getDescription();
        // Removes only one trailing newline, so "Matte\n\n" still ends with one newline. The
        // description must be non-null, because endsWith is called on it.
        if (description.endsWith("\n")) {
            description = description.substring(0, description.length() - 1);
        }

        mDescription.setText(description);
    }

    public ModelProject getModel() {
        return mModel;
    }
}
