/*
 * Builds a vertical checkout footer: a row with the bold total label, a price disclaimer below it
 * and the formatted price on the right, then two agreement checkboxes (terms and privacy) whose
 * links open info dialogs, and a buy button, with separators between the parts. The button text
 * stays dimmed until every visible checkbox is checked. A click reaches the registered
 * TermsAndBuyListener only when that condition holds, and it disables the button, so enableBtnBuy
 * must be called before another purchase can start. disableTerms hides both checkboxes and
 * relabels the button as a next step. setModel fills in the price after construction.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.CheckBoxWithLinkText;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.info.UtilInfoDialogs;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Country;
import de.brilaro.core.i18n.Money;

import org.slf4j.LoggerFactory;

/**
 * Zeigt den Gesamtpreis des Warenkorbs und die Checkboxen an, mit denen der Benutzer zuvor den AGB's und der
 * Datenschutzerklärung zustimmen muss
 */
public class ViewTotalNTerms extends LinearLayout {


    private CheckBoxWithLinkText mCbTerms;
    private CheckBoxWithLinkText mCbPrivacy;
    private Button mBtnBuy;

    /**
     * Stays null until setListener is called; until then buy clicks never reach onBuy and only set
     * the checkbox errors.
     */
    private TermsAndBuyListener mListener;
    private TextView mTvPrice;
    private TextView mTvPriceDesc;
    private UIController mController;

    public enum BUY_BUTTON_ALIGNMENT {
        RIGHT,
        CENTER
    }

    public interface TermsAndBuyListener {
        public boolean readyToOrder();
        public void onBuy();
    }

