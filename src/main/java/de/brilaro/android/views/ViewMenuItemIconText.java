/*
 * A horizontal menu row with a 24dp icon and a text, filled from a MenuItemIconText. That item
 * holds a drawable resource id, a string resource id and an action. createView builds a row for an
 * item, and runOnClick runs the action or does nothing when the action is null.
 */
package de.brilaro.android.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.IOnClickRunnable;

/**
 * A menu row: an icon and a text.
 */
public class ViewMenuItemIconText extends LinearLayout {
    private final ImageView mIcon;
    private final TextView mText;

    public ViewMenuItemIconText(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = UIProperties.GetPadding();
        setPadding(pad, pad, pad, pad);
        mIcon = new ImageView(context);
        int size = UIProperties.dipToPix(24f);
        // A fixed 24dp square, so icons of any size line up in rows of the same height.
        addView(mIcon, new LayoutParams(size, size));
        mText = new TextView(context);
        // Padding on the left only, so the padding amount separates the icon from the text.
        mText.setPadding(pad, 0, 0, 0);
        addView(mText);
    }

    public void setItem(MenuItemIconText item) {
        mIcon.setImageResource(item.getIconRes());
        // The int overload of setText looks the value up as a string resource id.
        mText.setText(item.getTextRes());
    }

    public TextView getTextView() {
        return mText;
    }

    /**
     * The item of a menu row; a click runs its action.
     */
    public static class MenuItemIconText implements IOnClickRunnable {
        private final int mIconRes;
        private final int mTextRes;
        private final Runnable mAction;

        public MenuItemIconText(int iconRes, int textRes, Runnable action) {
            mIconRes = iconRes;
            mTextRes = textRes;
            mAction = action;
        }

        public int getIconRes() {
            return mIconRes;
        }

        public int getTextRes() {
            return mTextRes;
        }

        public ViewMenuItemIconText createView(Context context) {
            // Each call builds a new row, so one item can back several views.
            ViewMenuItemIconText v = new ViewMenuItemIconText(context);
            v.setItem(this);
            return v;
        }

        @Override
        public void runOnClick() {
            if (mAction != null) {
                mAction.run();
            }
        }
    }
}
