package de.brilaro.android.core.ui.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewMenuItemIconText;

/**
 * An adapter showing the items of a list as text rows ({@link #setText} decides the text); an item
 * that is a view shows itself, a menu item its icon and text.
 */
public class AdapterArray<T> extends BaseAdapter {
    private final Context mContext;
    private List<T> mArray;
    private boolean mSeparator;
    private Integer mTextColor;
    private int mSeparatorColor = 0xff9e9e9e;
    private Float mTextSize;

    public AdapterArray(Context context) {
        this(context, new ArrayList<>());
    }

    public AdapterArray(Context context, List<T> array) {
        mContext = context;
        mArray = array;
    }

    public Context getContext() {
        return mContext;
    }

    public void setArray(List<T> array) {
        mArray = array;
        notifyDataSetChanged();
    }

    public void setArray(T[] array) {
        setArray(new ArrayList<>(Arrays.asList(array)));
    }

    public List<T> getArray() {
        return mArray;
    }

    public void setEnabledSeparator(boolean enabled) {
        mSeparator = enabled;
        notifyDataSetChanged();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        notifyDataSetChanged();
    }

    public void setSeparatorColor(int color) {
        mSeparatorColor = color;
        notifyDataSetChanged();
    }

    /**
     * @param sp text size in sp
     */
    public void setTextSize(float sp) {
        mTextSize = sp;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mArray.size();
    }

    @Override
    public T getItem(int position) {
        return mArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Puts the text of an item into its row; by default the item's toString.
     */
    protected void setText(T item, TextView view, int position) {
        view.setText(String.valueOf(item));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = getItem(position);
        if (item instanceof View) {
            // a header such as the side menu's close button shows itself
            View itemView = (View) item;
            if (itemView.getParent() instanceof ViewGroup && itemView.getParent() != parent) {
                ((ViewGroup) itemView.getParent()).removeView(itemView);
            }
            return itemView;
        }
        if (item instanceof ViewMenuItemIconText.MenuItemIconText) {
            ViewMenuItemIconText row = ((ViewMenuItemIconText.MenuItemIconText) item).createView(mContext);
            if (mTextColor != null) {
                row.getTextView().setTextColor(mTextColor);
            }
            return row;
        }
        TextView view = convertView instanceof TextView && !mArray.contains(convertView)
                ? (TextView) convertView : new TextView(mContext);
        int pad = UIProperties.GetPadding();
        view.setPadding(pad, pad, pad, pad);
        if (mTextColor != null) {
            view.setTextColor(mTextColor);
        }
        if (mTextSize != null) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
        }
        if (mSeparator && position < getCount() - 1) {
            // a line of 1dp at the bottom of each row but the last
            view.setBackground(new BottomLine(mSeparatorColor, UIProperties.dipToPix(1f)));
        } else {
            view.setBackground(null);
        }
        setText(item, view, position);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    private static final class BottomLine extends Drawable {
        private final Paint mPaint = new Paint();
        private final int mHeight;

        BottomLine(int color, int height) {
            mPaint.setColor(color);
            mHeight = height;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            canvas.drawRect(b.left, b.bottom - mHeight, b.right, b.bottom, mPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
