/*
 * Shows one print, drawn by a PrintEditorDrawable set as the view's background, and lets the user
 * drag the print inside it. setPrint starts a render with the drawable invisible and shows a
 * spinner if rendering runs past one second. When rendering finishes it either fades the print in
 * and adds a low-resolution warning button if needed, or adds an error button that retries
 * setPrint. Child views are only these overlays, cleared on each new print and on render
 * completion, and the drawable is destroyed when the view leaves the window.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreview;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.drawables.PrintEditorDrawable;
import de.brilaro.cewe.applib.print.util.UtilPrintInfo;
import de.brilaro.cewe.applib.print.view.ViewInfoButton;
import de.brilaro.cewe.prints.model.Print;

import java.io.IOException;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.datasource.DataSourcePool;

public class ViewImageEditor extends FrameLayout {

    /**
     * Field initializers run after the FrameLayout constructor, so getContext() is already set
     * here. One drawable serves every print shown in this view.
     */
    private PrintEditorDrawable mPrintDrawable = new PrintEditorDrawable(getContext(), .3f);

    /**
     * Last touch position, used to turn each move event into a delta.
     */
    private float mLastTouchX;
    private float mLastTouchY;

    public ViewImageEditor(@NonNull Context context) {
        this(context, null);
    }

    public ViewImageEditor(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewImageEditor(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected ProgressBar createProgressBar() {
        ProgressBar progressBar = new ProgressBar(getContext());
        // White indeterminate spinner centred over the print.
        progressBar.getIndeterminateDrawable().setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
        progressBar.setIndeterminate(true);
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(layoutParams);
        return progressBar;
    }

    private void checkResolution(DataSourcePool dataSourcePool, Print print) {
        try {
            // An IOException during the check leaves the print without a warning and is only
            // logged.
            boolean ok = UtilPrintInfo.isPrintDensityOkay(getContext(), dataSourcePool, print);
            if (!ok) {
                // Tapping the warning button shows the low-resolution message.
                ViewInfoButton.addWarningButtonToParent(this, R.drawable.ic_action_warning_light, () -> {
                    Dlg.showMessage(getContext(), getContext().getString(R.string.pb_text_image_low_dpi));
                });
            }
        } catch (IOException e) {
            LoggerFactory.getLogger(getClass()).error("Could not load print resource resolution", e);
        }
    }

    public void setPrint(DataSourcePool dataSourcePool,
                         Print print, List<Print> allPrints, ImagePreview image) {
        // Overlays left from the previous print, such as the spinner, warning or error button, are
        // cleared before rendering starts.
        removeAllViewsInLayout();

        mPrintDrawable.setPrint(dataSourcePool, print, image);
        // Kept invisible until rendering succeeds, then faded in from alpha 1 to 255.
        mPrintDrawable.setAlpha(0);

        mPrintDrawable.isRenderDone().then(() -> {
            // Also removes the delayed spinner if it was already added.
            removeAllViewsInLayout();

            if (mPrintDrawable.isRendered()) {
                ObjectAnimator.ofInt(mPrintDrawable, "alpha", 1, 255).start();

                checkResolution(dataSourcePool, print);
            }
            if (mPrintDrawable.isError()) {
                UtilPrintInfo.addPrintErrorButtonToParent(this, mPrintDrawable.getError(), print, allPrints, null, () -> {
                    // Retry reruns the whole setup with the same arguments.
                    setPrint(dataSourcePool, print, allPrints, image);
                });
            }
        });

        // The spinner appears only if rendering is still running after 1000 ms, so fast renders
        // never flash it.
        main.runDelayed(1000L, () -> {
            if (mPrintDrawable != null) {
                if (!mPrintDrawable.isRenderDone().isSignaled()) {
                    addView(createProgressBar());
                }
            }
        });

        // The drawable paints as the background, and children such as the spinner sit on top of
        // it.
        setBackground(mPrintDrawable);
        setForeground(null);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Deltas are computed for every event but used only on ACTION_MOVE; on ACTION_DOWN they
        // are stale and ignored.
        float dX = event.getX() - mLastTouchX;
        float dY = event.getY() - mLastTouchY;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mPrintDrawable != null) {
                    // Each move shifts the print by the distance since the previous event, and
                    // then the reference point advances; moving from x 100 to x 112 shifts it by
                    // 12.
                    mPrintDrawable.movePrint(dX, dY);
                }
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                return true;
        }
        // Other actions, such as ACTION_UP, go to FrameLayout's default handling.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mPrintDrawable.destroy();
    }
}
