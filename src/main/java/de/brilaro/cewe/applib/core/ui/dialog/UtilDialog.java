package de.brilaro.cewe.applib.core.ui.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import de.brilaro.android.core.R;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.ViewPercentContentHor;
import de.brilaro.cewe.applib.core.utils.Runnables;

/**
 * Util Class for the creation of Dialogs.
 */
public class UtilDialog {


    /**
     * Wraps the content in ViewPercentContentHor, which receives widthPercentLandscape. The dialog
     * is always fullscreen, has no paddings, does not wrap its content and can be cancelled.
     */
    public static FullscreenDialogBuilder createFullscreenWrapped(final UIController uiController,
            final View content, final String title, float widthPercentLandscape)
    {
        ViewPercentContentHor.ContentParams c = new ViewPercentContentHor.ContentParams();
        c.widthPercentLandscape = widthPercentLandscape;
        FullscreenDialogBuilder builder = FullscreenDialogBuilder
                .buildAlwaysFullscreenDialog(uiController, title, new ViewPercentContentHor(uiController
                        .getContext(),
                        content, c), 0, null);
        builder.setNoPaddings();
        builder.setFullScreenModeToWrapContent(false);
        builder.setCancelable(true);
        return builder;
    }

    /**
     * Convenience method for displaying a given view in an optional Fullscreen Dialog on tablets,
     * otherwise in a wrapped Fullscreen Dialog.
     */
    public static FullscreenDialogBuilder createOptionalFullscreenWrapped(final UIController uiController,
            final View content, final String title,
            float widthPercentLandscape,
            DialogBuilderContent.SizeSpec sizeSpec)
    {
        // Tablets get an optional fullscreen dialog with the raw content and the given sizeSpec.
        // Other devices get the always-fullscreen wrapped variant, where sizeSpec is ignored.
        if(UIProperties.IsScreenTablet()){
            FullscreenDialogBuilder builder = FullscreenDialogBuilder
                    .buildOptionalFullscreenDialog(uiController, title, content, 119, sizeSpec);
            builder.setNoPaddings();
            builder.setCancelable(true);
            return builder;
        } else {
            return createFullscreenWrapped(uiController, content, title, widthPercentLandscape);
        }
    }


    /**
     * Convenience method for displaying a given view in Fullscreen Dialog in
     * Fullscreen Mode with full available space
     */
    public static FullscreenDialogBuilder createFullscreen(final UIController uiController,
            final View content, final String title)
    {
        // Unlike createFullscreenWrapped, the scroll view is disabled and the content is not
        // wrapped, so the content gets all the space and must handle its own scrolling.
        FullscreenDialogBuilder builder = FullscreenDialogBuilder
                .buildAlwaysFullscreenDialog(uiController, title, content,  0, null);
        builder.setNoPaddings();
        builder.disableScrollview();
        builder.setFullScreenModeToWrapContent(false);
        builder.setCancelable(true);
        return builder;
    }


    /**
     * Create a correctly padded positive button to be integrated into a Dialog toolbar.
     */
    public static View createDialogActionButton(Context context, Drawable buttonIcon, @Nullable Runnable
            runnableOnClick)
    {
        // Reads actionBarSize from the theme and falls back to 56dp when the theme does not define
        // it. The TypedArray must be recycled once the value has been read.
        TypedArray typedArr = context.obtainStyledAttributes(R.styleable.AppCompatTheme);
        int actionbarHeight = typedArr.getDimensionPixelSize(R.styleable.AppCompatTheme_actionBarSize, UIProperties.dipToPix(56.0F));
        typedArr.recycle();

        int backgroundColor = Color.TRANSPARENT;

        ImageButton buttonSave = new AppCompatImageButton(context);
        buttonSave.setBackgroundColor(backgroundColor);
        buttonSave.setImageDrawable(buttonIcon);
        ImageViewCompat.setImageTintList(buttonSave, context.getResources().getColorStateList(de.brilaro.cewe.applib.core.R.color.actionbar_icon_color));
        // center the icon vertically within the action bar height
        int verticalPadding = (actionbarHeight - buttonIcon.getIntrinsicHeight()) / 2;
        // Example: with a 168 px action bar and a 72 px icon, there are 48 px of padding above and
        // below. Integer division drops the odd pixel. An icon taller than the bar makes the
        // padding negative.
        buttonSave.setPadding(UIProperties.GetPadding(), verticalPadding, UIProperties.GetMargin(), verticalPadding);
        // A null action is allowed, and clicks then do nothing.
        buttonSave.setOnClickListener(view->{
            Runnables.runIfNotNull(runnableOnClick);
        });
        // The wrapper keeps the button at its own size, aligned to the right and centered
        // vertically in whatever space the toolbar gives it.
        FrameLayout wrapper = new FrameLayout(context);
        wrapper.addView(buttonSave, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        return wrapper;
    }


    /**
     * This method is intended to display a temporary message for debugging on the development environment.
     *
     * <p>
     * Displays the message with {@link Dlg#showMessage(Context, String)} only in development mode.
     *
     * @param context the context
     * @param message the message
     * */
    public static void showMessageOnDevelopmentMode(final Context context, final String message){
        // Outside development mode this does nothing, so it must not carry messages that users
        // need to see.
        AbsApplicationCewe.onDevelopmentMode(context, () -> {
            main.runNow(() -> {
                Dlg.showMessage(context, message);
            });
        });
    }
}
