/*
 * Wraps an inflated raised button with a loading indicator on its left and drives both from a
 * three-value ViewState. setViewState goes through setEnabled, which swaps the button between its
 * original background and a tinted copy. It then shows the indicator only for DISABLED_LOADING.
 * Click listeners and text are passed straight to the inner button, so taps are handled there
 * rather than by the layout.
 */
package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.cewe.applib.core.R;

/**
 * Creates a button that has a connected view to display the current state.
 * <p>
 * States: Default, Disabled and please wait.
 */
public class ButtonWithLoadingIndicator extends LinearLayout {

    public enum ViewState {
        ENABLED, DISABLED_LOADING, DISABLED
    }

    Button mButton;
    ViewPleaseWait mLoadingIndicator;
    Drawable mDefaultBackground;
    Drawable mDisabledBackground;

    public ButtonWithLoadingIndicator(Context context) {
        super(context);
        init(context);
    }

    public ButtonWithLoadingIndicator(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ButtonWithLoadingIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Shared by all three constructors; attributes passed to them are not read here.
     */
    private void init(Context ctx) {
        //Layout:
        // LoadingView    Button

        setOrientation(HORIZONTAL);
        // Gives 2 dip of padding on every side of the 40 by 40 dip indicator.
        int loadingIndicatorPadding = UIProperties.dipToPix(2.0F);
        mLoadingIndicator = new ViewPleaseWait(ctx, UIProperties.dipToPix(40.0F), UIProperties.dipToPix(40.0F),
                13);
        // Hidden until setViewState(DISABLED_LOADING) is called.
        mLoadingIndicator.setVisibility(GONE);
        mLoadingIndicator.setPadding(loadingIndicatorPadding,
                loadingIndicatorPadding,
                loadingIndicatorPadding,
                loadingIndicatorPadding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = UIProperties.GetMargin();
        addView(mLoadingIndicator, params);
        // attachToRoot is false so the button can be added explicitly after the indicator, which
        // keeps the indicator on the left.
        mButton = (Button) LayoutInflater.from(getContext()).inflate(R.layout.raised_button, this, false);
        addView(mButton);

        mDefaultBackground = mButton.getBackground();
        // A separate mutated copy from the constant state, so the MULTIPLY filter tints only this
        // copy and leaves the default background and any drawable sharing its state untouched.
        mDisabledBackground = mDefaultBackground.getConstantState().newDrawable().mutate();
        mDisabledBackground.setColorFilter(getContext().getResources().getColor(R.color.text_color_disabled), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The background is swapped on every call, even when the enabled state does not change.
        if (enabled) {
            mButton.setBackground(mDefaultBackground);
        } else {
            mButton.setBackground(mDisabledBackground);
        }

        mButton.setEnabled(enabled);
        mLoadingIndicator.setEnabled(enabled);
    }

    public void setText(String text) {
        mButton.setText(text);
    }

    public void setText(int res) {
        mButton.setText(res);
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        mButton.setOnClickListener(l);
    }

    /**
     * Switching on a null state throws NullPointerException.
     */
    public void setViewState(ViewState machineState) {
        switch (machineState) {
            case ENABLED:
                setEnabled(true);
                mLoadingIndicator.setVisibility(GONE);
                break;
            case DISABLED_LOADING:
                setEnabled(false);
                mLoadingIndicator.setVisibility(VISIBLE);
                break;
            case DISABLED:
                setEnabled(false);
                mLoadingIndicator.setVisibility(GONE);
                break;
        }
    }
}
