/*
 * Frame layout used as a bottom sheet. It can be forced to a fixed height, attaches a
 * BottomSheetBehavior on its first measure, and notifies an OnCloseSheet listener whenever that
 * behavior reaches the collapsed state. Subclasses inflate their own content and use
 * toggleBottomSheet, collapseBottomSheet and deselectAllButtons to drive it.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.brilaro.core.collections.Arrays;

public class ViewBottomSheet extends FrameLayout {
    private BottomSheetBehavior mSheetBehavior;
    private OnCloseSheet mOnCloseSheet;

    /**
     * Zero means no override; any other value becomes the exact measured height.
     */
    private int mMaximumHeight = 0;

    public ViewBottomSheet(@NonNull Context context) {
        this(context, null);
    }

    public ViewBottomSheet(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewBottomSheet(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMaxHeight(int maxHeight) {
        // Layout is only requested when the value actually changes.
        boolean needToRelayout = mMaximumHeight != maxHeight;
        mMaximumHeight = maxHeight;
        if (needToRelayout) {
            forceLayout();
            requestLayout();
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMaximumHeight != 0) {
            // The parent's height constraint is replaced, so setMaxHeight(600) measures the sheet
            // at exactly 600 px whether the parent offers more or less.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaximumHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The behavior is looked up only once; BottomSheetBehavior.from throws unless the layout
        // params are CoordinatorLayout params holding a BottomSheetBehavior.
        if (mSheetBehavior == null) {
            mSheetBehavior = BottomSheetBehavior.from(this);
            mSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View view,
                                           int i) {
                    // A drag to collapsed reaches this callback just as a call to
                    // collapseBottomSheet does.
                    if (i == BottomSheetBehavior.STATE_COLLAPSED && mOnCloseSheet != null) {
                        mOnCloseSheet.onCloseSheet(ViewBottomSheet.this);
                    }
                }

                @Override
                public void onSlide(@NonNull View view,
                                    float v) {
                }
            });
        }
    }

    /**
     * mSheetBehavior exists only after the first onMeasure, so toggle and collapse need a view
     * that has been measured. Any state other than expanded, such as collapsed or settling,
     * expands the sheet.
     */
    public void toggleBottomSheet() {
        if (mSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            mSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            collapseBottomSheet();
        }
    }

    public void collapseBottomSheet() {
        // Only an expanded sheet is collapsed; other states are left alone.
        if (mSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    public void setOnCloseSheet(OnCloseSheet onCloseSheet) {
        this.mOnCloseSheet = onCloseSheet;
    }

    protected void deselectAllButtons(ViewGroup buttonLayout, View... excludedViews) {
        for (int i = 0; i < buttonLayout.getChildCount(); i++) {
            View v = buttonLayout.getChildAt(i);
            // A null excludedViews array deselects nothing, while an array holding only null
            // deselects every child.
            if (excludedViews != null && !Arrays.contains(excludedViews, v)) {
                v.setSelected(false);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches the sheet so it does not fall through to views
        // beneath.
        return true;
    }

    public interface OnCloseSheet {
        void onCloseSheet(ViewBottomSheet sheet);
    }
}
