/*
 * Hosts one inflated bar layout that pairs a price text with a next action, shown either as a text
 * button or as an icon button. Every constructor calls init, which asks the subclass for its
 * layout through getLayoutRes. That layout must contain views with the ids price, next_button and
 * next_button_icon. The content starts GONE and only becomes visible through show; show and hide
 * both animate the change with a slide transition. Click listeners and the enabled state go to
 * both action views, so they still apply after a switch to the icon button.
 */
package de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.transition.Slide;
import android.support.transition.TransitionManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageView;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

/**
 * This ViewGroup encapsulates a button with a price text.
 *
 * @see ViewRaisedButtonBottomBar
 * @see ViewRaisedButtonSideBar
 */
abstract public class AbsViewRaisedButtonBar extends FrameLayout
{

    private TextView mPriceView;
    private TextView mNextButton;
    private AppCompatImageView mNextButtonWithIcon;
    /**
     * Root of the inflated layout. Visibility and background changes are applied here rather than
     * to this FrameLayout, so the frame itself stays as the transition root.
     */
    private View mContent;

    public AbsViewRaisedButtonBar(@NonNull Context context)
    {
        super(context);
        init();
    }

    public AbsViewRaisedButtonBar(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public AbsViewRaisedButtonBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called from init while the base constructor runs, before any subclass field initializers, so
     * it must not rely on subclass state.
     */
    abstract protected
    @LayoutRes
    int getLayoutRes();

    private void init()
    {
        // Inflated with attachToRoot false and then added explicitly, so the layout root becomes
        // the child that show and hide toggle.
        View content = LayoutInflater.from(getContext()).inflate(getLayoutRes(), this, false);
        addView(content);
        mContent = content;
        // Hidden from construction on; nothing shows until show is called.
        mContent.setVisibility(GONE);
        mPriceView = (TextView) content.findViewById(R.id.price);
        mNextButton = (TextView) content.findViewById(R.id.next_button);
        mNextButtonWithIcon = (AppCompatImageView) content.findViewById(R.id.next_button_icon);
    }

    public void setPriceText(String text)
    {
        mPriceView.setText(text);
    }

    public void setPriceText(Spanned text)
    {
        mPriceView.setText(text);
    }

    public void setNextButtonText(String text)
    {
        mNextButton.setText(text);
    }

    public void setNextButtonClickListener(OnClickListener callback)
    {
        mNextButton.setOnClickListener(callback);
        // The same listener goes on the icon button, so the action still fires after
        // setIconActionButton swaps the text button out.
        mNextButtonWithIcon.setOnClickListener(callback);
    }

    public void setPriceViewClickListener(OnClickListener callback)
    {
        mPriceView.setOnClickListener(callback);
    }

    public int getBottomBarHeight()
    {
        // A fixed 50 passed through UIProperties.dipToPix; the inflated layout is not measured.
        return UIProperties.dipToPix(50);
    }

    public void setColorBarBackground(@ColorRes int colorRes)
    {
        mContent.setBackgroundColor(getContext().getResources().getColor(colorRes));
    }

    public void show()
    {
        // Captures the current state with this frame as scene root, so the visibility change on
        // the next line is animated as a slide.
        TransitionManager.beginDelayedTransition(this, new Slide());
        mContent.setVisibility(VISIBLE);
    }

    public void hide()
    {
        TransitionManager.beginDelayedTransition(this, new Slide());
        mContent.setVisibility(GONE);
    }

    public void setIconActionButtonWithTint(@DrawableRes int resId, @ColorRes
        int tintColorRes)
    {
        Drawable drawable = ContextCompat.getDrawable(getContext(), resId);
        // Wrapping lets DrawableCompat apply the tint list set on the next line.
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(drawable, AppCompatResources.getColorStateList(getContext(), tintColorRes));
        setIconActionButton(drawable);
    }

    public void setIconActionButton(@DrawableRes int resId)
    {
        Drawable drawable = ContextCompat.getDrawable(getContext(), resId);
        drawable = DrawableCompat.wrap(drawable);
        setIconActionButton(drawable);
    }

    /**
     * Switching to the icon hides the text button, and no method here shows it again, so a later
     * setNextButtonText changes text that stays hidden.
     */
    public void setIconActionButton(Drawable drawable)
    {
        mNextButtonWithIcon.setImageDrawable(drawable);
        mNextButton.setVisibility(GONE);
        mNextButtonWithIcon.setVisibility(VISIBLE);
    }

    public void setActionButtonEnabled(boolean enabled)
    {
        mNextButton.setEnabled(enabled);
        mNextButtonWithIcon.setEnabled(enabled);
    }

    public void setBarBackground(Drawable drawable)
    {
        mContent.setBackground(drawable);
    }

    public void setPriceViewTextColor(@ColorRes int colorRes)
    {
        mPriceView.setTextColor(getContext().getResources().getColor(colorRes));
    }
}
