/*
 * Builds the vertical order-success panel: a title hidden until set, a description, and, in
 * appstore builds only, a clickable rating line. Callers can append an extra ViewGroup below
 * these. The padding and the margins are derived once, at construction, from the controller's size
 * and orientation. The rating tap clears the unconfirmed-orders token and then opens the app
 * store.
 */
package de.brilaro.cewe.applib.core.ui.task.ordersuccess;

import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.UnconfirmedOrdersToken;
import de.brilaro.cewe.applib.core.utils.Compat;

public class ViewOrderSuccess extends LinearLayout {

    protected UIController mController;
    private int mBackgroundColor;

    protected TextView mTitle;
    protected TextView mDescription;
    protected TextView mRating;
    /**
     * Holds only the most recently added extra layout.
     */
    protected ViewGroup mExtraLayout;

    public ViewOrderSuccess(UIController uiCtrl) {
        super(uiCtrl.getContext());

        mController = uiCtrl;
        mBackgroundColor = mController.getContext().getResources().getColor(R.color.light_background);

        createGUI();

        arrangeLayoutAccordingToOrientation();
    }

    private void createGUI() {

        setOrientation(VERTICAL);

        LayoutParams p = new LayoutParams(LayoutParams
            .MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);

        setBackgroundColor(mBackgroundColor);

        mTitle = new TextView(mController.getContext());
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        mTitle.setTextColor(mController.getContext().getResources().getColor(R.color.photodesk_text_color));
        addView(mTitle, p);

        // The title stays GONE until setTitleText makes it visible.
        mTitle.setVisibility(View.GONE);

        mDescription = new TextView(mController.getContext());
        mDescription.setGravity(Gravity.CENTER);
        mDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        mDescription.setTextColor(mController.getContext().getResources().getColor(R.color.photodesk_text_color));
        addView(mDescription, p);

        // The rating line is created only when the build appstore value differs from
        // "BILLINGADDRESS_OR_DIRECT". Otherwise mRating stays null, which setRatingEnabled checks
        // for.
        boolean isAppstoreBuild =
            !((AbsActivityCewe) mController.getActivity()).getWDYApplication().getBuildAppstore().equals("BILLINGADDRESS_OR_DIRECT");
        if (isAppstoreBuild) {
            mRating = new TextView(mController.getContext());
            mRating.setGravity(Gravity.CENTER);
            mRating.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            mRating.setTextColor(getResources().getColor(R.color.href));
            mRating.setText(R.string.sc_completed_order_rateIt_button);
            mRating.setOnClickListener((v) -> {
                // The token is cleared before the store opens.
                UnconfirmedOrdersToken.removeUnconfirmed();
                Compat.openAppStore(((AbsActivityCewe) mController.getActivity()));
            });
            addView(mRating, p);
        }
    }

    /**
     * Appends the view after all existing children with a 50 dp top margin. Each call adds another
     * child and replaces the stored reference.
     */
    public void addExtraLayout(ViewGroup extra) {
        LayoutParams p2 = new LayoutParams(LayoutParams
            .MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);
        p2.setMargins(0, UIProperties.dipToPix(50), 0, 0);
        mExtraLayout = extra;
        addView(mExtraLayout, p2);
    }

    public void setTitleText(String text) {
        mTitle.setText(text);
        mTitle.setVisibility(View.VISIBLE);
    }

    public void setDescription(String text) {
        mDescription.setText(text);
    }

    public void setRatingEnabled(boolean enabled) {
        if (mRating != null) {
            mRating.setVisibility(enabled ? VISIBLE : GONE);
        }

    }

    /**
     * In portrait, width/24 and width/12 are used; in landscape, the height is used. For example,
     * a portrait width of 1080 gives 45 and 90. The panel is padded on the left, top and right
     * only, and the title and description get the bottom margin.
     */
    private void arrangeLayoutAccordingToOrientation() {
        int verticalSpacing;
        int sideSpacing;
        if (mController.getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            verticalSpacing = mController.getWidth() / 24;
            sideSpacing = mController.getWidth() / 12;
        } else {
            verticalSpacing = mController.getHeight() / 24;
            sideSpacing = mController.getHeight() / 12;
        }

        setPadding(sideSpacing, sideSpacing, sideSpacing, 0);
        setMargins(0, 0, 0, verticalSpacing, mTitle, mDescription);
    }

    public static void setMargins(int left, int top, int right, int bottom, View... views) {
        for (View v : views) {
            setMargin(v, left, top, right, bottom);
        }
    }

    /**
     * Skips views whose params lack margins, and requests a new layout otherwise.
     */
    public static void setMargin(View v, int left, int top, int right, int bottom) {
        if (v.getLayoutParams() instanceof MarginLayoutParams) {
            MarginLayoutParams p = (MarginLayoutParams) v.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            v.requestLayout();
        }
    }
}
