/*
 * Builds an info screen with a coloured header (image and teaser text), a service text loaded off
 * the main thread, and a version footer that can be tapped. getUI creates the root layout, keeps
 * it in mLayout and fills it through initUI. initUI adds the header and a wait indicator at once,
 * then forks the text fetch; on the main thread it appends the text and the footer. On a
 * configuration change the same layout is emptied and refilled, so the left inset follows the new
 * orientation. A long press on the header image opens an input dialog whose text is matched
 * against action codes by prefix.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.IAppLibSpecifics;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic.HotlineDynamic;
import de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic.HotlineUtils;
import de.brilaro.cewe.applib.core.ui.views.IActionBarConfigurable;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.log.Log;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.List;

import std.services.ServiceContainer;

public class ViewCustomerService extends AbsInfoView implements IActionBarConfigurable
{
   /**
    * Computed once at class load from 100 dip. It is both the width and height of the header image
    * and, in landscape, the left inset of the body text and footer.
    */
   public static       int INFO_IMAGE_SIZE  = UIProperties.dipToPix(100);
   /**
    * Root container that is reused across rebuilds. initUI fills it and onConfigurationChanged
    * clears it, which is how a late async result can tell it is stale.
    */
   private LinearLayout mLayout;

   public ViewCustomerService(Context context)
   {
      super(context);
   }

   @Override
   public View createView()
   {
      // Padding is cleared before the superclass builds the view, so the header's background
      // colour spans the full width; the body sets its own insets instead.
      setNoPadding();

      return super.createView();
   }

   @Override
   protected View getUI()
   {
      mLayout = new LinearLayout(getContext());
      return initUI(mLayout);
   }

   private LinearLayout initUI(LinearLayout container)
   {
      // Orientation is read once per build. In landscape the body is inset by INFO_IMAGE_SIZE
      // instead of the normal padding, so a rotation needs a rebuild before the inset changes.
      boolean showInlineLogo = UtilOrientation.isDeviceInLandscapeMode(getContext());

      LinearLayout layout = container;
      layout.setPadding(0, 0, 0, UIProperties.GetPadding());
      layout.setOrientation(LinearLayout.VERTICAL);

      // The header is added synchronously, so it is visible while the service text is still
      // loading.
      layout.addView(getHeader(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      final ViewPleaseWait wait = new ViewPleaseWait(getContext());
      wait.setPadding(showInlineLogo ? INFO_IMAGE_SIZE : UIProperties.GetPadding(), UIProperties.dipToPix(25), 0, UIProperties.dipToPix(25));
      layout.addView(wait, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

      // The service text is fetched on a background thread. main.run hands the result back,
      // because views may only be changed on the main thread.
      Forked.fork(() -> {
         final UIController controller = UIController.getInstance(getContext());
         final Spanned serviceText = HotlineUtils.getServiceText(controller, new HotlineDynamic(controller));
         main.run(() -> {

            // After a rebuild the wait indicator is no longer in this layout, so this result is stale.
            if(wait.getParent() != layout)
            {
               return;
            }
            // The indicator is hidden, not removed, and the text and footer are appended after it.
            // The children end up in the order header, hidden wait, text, footer.
            wait.setVisibility(View.GONE);
            TextView tv = new AppCompatTextView(getContext());
            tv.setPadding(showInlineLogo ? INFO_IMAGE_SIZE : UIProperties.GetPadding(), UIProperties.dipToPix(25), 0, UIProperties.dipToPix(25));
            tv.setMovementMethod(OmnitureTrackingLinkMovementMethod.getInstance(controller));
            tv.setLinkTextColor(getContext().getResources().getColor(R.color.href));
            tv.setText(serviceText);
            layout.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // The footer is added only after the text arrives, so the version label never shows
            // while loading.
            layout.addView(getFooter(showInlineLogo), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
         });

      });

      return layout;
   }

   private View getHeader()
   {
      final UIController controller = UIController.getInstance(getContext());

      LinearLayout headerContainer = new LinearLayout(getContext());
      headerContainer.setOrientation(LinearLayout.HORIZONTAL);
      headerContainer.setGravity(Gravity.CENTER_VERTICAL);
      headerContainer.setBackgroundColor(controller.getContext().getResources().getColor(R.color.view_customer_header_color));
      headerContainer.setPadding(0, 0, 0, 0);

      ImageView iv = new AppCompatImageView(getContext());
      iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
      iv.setImageBitmap(((AndroidBitmap) AndroidGraphics.getInstance().decodeStream(getContext().getResources().openRawResource(R.drawable.uis_info_customer_service))).unwrap());

      headerContainer.addView(iv, new LinearLayout.LayoutParams(INFO_IMAGE_SIZE, INFO_IMAGE_SIZE));

      // a long click on the image opens an input for management console codes
      iv.setOnLongClickListener(v -> {
         final EditText et = new EditText(getContext());
         et.setMinimumWidth(UIProperties.dipToPix(200));
         Dlg.buildContent(getContext())
            .setTitle(TextRes.from(R.string.message_title_hint))
            .setContent(et)
            .addButton(TextRes.from(R.string.button_okay), new de.brilaro.android.core.ui.dialogs.OnClickListener()
            {
               @Override
               public void onClick(final Dialog dialog)
               {
                  // The action list is rebuilt on each OK press. The runnable passed to
                  // createModel dismisses this dialog, so an action can close it when it finishes.
                  List<ViewManagementConsole.Action> actions = ViewManagementConsole
                     .createModel(controller, new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           // now dismiss the backing dialog
                           dialog.dismiss();
                        }
                     });
                  String text = et.getText().toString();

                  // Empty input returns without dismissing, which leaves the dialog open for
                  // another try.
                  if(text == null || text.isEmpty())
                  {
                     return;
                  }

                  // Actions are checked in list order, and the first whose code is a prefix of the
                  // input wins. For example, input "ab7" matches code "ab". The full input is
                  // passed on, so the action can read what follows the code. If nothing matches,
                  // the dialog stays open.
                  for(final ViewManagementConsole.Action action : actions)
                  {
                     if(action.getCode() != null)
                     {
                        if(text.startsWith(action.getCode()))
                        {
                           // The keyboard is closed and the dialog dismissed before the action
                           // runs, so both are gone by the time it starts.
                           UtilsAndroid.closeKeyboard(getContext(), et.getWindowToken());
                           dialog.dismiss();
                           action.getAction().run(text);
                           return;
                        }
                     }
                  }
               }
            })
            .create().show();

         // Returning true consumes the long press, so no ordinary click follows it.
         return true;
      });

      TextView tvTitle = new TextView(getContext());
      tvTitle.setText(R.string.hotline_detail_teaser);
      tvTitle.setTextColor(Color.BLACK);
      headerContainer.addView(tvTitle);

      return headerContainer;
   }

   private View getFooter(boolean showInlineLogo)
   {
      RelativeLayout footer = new RelativeLayout(getContext());
      // The left padding matches the body text's inset, so the footer lines up with the text above
      // it.
      footer.setPadding(showInlineLogo ? INFO_IMAGE_SIZE : UIProperties.GetPadding(), 0, UIProperties.GetPadding(), 0);

      final TextView versionCode = new TextView(getContext());
      final String version = AppLibSpecificsFactory.getAppSpecifics().getVersionName();
      versionCode.setText(getContext().getString(R.string.view_about_version, version));
      versionCode.setGravity(Gravity.RIGHT);
      versionCode.setOnClickListener(new View.OnClickListener()
      {
         // this is neither thread-save nor nice ;-), its just a slight more detailed version display
         private boolean mShowFull;

         @Override
         public void onClick(View v)
         {
            IAppLibSpecifics appSpecifics = AppLibSpecificsFactory.getAppSpecifics();
            // Each tap flips between the short version name and a detailed form. The flag lives in
            // this listener instance, so it starts false again whenever the footer is rebuilt.
            mShowFull = !mShowFull; // toggle
            if(mShowFull)
            {
               PackageInfo pInfo = null;
               try
               {
                  // Package info is needed only for the numeric versionCode. If the lookup fails,
                  // the error is logged and the detailed text is shown without that number.
                  pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
               }
               catch(PackageManager.NameNotFoundException e)
               {
                  Log.e(getClass(), "Couldn't fetch PackageInfo", e);
               }

               String packageName = appSpecifics.getPackageName();
               // The longer prefix is removed first. Otherwise "de.brilaro.photiety.foo" would
               // become "photiety.foo" instead of "foo".
               packageName = packageName.replaceFirst("de.brilaro.photiety.", "");
               // After both strips, "de.brilaro.shop" becomes "shop".
               packageName = packageName.replaceFirst("de.brilaro.", "");
               if(pInfo != null)
               {
                  // The versionCode suffix is appended after the formatted resource string, so it
                  // follows the whole formatted text rather than the package name.
                  versionCode.setText(getContext().getString(R.string.view_about_version, appSpecifics.getCEWEVersionName() + "\n" + packageName) + " versionCode: " + pInfo.versionCode);
               }
               else
               {
                  versionCode.setText(getContext().getString(R.string.view_about_version, appSpecifics.getCEWEVersionName() + "\n" + packageName));
               }
            }
            else
            {
               versionCode.setText(getContext().getString(R.string.view_about_version, appSpecifics.getVersionName()));
            }
         }
      });

      // Pins the version label to the footer's bottom right. The top margin separates it from the
      // service text above.
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      lp.topMargin = UIProperties.GetMargin();
      footer.addView(versionCode, lp);

      return footer;
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);

      // recreate UI
      if(mLayout != null)
      {
         // Removing the children detaches a pending wait indicator. A fetch still in flight then
         // sees its parent changed and drops its result instead of adding duplicates.
         mLayout.removeAllViews();
      }
      else
      {
         // Runs when getUI has not yet run. After this branch mLayout is never null.
         mLayout = new LinearLayout(getContext());
      }
      // The UI is rebuilt only while mModule reports Running; otherwise the layout is left empty.
      if(mModule != null && mModule.getStatus() == ServiceContainer.ServiceStatus.Running)
      {
         initUI(mLayout);
      }
   }

   @Override
   public void enterActionMode()
   {
      // nothing to do here
   }

   @Override
   public void exitActionMode()
   {
      // nothing to do here
   }
}
