/*
 * Lays out a fixed search icon and a caller-supplied view in one horizontal row, centred
 * vertically, with 8dp of padding at both ends. getChild returns the view with its own type, so
 * callers reach it without casting.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

/**
 * A search icon in front of a child view (e.g. the search field of the store finder).
 */
public class ViewIconBox<T extends View> extends LinearLayout
{
    private final T mChild;

    public ViewIconBox(Context context, T child)
    {
        super(context);
        mChild = child;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        final int padding = UIProperties.dipToPix(8);
        setPadding(padding, 0, padding, 0);

        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.global_ic_action_search);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Width 0 with weight 1 gives the child all the width the icon leaves.
        addView(child, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public T getChild()
    {
        return mChild;
    }
}
