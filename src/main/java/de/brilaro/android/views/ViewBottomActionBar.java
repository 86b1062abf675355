/*
 * Draws a bottom bar made of a one-line text strip and a round action button whose centre sits on
 * the strip's top edge near its right end. The two children are measured and placed by hand in
 * onMeasure and onLayout. show() and hide() slide the whole view in and out from below. The flag
 * mHiding links them: it marks a slide-out in progress, lets show() interrupt it, and decides in
 * the animation's end callback whether both children go GONE. The button's colours, enabled state
 * and click action are kept in fields, so enabling or disabling can switch colours.
 */
package de.brilaro.android.views;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.content.res.AppCompatResources;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.android.views.filepicker.IconFactory;

/**
 * A bar at the bottom of a screen: a text strip and, at its right end, a round action button that
 * sits half above the strip. The bar is hidden until {@link #show()}; it slides in from below.
 * The button draws its "enabled" colour, or its "disabled" colour while disabled, and ignores
 * clicks then.
 */
public class ViewBottomActionBar extends ViewGroup {

    private final UIController<?> mController;
    private final TextView mViewBottomText;
    private final ImageView mActionButton;
    /**
     * The oval background is kept as a field so colour changes can be applied to it in place,
     * without replacing the drawable.
     */
    private final GradientDrawable mButtonBackground = new GradientDrawable();
    private final int mButtonSize = UIProperties.dipToPix(56);
    private final int mStripHeight = UIProperties.dipToPix(48);
    private final int mMargin = UIProperties.dipToPix(16);
    /**
     * -1 stands for a colour resource that was never set.
     */
    private int mColorEnabled = -1;
    private int mColorDisabled = -1;
    private boolean mButtonEnabled = true;
    /**
     * True from the start of a slide-out until its end callback hides the children; show() clears
     * it to cancel that hiding.
     */
    private boolean mHiding = false;
    private View.OnClickListener mOnClickAction;

    public ViewBottomActionBar(UIController<?> ctrl) {
        super(ctrl.getContext());
        mController = ctrl;

        mViewBottomText = new TextView(getContext());
        mViewBottomText.setBackgroundColor(0xEA1F1F1F);
        mViewBottomText.setTextColor(Color.WHITE);
        mViewBottomText.setTextSize(18);
        mViewBottomText.setGravity(Gravity.CENTER_VERTICAL);
        mViewBottomText.setMaxLines(1);
        // The right padding of 56 + 2 × 16 = 88dp keeps the text from running under the button.
        mViewBottomText.setPadding(UIProperties.dipToPix(10), 0, mButtonSize + 2 * mMargin, 0);
        ViewCompat.setElevation(mViewBottomText, UIProperties.dipToPix(2));
        // Both children start GONE, so the bar stays hidden until show() is called.
        mViewBottomText.setVisibility(GONE);
        addView(mViewBottomText);

        mButtonBackground.setShape(GradientDrawable.OVAL);
        mButtonBackground.setColor(0xff1b8c30);
        mActionButton = new ImageView(getContext());
        mActionButton.setBackground(mButtonBackground);
        mActionButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int p = UIProperties.dipToPix(14);
        mActionButton.setPadding(p, p, p, p);
        ViewCompat.setElevation(mActionButton, UIProperties.dipToPix(4));
        mActionButton.setVisibility(GONE);
        // Clicks are passed on only while the button is enabled and an action is set; otherwise a
        // click does nothing.
        mActionButton.setOnClickListener(v -> {
            if (mButtonEnabled && mOnClickAction != null) {
                mOnClickAction.onClick(v);
            }
        });
        addView(mActionButton);
    }

    public UIController<?> getController() {
        return mController;
    }

    /**
     * Shows the bar (sliding in); nothing happens while it is shown.
     */
    public void show() {
        // A bar in the middle of hiding is still VISIBLE, so the mHiding check lets show() run and
        // reverse the slide-out.
        if (mViewBottomText.getVisibility() == VISIBLE && !mHiding) {
            return;
        }
        mHiding = false;
        // Starts below by the measured height, or by the strip height if the view has not been
        // measured yet and its measured height is 0.
        TranslateAnimation anim = new TranslateAnimation(0, 0, Math.max(mStripHeight, getMeasuredHeight()), 0);
        UIProperties.SetDefaultSettingsAnimation(anim);
        mViewBottomText.setVisibility(VISIBLE);
        mActionButton.setVisibility(VISIBLE);
        startAnimation(anim);
    }

