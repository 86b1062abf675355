/*
 * Builds a vertical advertisement panel in code. It has a header image and then a scroll view
 * holding a title, an HTML description with clickable links, and a row of two equally weighted
 * raised buttons ("no" and "yes"). Callers fill in the title, the description, the yes text and
 * both listeners after construction. The constructor first creates the views. It then sets
 * orientation-dependent margins on the title, the description and the button row, so those
 * children must already exist.
 */
package de.brilaro.cewe.applib.core.ui.task.ordersuccess;

import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v7.widget.AppCompatImageView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.layouts.LayoutLinear;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;

public class ViewAdvertisementCMP extends LinearLayout {

    /**
     * Supplies the context, the screen size and the orientation used for sizing.
     */
    protected UIController mController;
    private int mBackgroundColor;

    protected TextView mTitle;
    protected TextView mDescription;
    private Button mButtonYes;
    private Button mButtonNo;
    private LinearLayout mButtonLayout;
    private ImageView mHeaderView;


    public ViewAdvertisementCMP(UIController uiCtrl) {
        super(uiCtrl.getContext());

        mController = uiCtrl;
        mBackgroundColor = mController.getContext().getResources().getColor(R.color.light_background);

        createGUI();

        arrangeLayoutAccordingToOrientation();
    }

    private void createGUI() {

        setOrientation(VERTICAL);

        // Weight-0 params shared by the title and the description, so both take only their wrapped
        // height.
        LayoutParams p = new LayoutParams(LayoutParams
            .MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);

        LayoutParams buttonLP = new LayoutParams(LayoutParams
            .WRAP_CONTENT, UIProperties.dipToPix(40), 1);

        setBackgroundColor(mBackgroundColor);

        mHeaderView = new AppCompatImageView(mController.getContext());
        mHeaderView.setImageResource(R.drawable.uis_advertisement_cmp_header);
        mHeaderView.setPadding(-1, 0, 0, 0);
        // With a MATCH_PARENT width and a WRAP_CONTENT height, this keeps the image's aspect
        // ratio.
        mHeaderView.setAdjustViewBounds(true);

        LayoutParams imageLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams
            .WRAP_CONTENT);
        // Leaves 30 dp between the header and the scrolling text.
        imageLP.setMargins(0, 0, 0, UIProperties.dipToPix(30));
        addView(mHeaderView, imageLP);

        // Lets the text and the buttons scroll when they do not fit below the header.
        ScrollView scroller = new ScrollView(getContext());

        LinearLayout textOverlay = new LinearLayout(getContext());
        textOverlay.setOrientation(LinearLayout.VERTICAL);
        textOverlay.setGravity(Gravity.LEFT);

        mTitle = new TextView(mController.getContext());
        mTitle.setGravity(Gravity.CENTER_VERTICAL);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        mTitle.setTextColor(mController.getContext().getResources().getColor(R.color.photodesk_text_color));
        textOverlay.addView(mTitle, p);

        mDescription = new TextView(mController.getContext());
        mDescription.setGravity(Gravity.CENTER_VERTICAL);
        mDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        mDescription.setTextColor(mController.getContext().getResources().getColor(R.color.photodesk_text_color));
        mDescription.setLinkTextColor(getContext().getResources().getColor(R.color.href));
        // Without this, links in the parsed HTML description would not respond to taps.
        mDescription.setMovementMethod(LinkMovementMethod.getInstance());
        mDescription.setPadding(UIProperties.GetPadding() * 2, UIProperties.GetPadding(), UIProperties
            .GetPadding() * 2, UIProperties.GetPadding());
        textOverlay.addView(mDescription, p);

        // Layout params for the button layout
        LayoutParams secondP = new LayoutParams(LayoutParams
            .MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);

        mButtonLayout = new LinearLayout(getContext());
        mButtonLayout.setOrientation(HORIZONTAL);
        mButtonLayout.setPadding(0, 0, 0, 0);
        textOverlay.addView(mButtonLayout, secondP);

