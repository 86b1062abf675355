/*
 * Lays out a bottom text bar, a translucent full-size overlay and a floating action menu inflated
 * from a layout, as one abstract container. Subclasses place the bar and menu through
 * onFabActionBarMeasure and onFabActionBarLayout, while the base class sizes the overlay. show and
 * hide slide the bar in or out and show or hide the menu together. openMenu and closeMenu keep the
 * overlay's visibility and the menu icon in step with the menu state. The pair of color resources
 * stored by the two-argument setColorActionButton is reused when toggling the enabled state and
 * when styling buttons added to the menu.
 */
package de.brilaro.android.views;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.content.res.AppCompatResources;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.android.views.filepicker.IconFactory;

public abstract class AbsViewFabActionBar extends ViewGroup {

    protected FloatingActionMenu mFloatingActionMenu;
    private   Drawable           mClosedMenuDrawable;
    protected UIController mController;
    protected TextView     mViewBottomText;
    private   View         mViewFadeBackground;
    /**
     * Each of these three fields holds -1 while unset, and every reader checks for -1 before using
     * the value as a resource id.
     */
    private int mColorEnabled       = -1;
    private int mColorDisabled      = -1;
    private int mOpenMenuResource   = -1;
    protected int     mNrOfTextLines = 1;

    public AbsViewFabActionBar(final UIController ctrl) {
        this(ctrl, 1);
    }