    /**
     * textSize applies to the total label and the price. buttonAlignment picks the button's
     * position rule; a null value matches neither branch, so no horizontal rule is added and the
     * button keeps RelativeLayout's default left placement.
     */
    public ViewTotalNTerms(final UIController controller, float textSize, BUY_BUTTON_ALIGNMENT buttonAlignment) {
        super(controller.getContext());
        mController = controller;
        this.setEnabled(false);
        this.setOrientation(LinearLayout.VERTICAL);
        int marginLeftRight;

        // On tablets the margin is doubled. This one value is reused as padding for the total row
        // and both checkboxes and as the button's top margin and right margin.
        if(UIProperties.IsScreenTablet())
            marginLeftRight = UIProperties.GetMargin()*2;
        else
            marginLeftRight = UIProperties.GetMargin();

        RelativeLayout rlTotal = new RelativeLayout(getContext());
        rlTotal.setPadding(marginLeftRight, marginLeftRight, marginLeftRight, marginLeftRight);
        rlTotal.setBackgroundColor(this.getContext().getResources().getColor(R.color.light_background));


        RelativeLayout.LayoutParams rlTotalDesc = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlTotalDesc.addRule(RelativeLayout.ALIGN_PARENT_LEFT);


        mTvPriceDesc = new TextView(getContext());
        // A fixed id is required because the disclaimer's BELOW rule refers to this view by id;
        // without an id RelativeLayout cannot place the disclaimer under the label.
        mTvPriceDesc.setId(12);
        mTvPriceDesc.setText(controller.getContext().getString(R.string.cart_compact_total));
        mTvPriceDesc.setTextSize(textSize);
        mTvPriceDesc.setTypeface(null, Typeface.BOLD);
        rlTotal.addView(mTvPriceDesc, rlTotalDesc);

        RelativeLayout.LayoutParams lpDisclaimer = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpDisclaimer.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpDisclaimer.addRule(RelativeLayout.BELOW, mTvPriceDesc.getId());
        TextView tvDisclaimer = new TextView(getContext());
        tvDisclaimer.setTextColor(getContext().getResources().getColor(R.color.textGray));
        tvDisclaimer.setAlpha(0.7f);
        tvDisclaimer.setText(PriceDisclaimer.getPriceDisclaimer(mController, PriceDisclaimer.DisclaimerType.CHECKOUT, false, false));
        rlTotal.addView(tvDisclaimer, lpDisclaimer);


        mTvPrice = new TextView(getContext());
        mTvPrice.setTextSize(textSize);
        mTvPrice.setTypeface(null, Typeface.BOLD);
        RelativeLayout.LayoutParams rlTotalPrice = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Only a right-alignment rule is set, so the price shares the top line of the row with the
        // left-aligned label.
        rlTotalPrice.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        rlTotal.addView(mTvPrice, rlTotalPrice);
        this.addView(rlTotal, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addSeparator();

        mCbTerms = new CheckBoxWithLinkText(this.getContext());

        mCbTerms.setHint(getTermsConditionsAgreement(this.getContext()));

        mCbTerms.setLinkClickedAction(() -> {
            UtilInfoDialogs.showTermsDialog(getContext());
        });

        // Each check or uncheck recomputes the buy button's text color through updateTextColor.
        mCbTerms.setCheckedChangedAction(this::updateTextColor);

        this.mCbTerms.setPadding(marginLeftRight, marginLeftRight, marginLeftRight, marginLeftRight);
        this.mCbTerms.setBackgroundResource(R.color.light_background);
        this.addView(mCbTerms, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));


        addSeparator();

        mCbPrivacy = new CheckBoxWithLinkText(this.getContext());

        mCbPrivacy.setHint(getContext().getString(R.string.sc_privacy_policy_agreement));

        mCbPrivacy.setLinkClickedAction(() -> {
            UtilInfoDialogs.showPrivacyPolicyDialog(getContext());
        });

        mCbPrivacy.setCheckedChangedAction(this::updateTextColor);

        this.mCbPrivacy.setPadding(marginLeftRight, marginLeftRight, marginLeftRight, marginLeftRight);
        this.mCbPrivacy.setBackgroundResource(R.color.light_background);
        this.addView(mCbPrivacy, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        RelativeLayout relativeLayoutBuy = new RelativeLayout(this.getContext());

        float textSizePixels = UIProperties.pt(10, 10, 9, 8);
        int paddingUpDown = UIProperties.dipToPix(15);
        int paddingLeftRight = UIProperties.dipToPix(75);

        // Inflating with a null parent discards the root layout params from the XML; lpBuy
        // supplies the params when the button is added.
        mBtnBuy = (Button) LayoutInflater.from(getContext()).inflate(R.layout.raised_button, null);
        mBtnBuy.setText(controller.getResources().getString(R.string.button_buy));
        mBtnBuy.setId(2412);
        mBtnBuy.setTextColor(Color.WHITE);
        mBtnBuy.setAllCaps(false);
        // COMPLEX_UNIT_PT makes the value count as points, whatever the variable name says.
        mBtnBuy.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSizePixels);

        mBtnBuy.setPadding(paddingLeftRight, paddingUpDown, paddingLeftRight, paddingUpDown);
        // Sets the starting text color from the checkbox state as it is right after construction.
        updateTextColor();
        mBtnBuy.setOnClickListener((View v) -> {
            // A hidden checkbox counts as accepted. The button is disabled before onBuy, so
            // repeated taps cannot start a second order until enableBtnBuy runs.
            if (mListener != null && ((mCbTerms.getVisibility() == GONE) || mCbTerms.isChecked()) && ((mCbPrivacy.getVisibility() == GONE) || mCbPrivacy.isChecked())) {
                mBtnBuy.setEnabled(false);
                mListener.onBuy();
            }



            // These errors are set on every click, even after a successful buy and even for hidden
            // boxes. They depend only on isChecked, and a checked box has its error cleared by
            // passing null.
            mCbTerms.setError(!mCbTerms.isChecked() ? getContext().getString(R.string.error_agbnotaccepted) : null);
            mCbPrivacy.setError(!mCbPrivacy.isChecked() ? getContext().getString(R.string.error_privacy_policy_not_accepted) : null);
        });

        RelativeLayout.LayoutParams lpBuy = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpBuy.topMargin = marginLeftRight;
        if (buttonAlignment == BUY_BUTTON_ALIGNMENT.CENTER) {
            lpBuy.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        } else if (buttonAlignment == BUY_BUTTON_ALIGNMENT.RIGHT) {
            lpBuy.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            // The right margin applies only to RIGHT; CENTER needs no side margin.
            lpBuy.rightMargin = marginLeftRight;
        }
        relativeLayoutBuy.addView(mBtnBuy, lpBuy);
        this.addView(relativeLayoutBuy, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Blendet die Agb's und die Datenschutz-Checkbox aus oder wieder ein
     * @param bDisable
     */
    public void disableTerms(boolean bDisable) {
        // Hidden checkboxes count as accepted in both updateTextColor and the click handler, so
        // hiding them makes the button fully active and labels it "next" instead of "buy".
        if (bDisable) {
            mCbTerms.setVisibility(GONE);

            mCbPrivacy.setVisibility(GONE);

            mBtnBuy.setText(this.getContext().getResources().getString(R.string.button_next));
        } else {
            mCbPrivacy.setVisibility(VISIBLE);

            mCbTerms.setVisibility(VISIBLE);

            mBtnBuy.setText(this.getContext().getResources().getString(R.string.button_buy));
        }
        // Visibility feeds into the color rule, so the color has to be recomputed after it
        // changes.
        updateTextColor();
    }

    /**
     * Adds a full-width divider 1 dp high in the controller's default background color, appended
     * at the current end of this vertical layout.
     */
    protected void addSeparator() {
        View listSplitter = new View(getContext());
        int color = mController.getDefaultColorBackground();
        listSplitter.setBackgroundColor(color);
        addView(listSplitter, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIProperties.dipToPix(1)));

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

    }

    /**
     * Dimmt den Text des Kaufen-Buttons, solange eine sichtbare Terms/Privacy-Checkbox nicht angehakt ist.
     */
    private void updateTextColor(){
        if( ( ( mCbTerms.getVisibility() == GONE ) || mCbTerms.isChecked() ) &&
                ( ( mCbPrivacy.getVisibility() == GONE ) || ( mCbPrivacy.isChecked() ) ) ) {
            mBtnBuy.setTextColor(Color.WHITE);
        } else {
            // Alpha 51 of 255 gives white at about 20 % opacity, so the button looks inactive
            // without being disabled.
            mBtnBuy.setTextColor(Color.argb(51, 255, 255, 255));
        }
    }

    public void setListener(TermsAndBuyListener l) {
        mListener = l;
    }


    /**
     * Setzt den angezeigten Gesamtpreis
     *
     * @param price
     */
    public void setModel(Money price) {
        // The amount is formatted by Formatter.formatMoney for this view's context and replaces
        // the text shown on the right of the total row.
        mTvPrice.setText(Formatter.formatMoney(this.getContext(), price));
    }

    public void enableBtnBuy() {
        mBtnBuy.setEnabled(true);
    }

    /**
     * Returns the button's top edge in screen coordinates, which getLocationOnScreen writes into
     * location[1].
     */
    public int getBuyButtonY() {
        if (mBtnBuy != null) {
            int[] location = new int[2];
            mBtnBuy.getLocationOnScreen(location);
            return location[1];
        }
        return 0;
    }

    /**
     * Static, so it looks up the controller through UIController.getInstance(context) instead of
     * using the mController field.
     */
    private static String getTermsConditionsAgreement(Context context) {
        String agbText = context.getResources().getString(R.string.sc_termsconditions_agreement);
        try {
            Iterable<Country> countries = UIController.getInstance(context).getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider().getCountries();
            boolean containsNL = false;
            // The loop sets the flag if any country id equals "NL". With NL present the result is
            // the base text, a space, addon 1, a space, then addon 2.
            for (Country country : countries) {
                if (country.getId().equals("NL"))
                    containsNL = true;
            }
            if (containsNL) {
                agbText += " " + context.getResources().getString(R.string.sc_termsconditions_agreement_NL_addon_1) + " "
                        + context.getResources().getString(R.string.sc_termsconditions_agreement_NL_addon_2);
            }
        } catch(EntityNotFoundException e) {
            LoggerFactory.getLogger(ViewTotalNTerms.class).warn("failed to get terms", e);
        }
        return agbText;
    }

}