        scroller.addView(textOverlay, new LayoutLinear.LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT));
        addView(scroller, new LayoutLinear.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams
            .MATCH_PARENT));


        // Inflated with a null parent, so the layout params are supplied when the button is added
        // to the row.
        mButtonNo = (Button) LayoutInflater.from(getContext()).inflate(R.layout.raised_button, null);
        mButtonNo.setText(R.string.cmp_advertisement_button_no);
        mButtonNo.setGravity(Gravity.CENTER);
        mButtonNo.setTextColor(Color.WHITE);
        mButtonNo.setMaxLines(2);
        mButtonNo.setPadding(UIProperties
            .GetPadding() * 2, UIProperties.GetPadding(), UIProperties.GetPadding() * 2,
            UIProperties.GetPadding());

        // A 2 px base width plus weight 0.5 on each button splits the row evenly. In a 1000 px
        // row, 4 px is taken and the remaining 996 is split 498 each, so each button is 500 px.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(2, LayoutParams.MATCH_PARENT);
        bp.weight = 0.5f;
        mButtonLayout.addView(mButtonNo, bp);

        mButtonYes = (Button) LayoutInflater.from(getContext()).inflate(R.layout.raised_button, null);
        mButtonYes.setText("...");
        mButtonYes.setGravity(Gravity.CENTER);
        mButtonYes.setTextColor(Color.WHITE);
        mButtonYes.setMaxLines(2);
        mButtonYes.setPadding(UIProperties
            .GetPadding() * 2, UIProperties.GetPadding(), UIProperties.GetPadding() * 2,
            UIProperties.GetPadding());

        LinearLayout.LayoutParams bp2 = new LinearLayout.LayoutParams(2, LayoutParams.MATCH_PARENT);
        bp2.weight = 0.5f;
        mButtonLayout.addView(mButtonYes, bp2);

    }

    public void setTitleText(String text) {
        mTitle.setText(text);
    }

    public void setButtonYesText(int stringId) {
        mButtonYes.setText(stringId);
    }

    public void setButtonYesText(String text) {
        mButtonYes.setText(text);
    }

    public void setDescription(String text) {
        // Parses the HTML in compact mode with CustomTagHandler handling custom tags. Links become
        // clickable through the movement method set above.
        mDescription.setText(WDYHtml.fromHtml(text, Html.FROM_HTML_MODE_COMPACT, null, new CustomTagHandler()));
    }

    public void setButtonYesListener(OnClickListener listener) {
        mButtonYes.setOnClickListener(listener);
    }

    public void setButtonNoListener(OnClickListener listener) {
        mButtonNo.setOnClickListener(listener);
    }

    /**
     * In portrait, the bottom margin is width/24 and the side margin is the standard padding. In
     * landscape, the bottom is height/24 and the sides are height/12. For example, a landscape
     * height of 1080 gives 45 and 90. The top margin is always 0.
     */
    private void arrangeLayoutAccordingToOrientation() {
        int verticalSpacing;
        int sideSpacing;
        if (mController.getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            verticalSpacing = mController.getWidth() / 24;
            sideSpacing = UIProperties.GetPadding();
        } else {
            verticalSpacing = mController.getHeight() / 24;
            sideSpacing = mController.getHeight() / 12;
        }

        setMargins(sideSpacing, 0, sideSpacing, verticalSpacing, mTitle, mDescription, mButtonLayout);
    }

    public static void setMargins(int left, int top, int right, int bottom, View... views) {
        for (View v : views) {
            setMargin(v, left, top, right, bottom);
        }
    }

    public static void setMargin(View v, int left, int top, int right, int bottom) {
        // Views whose params are not MarginLayoutParams are skipped without notice. requestLayout
        // makes the new margins take effect.
        if (v.getLayoutParams() instanceof MarginLayoutParams) {
            MarginLayoutParams p = (MarginLayoutParams) v.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            v.requestLayout();
        }
    }
}
