/*
 * Shows a tinted shopping-cart icon with the current item count drawn over it. setNumberOfItems
 * stores the count as text and enables the view only for counts above zero. onDraw draws the
 * number only while the view is enabled, centered on a fixed fractional point of the padded
 * content area.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.RippleUtil;
import de.brilaro.cewe.applib.core.R;

public class ViewIconShoppingCart extends AppCompatImageView {

    /**
     * Paint and bounds rect are allocated once and reused on each draw.
     */
    private Paint mTextPaint = new Paint();
    private Rect mTextRect = new Rect();

    private String mText = "";

    /**
     * The number's center as fractions of the content area: 56.25% across and 46.75% down.
     */
    private float mTextPercentCenterX = 0.5625f;
    private float mTextPercentCenterY = 0.4675f;

    public ViewIconShoppingCart(Context context) {
        this(context, null);
    }

    public ViewIconShoppingCart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewIconShoppingCart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        int px = UIProperties.dipToPix(12);
        int py = UIProperties.dipToPix(6);

        setPadding(px, py, px, py);

        ColorStateList colorStateList = AppCompatResources.getColorStateList(context, R.color.actionbar_icon_color);
        ImageViewCompat.setImageTintList(this, colorStateList);
        setImageResource(R.drawable.global_icon_cart);
        setBackground(RippleUtil.getAdaptiveRippleDrawable(getContext(), 0xffffffff));
        setAdjustViewBounds(true);

        // The text color is resolved once from the enabled state; it is shown only while the view
        // is enabled.
        mTextPaint.setColor(colorStateList.getColorForState(ENABLED_STATE_SET, colorStateList.getDefaultColor()));
        mTextPaint.setTextSize(UIProperties.dipToPix(10));
    }

    public void setNumberOfItems(int numberOfItems) {
        mText = "" + numberOfItems;

        // A count of zero or less disables the icon, which hides the number and switches the tint
        // to its disabled state. The redraw shows a new count while the state stays the same.
        setEnabled(numberOfItems > 0);
        invalidate();
    }

    /**
     * getTextBounds returns a box relative to the baseline origin, so subtracting left and bottom
     * puts the box center on (centerX, centerY); bounds left 1 and width 10 give x = centerX - 6.
     */
    private static void drawTextCentered(Canvas canvas, Paint paint, Rect helperRect, float centerX,
                                         float centerY, String text) {

        paint.getTextBounds(text, 0, text.length(), helperRect);
        float x = centerX - helperRect.width() / 2f - helperRect.left;
        float y = centerY + helperRect.height() / 2f - helperRect.bottom;
        canvas.drawText(text, x, y, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isEnabled()) {
            int availWidth = canvas.getWidth() - getPaddingLeft() - getPaddingRight();
            int availHeight = canvas.getHeight() - getPaddingTop() - getPaddingBottom();

            // For example, a 48x36 canvas with 12 and 6 padding leaves 24x24, which gives centerX
            // 12 + 13 = 25 and centerY 6 + 11 = 17 after truncation.
            int centerX = getPaddingLeft() + (int) (availWidth * mTextPercentCenterX);
            int centerY = getPaddingTop() + (int) (availHeight * mTextPercentCenterY);

            drawTextCentered(canvas, mTextPaint, mTextRect, centerX, centerY, mText);
        }
    }
}
