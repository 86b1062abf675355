/*
 * Combines a checkbox and link-capable text in a horizontal row inside a frame. Tapping the text
 * toggles the box, while tapping an embedded link runs a separate action. setHint builds the
 * clickable text through UtilSpanned, wiring link taps to mLinkClickedAction and other text taps
 * to a toggle of the checkbox. Every change of the checkbox, from a tap or from setChecked, runs
 * the change action and then clears any error highlight set through setError.
 */
package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.UtilSpanned;

/**
 * This view is a combination of a standard CheckBox and a {@link TextView} which has {@link
 * android.text.style.ClickableSpan}. The inner text is vertical centered related to the CheckBox.
 * The view can show an optional error where the layout background is colored according to the error.
 */
public class CheckBoxWithLinkText extends FrameLayout implements IErrorSettable, ICheckBox {

    /**
     * Carries the error background, so the highlight covers both the checkbox and the text.
     */
    private LinearLayout mLayout;
    private CheckBox mCheckBox;
    private Runnable mCheckedChangedAction;
    private Runnable mLinkClickedAction;
    private TextView mTextView;

    // CONSTRUCTORS ///////////////////////////////////////////////////////////////////////////////////////////

    public CheckBoxWithLinkText(Context context) {
        // Both shorter constructors chain to the three-argument form, so setup runs in one place.
        this(context, null);
    }

    public CheckBoxWithLinkText(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckBoxWithLinkText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mLayout = new LinearLayout(context);
        mCheckBox = new AppCompatCheckBox(context);
        // Set before the listener is attached, so this initial state runs no action.
        mCheckBox.setChecked(false);
        // The change action runs first, then the error is cleared.
        mCheckBox.setOnCheckedChangeListener((cb, checked) -> {
            if (mCheckedChangedAction != null) {
                mCheckedChangedAction.run();
            }
            setError(null);
        });
        mLayout.addView(mCheckBox);

        mTextView = new AppCompatTextView(context);
        // Links take the checkbox's text color so they match the rest of the label.
        mTextView.setLinkTextColor(mCheckBox.getCurrentTextColor());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        mLayout.addView(mTextView, params);
        addView(mLayout);
    }


    // TEXT ///////////////////////////////////////////////////////////////////////////////////////////

    public void setHint(CharSequence s) {
        // Link taps go to onClickedLink; taps elsewhere in the text go to onClickedText.
        Spanned spannable = UtilSpanned.asClickableLinkText(s, this::onClickedLink, this::onClickedText);
        mTextView.setText(spannable);
        // LinkMovementMethod is required for ClickableSpans to receive taps.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    protected void onClickedLink() {
        if (mLinkClickedAction != null) {
            mLinkClickedAction.run();
        }
    }

    protected void onClickedText() {
        // Toggling through setChecked fires the checkbox listener, which runs the change action
        // and clears the error.
        mCheckBox.setChecked(!mCheckBox.isChecked());
    }


    // IERROR ///////////////////////////////////////////////////////////////////////////////////////////

    public void setError(CharSequence s) {
        // Only null versus non-null matters, and the message is never displayed; setError("")
        // still highlights.
        if (s != null) {
            // highlight
            mLayout.setBackgroundColor(Color.argb(150, 255, 51, 51));
        } else {
            // default background
            mLayout.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
        }
    }


    // ICheckBox ///////////////////////////////////////////////////////////////////////////////////////////

    public boolean isChecked() {
        return mCheckBox.isChecked();
    }

    public void setChecked(boolean cheked) {
        // Setting the value the box already has does not fire the listener, so neither the action
        // nor the error clear runs.
        mCheckBox.setChecked(cheked);
    }


    // GETTER SETTER ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Set action which is called if the CheckBox value is changed
     */
    public void setCheckedChangedAction(@Nullable Runnable runnable) {
        // Null means no callback; the listener checks for it before running.
        mCheckedChangedAction = runnable;
    }

    /**
     * Set action which is called if a {@link android.text.style.ClickableSpan} is clicked.
     */
    public void setLinkClickedAction(@Nullable Runnable runnable) {
        // Null means link taps do nothing; onClickedLink checks for it.
        mLinkClickedAction = runnable;
    }
}
