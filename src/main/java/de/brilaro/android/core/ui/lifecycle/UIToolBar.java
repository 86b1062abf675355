/*
 * A Toolbar that can inflate a menu named in a custom XML attribute when it is built. It can also
 * block touch input while an attached StandardActionbarConfigurator reports that action mode is
 * active. A caller attaches the configurator with setActionBarConfigurator and detaches it through
 * clear. It also carries a layout flag and supplies no switching animations.
 */
package de.brilaro.android.core.ui.lifecycle;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.appcompat.R;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;

public class UIToolBar extends Toolbar implements CustomSwitchingAnimation {
    /**
     * Optional; while it is null, touch events are always dispatched normally.
     */
    private StandardActionbarConfigurator actionbarConfigurator = null;
    /**
     * Defaults to true; this class only stores and returns it.
     */
    private boolean mRespectInLayout = true;

    public UIToolBar(Context context) {
        this(context, null);
    }

    public UIToolBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.toolbarStyle);
    }

    public UIToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr, 0);
    }

    /**
     * A resource id of 0 means the menu attribute was absent, so nothing is inflated; the typed
     * array is recycled before inflating.
     */
    private void init(AttributeSet attrs, int defStyle, int defMenuRes) {
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, de.brilaro.android.core.R.styleable.UIToolBar, defStyle, defMenuRes);
            int menuResId = typedArray.getResourceId(de.brilaro.android.core.R.styleable.UIToolBar_menu, 0);
            typedArray.recycle();
            if (menuResId != 0) {
                inflateMenu(menuResId);
            }
        }
    }

    public void setActionBarConfigurator(StandardActionbarConfigurator actionBarConfigurator) {
        this.actionbarConfigurator = actionBarConfigurator;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When action mode is active, this returns false without calling super, so neither the
        // toolbar nor its children receive the event.
        return (actionbarConfigurator == null || !actionbarConfigurator.isActionModeActive()) && super.dispatchTouchEvent(ev);
    }

    public void clear() {
        // Removing the child views and dropping the configurator also lifts any touch blocking.
        removeAllViews();
        actionbarConfigurator = null;
    }

    public void setRespectInLayout(boolean respectInLayout) {
        mRespectInLayout = respectInLayout;
    }

    public boolean isRespectInLayout() {
        return mRespectInLayout;
    }

    @Override
    public Animation getAppearAnimation(Context context, boolean returnBackNavigation) {
        return null;
    }

    @Override
    public Animation getDisappearAnimation(Context context, boolean nextActivityReturnsBack) {
        return null;
    }
}
