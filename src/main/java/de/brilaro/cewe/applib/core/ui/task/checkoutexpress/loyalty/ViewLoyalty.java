/*
 * Builds a vertical form with one numeric, single-line text field, prefilled from the model's
 * stored membership number. The dialog reads the trimmed entry back through getNumber, and the
 * static helper returns the same stored number as the text of the overview entry.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.loyalty;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelLoyaltyProgram;
import de.brilaro.cewe.xtci.model.LoyaltyPartnerData;

/**
 * The form of the loyalty program: the user's membership number.
 */
public class ViewLoyalty extends LinearLayout {

    private final EditText mNumber;

    public ViewLoyalty(Context context, ModelLoyaltyProgram model) {
        super(context);
        setOrientation(VERTICAL);
        int padding = UIProperties.GetPadding();
        // Three paddings on the left, top and right but only one at the bottom; for example, a
        // padding of 8 gives 24, 24, 24 and 8.
        setPadding(3 * padding, 3 * padding, 3 * padding, padding);
        mNumber = new EditText(context);
        mNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        mNumber.setSingleLine(true);
        LoyaltyPartnerData data = model.getLoyaltyPartnerData();
        // With no stored data or no number, the field starts empty instead of failing on null.
        mNumber.setText(data == null || data.getNumber() == null ? "" : data.getNumber());
        addView(mNumber, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public String getNumber() {
        // The text is trimmed, so an entry of only spaces comes back empty, and
        // showLoyaltySelection treats empty as clearing the membership.
        return mNumber.getText().toString().trim();
    }

    /**
     * The text of the loyalty entry: the membership number, or empty while there is none.
     */
    public static String getProgramOptionString(Context context, ModelLoyaltyProgram model) {
        LoyaltyPartnerData data = model.getLoyaltyPartnerData();
        return data == null || data.getNumber() == null ? "" : data.getNumber();
    }
}