    /**
     * Hides the bar (sliding out); nothing happens while it is hidden.
     */
    public void hide() {
        // Returns if the bar is already gone or already sliding out, so repeated calls do not
        // restart the animation.
        if (mViewBottomText.getVisibility() == GONE || mHiding) {
            return;
        }
        mHiding = true;
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, Math.max(mStripHeight, getMeasuredHeight()));
        UIProperties.SetDefaultSettingsAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // If show() ran during the slide-out, it cleared mHiding, so the children stay
                // visible.
                if (mHiding) {
                    mHiding = false;
                    mViewBottomText.setVisibility(GONE);
                    mActionButton.setVisibility(GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(anim);
    }

    @Override
    public boolean isShown() {
        // During a slide-out the strip is still VISIBLE, so this stays true until the animation
        // ends.
        return super.isShown() && mViewBottomText.getVisibility() == VISIBLE;
    }

    public void setOnClickListenerForText(View.OnClickListener listener) {
        mViewBottomText.setOnClickListener(listener);
    }

    public void setText(String text) {
        mViewBottomText.setText(text);
    }

    public void setText(Spanned text) {
        mViewBottomText.setText(text);
    }

    public CharSequence getText() {
        return mViewBottomText.getText();
    }

    public void setTextSize(int unit, float textsize) {
        mViewBottomText.setTextSize(unit, textsize);
    }

    public void setTextColor(@ColorInt int color) {
        mViewBottomText.setTextColor(color);
    }

    public void setColorBarBackground(@ColorRes int res) {
        mViewBottomText.setBackgroundColor(ContextCompat.getColor(getContext(), res));
    }

    public void setBarBackground(Drawable background) {
        mViewBottomText.setBackground(background);
    }

    /**
     * The colour of the button, whether enabled or not (the disabled colour stays as set).
     */
    public void setColorActionButton(@ColorRes int res) {
        // Takes a colour resource id and resolves it. The stored enabled and disabled pair is left
        // untouched, so a later setActionButtonEnabled may paint over this colour with one from
        // the pair.
        mButtonBackground.setColor(ContextCompat.getColor(getContext(), res));
    }

    /**
     * The colours of the button when enabled and when disabled.
     */
    public void setColorActionButton(@ColorRes int resEnabled, @ColorRes int resDisabled) {
        // Both ids are stored for setActionButtonEnabled, and the one that matches the current
        // state is drawn at once.
        mColorEnabled = resEnabled;
        mColorDisabled = resDisabled;
        setColorActionButton(mButtonEnabled ? resEnabled : resDisabled);
    }

    /**
     * @return the colour the button draws now
     */
    @ColorInt
    public void setActionButtonEnabled(boolean enable) {
        mButtonEnabled = enable;
        mActionButton.setEnabled(enable);
        // If no colour is stored for the new state (-1), the button keeps the colour it has.
        if (!enable && mColorDisabled != -1) {
            setColorActionButton(mColorDisabled);
        } else if (enable && mColorEnabled != -1) {
            setColorActionButton(mColorEnabled);
        }
    }

    public void setIconActionButton(@DrawableRes int res) {
        mActionButton.setImageDrawable(ContextCompat.getDrawable(getContext(), res));
    }

    /**
     * The icon drawn white and tinted with the colour (state list) of the resource.
     */
    public void setIconActionButtonWithTint(@DrawableRes int res, @ColorRes int resColor) {
        int picSize = UIProperties.dipToPix(48);
        Bitmap bitmap = IconFactory.createIconSimple(getContext(), picSize, Color.WHITE, res);
        // Wrapped with DrawableCompat so the tint list also applies on platform versions without
        // native drawable tinting.
        Drawable d = DrawableCompat.wrap(new BitmapDrawable(getResources(), bitmap));
        DrawableCompat.setTintList(d, AppCompatResources.getColorStateList(getContext(), resColor));
        mActionButton.setImageDrawable(d);
    }

    public void setOnClickActionButton(View.OnClickListener listener) {
        mOnClickAction = listener;
    }

    public int getBottomBarHeight() {
        return mStripHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width of the spec is used: the strip fills it at the fixed strip height, and
        // the button gets a fixed square.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        mViewBottomText.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mStripHeight, MeasureSpec.EXACTLY));
        mActionButton.measure(MeasureSpec.makeMeasureSpec(mButtonSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mButtonSize, MeasureSpec.EXACTLY));
        // the button stands out of the strip by half its size
        int height = mStripHeight + mButtonSize / 2;
        // With the field values the wanted height is 48 + 56 / 2 = 76dp. resolveSize gives way to
        // the parent's spec, such as a smaller AT_MOST limit or an EXACTLY size.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        // The strip is pinned to the bottom, so any extra height from the parent ends up above the
        // bar.
        mViewBottomText.layout(0, h - mStripHeight, w, h);
        int bl = w - mMargin - mButtonSize;
        // The button's top is half its size above the strip, so its centre sits on the strip's top
        // edge. At h = 76dp this gives bt = 76 − 48 − 28 = 0, and for w = 360dp, bl = 360 − 16 −
        // 56 = 288dp.
        int bt = h - mStripHeight - mButtonSize / 2;
        mActionButton.layout(bl, bt, bl + mButtonSize, bt + mButtonSize);
    }
}
