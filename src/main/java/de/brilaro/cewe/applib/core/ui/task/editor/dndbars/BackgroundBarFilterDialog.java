/*
 * Shows a cancelable dialog in which the user chooses between showing all backgrounds or only
 * some, and reports the choice through OnChoice when OK is pressed. show builds a ContentView,
 * presets its radio buttons from the current setting, pads it and wraps it in a dialog with a
 * title and an OK button. Cancelling closes the dialog without calling OnChoice.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;

public class BackgroundBarFilterDialog {

   public interface OnChoice {
      void onChoice(boolean showAll);
   }

   public static void show(Context ctx, boolean showAll, final OnChoice onChoice) {
      final ContentView contentView = new ContentView(ctx);
      contentView.setShowAll(showAll);

      // Padding is four times the default padding on every side; for example a default of 8 px
      // gives 32 px.
      int px = ctx.getResources().getDimensionPixelSize(R.dimen.defaultPadding) * 4;
      contentView.setPadding(px,px,px,px);

      Dlg.buildContent(ctx)
         .setTitle(R.string.backgrounds)
         .setContent (contentView)
         .addButtonOk(new de.brilaro.android.core.ui.dialogs.OnClickListener() {
         @Override
         public void onClick(Dialog dialog) {
            // The callback may be null; the dialog is dismissed either way.
            if (onChoice != null) {
               onChoice.onChoice(contentView.isShowAll());
            }
            dialog.dismiss();
         }
      }).setCancelable(true)
      .create()
      .show();
   }


   /**
    * Inflates the filter layout into itself and binds the two radio buttons, which act as a pair:
    * clicking either one sets both through setShowAll.
    */
   static class ContentView extends FrameLayout {

      @BindView(R.id.background_filter_show_all_backgrounds) RadioButton mShowAll;
      @BindView(R.id.background_filter_show_style_backgrounds)
      RadioButton mShowSome;

      View mMainLayout;

      public ContentView(Context context) {
         super(context);
         mMainLayout = LayoutInflater.from(context).inflate(R.layout.background_filter_view, this, true);
         ButterKnife.bind(this);
      }

      @OnClick (R.id.background_filter_show_style_backgrounds)
      protected void onClickShowSome() {
         setShowAll(false);
      }

      @OnClick (R.id.background_filter_show_all_backgrounds)
      protected void onClickShowAll() {
         setShowAll(true);
      }

      /**
       * Sets both buttons explicitly so exactly one is checked, whatever state the buttons held
       * before.
       */
      public void setShowAll(boolean showAll) {
         mShowAll.setChecked(showAll);
         mShowSome.setChecked(!showAll);
      }

      /**
       * Only the show-all button is read; setShowAll keeps the other one as its opposite.
       */
      public boolean isShowAll() {
         return mShowAll.isChecked();
      }
   }
}
