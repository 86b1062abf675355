/*
 * Concrete raised button bar that only supplies the side bar layout; the base class inflates it
 * during construction and provides all behaviour.
 */
package de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import de.brilaro.cewe.applib.core.R;

/**
 * Raised button bar using the side bar layout.
 */
public class ViewRaisedButtonSideBar extends AbsViewRaisedButtonBar
{

    public ViewRaisedButtonSideBar(@NonNull Context context)
    {
        super(context);
    }

    public ViewRaisedButtonSideBar(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ViewRaisedButtonSideBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override protected int getLayoutRes()
    {
        // Read while the base constructor runs, so it is a constant rather than state of this
        // class.
        return R.layout.raised_button_side_bar;
    }
}