    public AbsViewFabActionBar(final UIController ctrl, int nrOfTextLines) {
        super(ctrl.getContext());
        mController = ctrl;
        mNrOfTextLines = nrOfTextLines;
        // While the overlay is visible and the menu is open, the first touch-down on it closes the
        // menu and is consumed. All other events fall through to default handling.
        mViewFadeBackground = new View(mController.getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                if (getVisibility() == View.VISIBLE && ev.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mFloatingActionMenu.isOpened()) {
                        closeMenu(true);
                        return true;
                    }
                }
                return super.dispatchTouchEvent(ev);
            }
        };
        mViewFadeBackground.setVisibility(GONE);
        mViewFadeBackground.setBackgroundColor(0x55FFFFFF);

        mViewBottomText = new TextView(mController.getContext());
        mViewBottomText.setText("test");
        mViewBottomText.setBackgroundColor(0xEA1F1F1F);
        mViewBottomText.setTextColor(Color.WHITE);
        mViewBottomText.setTextSize(22);
        mViewBottomText.setGravity(Gravity.CENTER_VERTICAL);
        mViewBottomText.setPadding(UIProperties.dipToPix(10), 0, UIProperties.dipToPix(10), 0);
        ViewCompat.setElevation(mViewBottomText, UIProperties.dipToPix(2));
        mViewBottomText.setVisibility(GONE);
        // Children are added bar first, overlay second and menu last, so the overlay draws over
        // the bar and the menu over the overlay. The elevations of 2, 3 and 4 dp set below follow
        // the same order.
        addView(mViewBottomText);
        addView(mViewFadeBackground);

        LayoutInflater inf = LayoutInflater.from(mController.getContext());
        mFloatingActionMenu = (FloatingActionMenu) inf.inflate(R.layout.fab_menu, null, false);
        addView(mFloatingActionMenu);
        // The menu starts hidden without animation and becomes visible only through show().
        mFloatingActionMenu.hideMenu(false);
        mFloatingActionMenu.setIconAnimated(false);
        ViewCompat.setElevation(mFloatingActionMenu, UIProperties.dipToPix(4));
        ViewCompat.setElevation(mViewFadeBackground, UIProperties.dipToPix(3));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The overlay is placed at 0,0 with r and b as its far edges, before the subclass
        // positions the remaining children.
        mViewFadeBackground.layout(0, 0, r, b);
        onFabActionBarLayout(changed, l, t, r, b);

    }

    protected abstract void onFabActionBarLayout(boolean changed, int l, int t, int r, int b);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The overlay is measured to exactly the controller's width and height, whatever specs
        // this group receives.
        mViewFadeBackground.measure(MeasureSpec.makeMeasureSpec(mController.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mController.getHeight(), MeasureSpec.EXACTLY));
        onFabActionBarMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected abstract void onFabActionBarMeasure(int widthMeasureSpec, int heightMeasureSpec);


    /**
     * The bar's visibility alone decides whether show or hide runs. A second show or hide in a row
     * returns immediately.
     */
    public void show() {
        if (mViewBottomText.getVisibility() == VISIBLE) {
            return;
        }
        TranslateAnimation anim = null;
        // The animation slides the bar up from one bar height below its place. Before the first
        // measure the height is 0, so no slide is visible.
        anim = new TranslateAnimation(0, 0, mViewBottomText.getMeasuredHeight(), 0);
        UIProperties.SetDefaultSettingsAnimation(anim);
        mViewBottomText.startAnimation(anim);
        mViewBottomText.setVisibility(View.VISIBLE);
        mFloatingActionMenu.showMenu(true);
    }

    public void setOnClickListenerForText(View.OnClickListener listener) {
        mViewBottomText.setOnClickListener(listener);
    }

    public void hide() {
        if (mViewBottomText.getVisibility() == View.GONE) {
            return;
        }
        TranslateAnimation anim = null;
        // This is the mirror of show: the bar slides down by its measured height and the menu
        // hides with animation.
        anim = new TranslateAnimation(0, 0, 0, mViewBottomText.getMeasuredHeight());
        UIProperties.SetDefaultSettingsAnimation(anim);
        mViewBottomText.startAnimation(anim);
        mViewBottomText.setVisibility(View.GONE);
        mFloatingActionMenu.hideMenu(true);
    }

    @Override
    public boolean isShown() {
        // This view counts as shown only when both the bar and the menu are visible, unlike the
        // View implementation it replaces.
        return (mViewBottomText.getVisibility() == View.VISIBLE && mFloatingActionMenu.getVisibility() == View.VISIBLE);
    }

    /**
     * Colors switch only after the two-argument setColorActionButton has stored a pair. Otherwise
     * only the enabled state changes.
     */
    public void setActionButtonEnabled(boolean enable) {
        mFloatingActionMenu.setEnabled(enable);
        if (!enable && mColorDisabled != -1) {
            setColorActionButton(mColorDisabled);
        } else if (enable && mColorEnabled != -1) {
            setColorActionButton(mColorEnabled);
        }
    }


    public void setText(String text) {
        mViewBottomText.setText(text);
    }

    public void setText(Spanned text) {
        mViewBottomText.setText(text);
    }

    public void setTextSize(int unit, float textsize) {
        mViewBottomText.setTextSize(unit, textsize);
    }

    public void setColorBarBackground(@ColorRes int res) {
        mViewBottomText.setBackgroundColor(ContextCompat.getColor(mController.getContext(), res));
    }

    public void setBarBackground(Drawable background) {
        mViewBottomText.setBackgroundDrawable(background);
    }

    public void setBarPadding(int l, int t, int r, int b) {
        mViewBottomText.setPadding(l, t, r, b);
    }

    public void setTextColor(@ColorInt int color) {
        mViewBottomText.setTextColor(color);
    }

    /**
     * Sets only the normal color and stores nothing, so a later setActionButtonEnabled call may
     * replace it with the stored pair.
     */
    public void setColorActionButton(@ColorRes int res) {
        mFloatingActionMenu.setMenuButtonColorNormal(ContextCompat.getColor(mController.getContext(), res));
    }

    /**
     * The disabled resource also serves as the pressed and ripple color of the menu button.
     */
    public void setColorActionButton(@ColorRes int resEnabled, @ColorRes int resDisabled) {
        mColorEnabled = resEnabled;
        mColorDisabled = resDisabled;
        mFloatingActionMenu.setMenuButtonColorNormal(ContextCompat.getColor(mController.getContext(), resEnabled));
        mFloatingActionMenu.setMenuButtonColorPressed(ContextCompat.getColor(mController.getContext(), resDisabled));
        mFloatingActionMenu.setMenuButtonColorRipple(ContextCompat.getColor(mController.getContext(), resDisabled));
    }

    public FloatingActionButton createDefaultFab() {
        LayoutInflater inf = LayoutInflater.from(mController.getContext());
        return (FloatingActionButton) inf.inflate(R.layout.fab_button_with_label, null, false);
    }

    /**
     * Requires the two-argument setColorActionButton to have run first. With the -1 defaults,
     * ContextCompat.getColor is asked for an invalid resource id and fails.
     */
    public void addFabToFabMenu(FloatingActionButton fab) {
        fab.setColorNormal(ContextCompat.getColor(mController.getContext(), mColorEnabled));
        fab.setColorPressed(ContextCompat.getColor(mController.getContext(), mColorDisabled));
        fab.setColorRipple(ContextCompat.getColor(mController.getContext(), mColorDisabled));
        fab.setButtonSize(FloatingActionButton.SIZE_MINI);
        mFloatingActionMenu.addMenuButton(fab);
        // Closing on an outside touch is switched on with each added button, even though a single
        // call would be enough.
        mFloatingActionMenu.setClosedOnTouchOutside(true);
    }

    public void setIconActionButton(@DrawableRes int res) {
        // The drawable is kept so that closeMenu can restore it after openMenu has swapped in the
        // open-menu icon.
        mClosedMenuDrawable = ContextCompat.getDrawable(mController.getContext(), res);
        mFloatingActionMenu.getMenuIconView().setImageDrawable(mClosedMenuDrawable);
    }

    public void setIconActionButtonWithTint(@DrawableRes int res, @ColorRes int resColor) {
        // The icon is rendered white into a 100 dp square bitmap and then tinted through the color
        // state list, so the tint can follow view states.
        int picSize = UIProperties.dipToPix(100);
        Bitmap bitmap = IconFactory.createIconSimple(getContext(), picSize, Color.WHITE, res);
        mClosedMenuDrawable = DrawableCompat.wrap(new BitmapDrawable(bitmap));
        DrawableCompat.setTintList(mClosedMenuDrawable, AppCompatResources.getColorStateList(mController.getContext(), resColor));
        mFloatingActionMenu.getMenuIconView().setImageDrawable(mClosedMenuDrawable);
    }

    public void setPaddingActionButton(int l, int t, int r, int b) {
        mFloatingActionMenu.getMenuIconView().setPadding(l, t, r, b);
    }

    public void setMenuButtonLabelText(String text) {
        mFloatingActionMenu.setMenuButtonLabelText(text);
    }


    /**
     * The icon is only recorded here. It is applied by openMenu, and closeMenu swaps back the
     * stored closed drawable.
     */
    public void setIconForOpenMenu(@DrawableRes int res) {
        mOpenMenuResource = res;
    }

    public void openMenu(boolean animate) {
        // A disabled menu cannot open, so neither the overlay nor the open icon appears.
        if (!mFloatingActionMenu.isEnabled()) {
            return;
        }
        mFloatingActionMenu.open(animate);
        mViewFadeBackground.setVisibility(VISIBLE);
        if (mOpenMenuResource != -1) {
            mFloatingActionMenu.getMenuIconView().setImageDrawable(ContextCompat.getDrawable(mController.getContext(), mOpenMenuResource));
        }
    }

    public void closeMenu(boolean animate) {
        // Closing does not check the enabled state. The icon is restored only if one was set
        // through setIconActionButton or setIconActionButtonWithTint.
        mFloatingActionMenu.close(animate);
        mViewFadeBackground.setVisibility(GONE);
        if (mClosedMenuDrawable != null) {
            mFloatingActionMenu.getMenuIconView().setImageDrawable(mClosedMenuDrawable);
        }
    }

    public boolean isMenuOpen() {
        return mFloatingActionMenu.isOpened();
    }

    public void setOnClickActionButton(final View.OnClickListener listener) {
        // The wrapper drops clicks while the menu is disabled or when a null listener was given.
        mFloatingActionMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFloatingActionMenu.isEnabled() && listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    public abstract int getBottomBarHeight();

}
