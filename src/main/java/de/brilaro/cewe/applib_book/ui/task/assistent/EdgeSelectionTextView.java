package de.brilaro.cewe.applib_book.ui.task.assistent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import de.brilaro.android.core.ui.UIProperties;

/**
 * A text (a tab) that marks its selection with a bar in its text colour along its bottom edge.
 */
public class EdgeSelectionTextView extends android.support.v7.widget.AppCompatTextView {
    private final Paint mPaint = new Paint();

    public EdgeSelectionTextView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isSelected()) {
            mPaint.setColor(getCurrentTextColor());
            int bar = UIProperties.dipToPix(3);
            canvas.drawRect(0, getHeight() - bar, getWidth(), getHeight(), mPaint);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        invalidate();
    }
}
