/*
 * Picks a font size while measuring, so that plain text fits the available width and height,
 * whenever a minimum or maximum size was set through XML attributes or setFontSize. The caller's
 * text is kept in mOrigText. During measuring, the fitted text and size go straight to the
 * superclass while mMeasuring stops setText from overwriting that original, and getText hands the
 * original back outside measuring. Spannable text skips fitting and is measured as given. A fit
 * runs only when the combined key of params, default size and text changes.
 */
package de.brilaro.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import de.brilaro.android.core.ui.UIProperties;

public class FittingTextView extends AppCompatTextView {

    private              UtilTextMeasure.TextFitParams mTextFitParams;
    /**
     * Cache key is the fit params hash and the default size XOR the text hash; a refit runs only
     * when this key changes.
     */
    private              int                           mParamHash     = 0;
    private              float                         mUserMaxTextWidth  = -1;
    private              float                         mUserMaxTextHeight = -1;
    private              boolean                       mMeasuring         = false;
    private              boolean                       mDoFitting         = false;
    private              boolean                       mIsSpannable       = false;
    private              String                        mOrigText;

    public FittingTextView(Context context) {
        this(context, null);
    }

    public FittingTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FittingTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Overridden methods called from the superclass constructor run before this body, so
        // setEllipsize may already have created the params. The null check keeps that truncate
        // setting.
        if (mTextFitParams == null) {
            mTextFitParams = new UtilTextMeasure.TextFitParams();
        }

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FittingTextView);
        float minFontSize = a.getDimension(R.styleable.FittingTextView_minSize, -1);
        float maxFontSize =  a.getDimension(R.styleable.FittingTextView_maxSize, -1);
        a.recycle();
        float defFontSize = super.getTextSize();
        // Fitting is turned on if either attribute is positive. The bounds are then widened to
        // include the default: a default of 40 px with min 12 and max unset (-1) gives min 12 and
        // max 40.
        mDoFitting = minFontSize>0 || maxFontSize > 0;
        if (mDoFitting) {
            mTextFitParams.defFontSize = defFontSize;
            mTextFitParams.minFontSize = Math.min(minFontSize, defFontSize);
            mTextFitParams.maxFontSize = Math.max(defFontSize, maxFontSize);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mMeasuring = true;
        try {
            // Without fitting, the original text is put back in case an earlier fit replaced it.
            // Because mMeasuring is set, setText does not request another layout from inside
            // onMeasure.
            if (mIsSpannable || !mDoFitting) {
                if (!mDoFitting && !mIsSpannable) {
                    setText(mOrigText);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            else {
                //text spanning not supported
                if (mUserMaxTextWidth <= 0) {
                    // Both bounded modes subtract the horizontal padding, so EXACTLY 300 with 10
                    // px on each side gives a limit of 280. UNSPECIFIED uses a fixed limit of
                    // 9999.
                    int maxTextWidthMode = MeasureSpec.getMode(widthMeasureSpec);
                    int maxTextWidthSize = MeasureSpec.getSize(widthMeasureSpec);
                    switch (maxTextWidthMode) {
                        case MeasureSpec.EXACTLY:
                            mTextFitParams.maxWidth = maxTextWidthSize - getPaddingLeft() - getPaddingRight();
                            break;
                        case MeasureSpec.AT_MOST:
                            mTextFitParams.maxWidth = maxTextWidthSize - getPaddingLeft() - getPaddingRight();
                            break;
                        case MeasureSpec.UNSPECIFIED:
                            mTextFitParams.maxWidth = 9999;
                            break;
                    }
                } else {
                    // A positive width from setMaxWidth or setMaxTextWidth replaces the
                    // spec-derived limit entirely.
                    mTextFitParams.maxWidth = mUserMaxTextWidth;
                }

                if (mUserMaxTextHeight <= 0) {
                    int maxTextHeightMode = MeasureSpec.getMode(heightMeasureSpec);
                    int maxTextHeightSize = MeasureSpec.getSize(heightMeasureSpec);
                    switch (maxTextHeightMode) {
                        case MeasureSpec.EXACTLY:
                            mTextFitParams.maxHeight = maxTextHeightSize - getPaddingTop() - getPaddingBottom();
                            break;
                        case MeasureSpec.AT_MOST:
                            mTextFitParams.maxHeight = maxTextHeightSize - getPaddingTop() - getPaddingBottom();
                            break;
                        case MeasureSpec.UNSPECIFIED:
                            mTextFitParams.maxHeight = 9999;
                            break;
                    }
                } else {
                    // The same rule applies to height: a positive value from setMaxHeight
                    // overrides the spec.
                    mTextFitParams.maxHeight = mUserMaxTextHeight;
                }
                mTextFitParams.paint = getPaint();
                if (mOrigText != null) {
                    int paramHash = mTextFitParams.hashCode() ^ Float.floatToIntBits(mTextFitParams.defFontSize);
                    // A matching key skips the fit, so repeated measures with unchanged text and
                    // params keep the text and size already applied.
                    if (mParamHash != (paramHash ^ mOrigText.hashCode())) {
                        UtilTextMeasure.TextFit textFit = UtilTextMeasure.fitText(mOrigText.toString(), mTextFitParams);
                        float usedFontSize;
                        // When fitText returns null, the original text is shown at the default
                        // size.
                        if (textFit != null) {
                            usedFontSize = textFit.textPaint.getTextSize();
                        } else {
                                usedFontSize = mTextFitParams.defFontSize;
                        }
                        if (textFit != null) {
                            super.setText(textFit.text);
                            // The paint size is first shifted away from the target size. That way,
                            // TextView's setTextSize, which skips work when the size is unchanged,
                            // applies the size again.
                            getPaint().setTextSize(usedFontSize + 10);
                            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, usedFontSize);
                        } else {
                            super.setText(mOrigText);
                            getPaint().setTextSize(usedFontSize + 10);
                            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextFitParams.defFontSize);

                        }
                        mParamHash = (mOrigText.hashCode() ^ paramHash);
                    }
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } finally {
            // The flag is reset even if measuring throws, otherwise later setText calls would stop
            // recording the original text.
            mMeasuring = false;
        }
    }

    @Override
    public void setTextSize(float size) {
        // The default fit size is stored as dipToPix(size), while the superclass applies its own
        // unit conversion to the same value.
        mTextFitParams.defFontSize = UIProperties.dipToPix(size);
        super.setTextSize(size);
    }

    public void setTextSize(float minSize, float size, float maxSize) {
        setFontSize(minSize, size, maxSize);
    }

    /**
     * Unlike the XML path, the minimum and maximum are not clamped around the default size here.
     */
    public void setFontSize(float minSize, float size, float maxSize) {
        mDoFitting = true;
        mTextFitParams.minFontSize = UIProperties.dipToPix(minSize);
        mTextFitParams.maxFontSize = UIProperties.dipToPix(maxSize);
        setTextSize(size);
    }

    public void setMaxTextWidth(float width) {
        // This only records the limit used when fitting. TextView's own maximum width is left
        // untouched, and setMaxWidth below does the same.
        mUserMaxTextWidth = width;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Spannable text is shown as given and leaves mOrigText unchanged, so getText keeps
        // returning the previous plain text if fitting is on.
        if (text instanceof Spannable) {
            mIsSpannable = true;
            super.setText(text, type);
        } else {
            mIsSpannable = false;
            // Outside measuring, the text is recorded as the original ("" for null) and a relayout
            // is requested so that onMeasure refits it. During measuring, only the displayed text
            // changes.
            if (!mMeasuring) {
                mOrigText = text == null ? "" : text.toString();
                requestLayout();
                invalidate();
            }
            super.setText(text, type);
        }

    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        if (mTextFitParams == null) {
            mTextFitParams = new UtilTextMeasure.TextFitParams();
        }
        mTextFitParams.setTruncateAt(where);
    }

    @Override
    public void setMaxWidth(int maxPixels) {
        mUserMaxTextWidth = maxPixels;
    }

    @Override
    public void setMaxHeight(int maxHeight) {
        mUserMaxTextHeight = maxHeight;
    }

    @Override
    public CharSequence getText() {
        // While fitting plain text, callers outside measuring see the original, untruncated text.
        // During measuring, the fitted text held by the superclass is returned instead.
        if (mDoFitting && !mIsSpannable) {
            if (!mMeasuring) {
                return mOrigText;
            } else {
                return  super.getText();
            }
        } else {
            return super.getText();
        }
    }


}
