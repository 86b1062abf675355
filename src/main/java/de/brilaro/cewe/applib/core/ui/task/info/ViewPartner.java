package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.UtilCountrySelection;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.ServiceProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.List;

import org.slf4j.LoggerFactory;

import std.Result;
import std.annotations.NotInMain;

/**
 * The ViewPartner shows the chosen partner.
 * <p/>
 * If the partner's logo can be loaded, it is displayed, otherwise the partner's name is displayed instead.
 */
public class ViewPartner extends LinearLayout
{
   private boolean mDialogOpened = false;


   /**
    * Equals to ViewPartner(boolean) with te parameter showPartnerChosen set to true.
    */
   public ViewPartner(final Context context)
   {
      this(context, true);
   }

   /**
    * Creates a view showing the partner's logo or the partner's name, with optional text-label on top.
    *
    * @param context           The context in which this view is added
    * @param showPartnerChosen True: The partner's logo/name is shown along with a label. False: The partner's logo or
    *                          name is displayed without a label
    */
   public ViewPartner(final Context context, boolean showPartnerChosen)
   {
      super(context);
      final UIController controller = UIController.getInstance(context);
      final int margin = UIProperties.GetMargin();

      setOrientation(LinearLayout.VERTICAL);

      final CWMCustomization confModule = controller.getCEWE().getModule(CWMCustomization.class);
      final boolean isCanvas = confModule.isCustPixum();
      // The label is shown only when requested and when the customization is not the canvas
      // variant.
      if(showPartnerChosen && !isCanvas)
      {
         // show label/title above the image/text
         TextView partnerTitle = new TextView(context);
         partnerTitle.setText(R.string.view_partner_chosen);
         LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
         lp.bottomMargin = margin;
         addView(partnerTitle, lp);
      }

      // prepare view for both possibilities: image or text
      ImageButton imageView = new AppCompatImageButton(context);
      imageView.setBackgroundColor(Color.TRANSPARENT);
      imageView.setAdjustViewBounds(true);
      imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      imageView.setPadding(0, 0, 0, 0);
      addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

      TextView textView = new AppCompatTextView(getContext());
      textView.setVisibility(View.GONE);
      addView(textView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

      // decode the partner's logo in the background
      Forked.forkInto(new ThreadGroup(Thread.currentThread().getThreadGroup(), getClass().getName()), () -> {
         try
         {

            CWMResources resourceModule = controller.getCEWE().getModule(CWMResources.class);
            CWResources cwResources = resourceModule.getFactory();
            ServiceProvider serviceProvider = cwResources.getServiceProvider();
            Result<IBitmap, DecErr> result = UtilBitmap.decodeBitmap(AndroidGraphics.getInstance(), cwResources.getResources(),
                  serviceProvider.getKeyaccountLogo(ServiceProvider.LogoType.Square, true),
                  Scale.none());
            if(result.isOk())
            {
               final Bitmap bitmap = AndroidBitmap.createAndroidBitmap(result.get()).unwrap();

               // if there is no picture size greater than 1x1, fallback to partner name
               if(bitmap.getWidth() > 1 && bitmap.getHeight() > 1)
               {
                  main.run(() -> {
                     imageView.setImageBitmap(bitmap);
                     // The gesture detector is attached only once the logo or name is shown, so
                     // nothing reacts to touches while loading.
                     setGestureDetector(context, imageView);
                  });
               }
               else
               {
                  // use partner name
                  showPartnerName(context, imageView, textView, cwResources);
               }
            }
            else
            {
               LoggerFactory.getLogger(getClass()).warn("failed to load menubar bitmap");
               // fallback to partner name
               showPartnerName(context, imageView, textView, cwResources);
            }

         }
         catch(Exception e)
         {
            // Any failure, including a missing partner name, is rethrown on the background thread.
            // The image button then stays visible without an image.
            throw new RuntimeException("Failed to get the logo partner", e);
         }
      });

   }

   /**
    * The name is read on the calling background thread, and only the view changes run on main. If
    * the lookup throws, no view is changed.
    */
   private void showPartnerName(Context context, ImageButton imageView, TextView textView, CWResources cwResources) throws EntityNotFoundException
   {
      final String name = cwResources.getServiceProvider().getKeyaccountName();
      main.run(() -> {
         // use KeyAccount name
         imageView.setVisibility(View.GONE);
         textView.setText(name);
         textView.setVisibility(View.VISIBLE);
         setGestureDetector(context, textView);
      });
   }

   private void setGestureDetector(Context context, View v)
   {
      final GestureDetector gd = new GestureDetector(context, new GestureListener());
      v.setOnTouchListener(new View.OnTouchListener()
      {
         @Override
         public boolean onTouch(View v, MotionEvent event)
         {
            // The detector decides whether the event is consumed. GestureListener.onDown returns
            // true so the rest of the gesture arrives and double tap and long press can be
            // detected.
            return gd.onTouchEvent(event);
         }
      });
   }

   /**
    * Asks the user whether to change the partner, if the partner may be changed.
    */
   @NotInMain
   protected void openChangePartnerDialog()
   {
      final UIController controller = UIController.getInstance(getContext());
      final CWMCustomization customizationModule = controller.getCEWE().getModule(CWMCustomization.class);
      CWMResources resourceModule = controller.getCEWE().getModule(CWMResources.class);

      // Defaults to changeable, so if the check throws, the dialog is still offered.
      boolean partnerChangeable = true;

      // the dialog is *not* shown, if the customer is no multi-customer and
      // already has everything for setup; otherwise, just show the dialog

      try
      {
         // A single-customer setup that already has everything for setup gets no dialog, and the
         // method returns silently.
         if(!UtilCountrySelection.isMulticustomer(controller, customizationModule)
               && customizationModule.hasAlreadyEverythingForSetup(resourceModule) != null)
         {
            partnerChangeable = false;
         }
      }
      catch(EntityNotFoundException e)
      {
         // we may not have the property for selectionShown here, therefore we rather do log the exception
         // than hiding the exception silently
         LoggerFactory.getLogger(getClass()).error("Could not determine, if partner can be changed!", e);

      }
      if(!partnerChangeable)
      {
         return;
      }

      main.runNow(() -> DialogBuilderFactory.showYesNoDialog(getContext(),
               TextRes.from(R.string.view_partner_change_title),
               TextRes.from(R.string.view_partner_change_message),
               new de.brilaro.android.core.ui.dialogs.OnClickListener()
               {
                  @Override
                  public void onClick(Dialog dialog)
                  { // OK

                     // This dialog is dismissed before the actions run. createModel gets no
                     // dismiss callback here.
                     dialog.dismiss();

                     List<ViewManagementConsole.Action> actions = ViewManagementConsole
                           .createModel(controller, null);
                     // Every action whose code equals "1001" is run, with a null argument. Actions
                     // with a null code are skipped.
                     for(final ViewManagementConsole.Action action : actions)
                     {
                        if(action.getCode() != null)
                        {
                           if(action.getCode().equals("1001"))
                           {
                              action.getAction().run(null);
                           }
                        }
                     }
                  }
               },
               new de.brilaro.android.core.ui.dialogs.OnClickListener()
               { // cancel
                  @Override
                  public void onClick(Dialog dialog)
                  {
                     dialog.dismiss();
                  }
               }).show());

   }

   /**
    * A listener responsible for changing partners on a double tap or a long press.
    */
   private class GestureListener extends GestureDetector.SimpleOnGestureListener
   {

      private void onAction()
      {
         // Opens the change-partner check through WaitingDialog, off main, since
         // openChangePartnerDialog is NotInMain.
         WaitingDialog.forRunnable(getContext(), false, null, ViewPartner.this::openChangePartnerDialog);
      }

      @Override
      public boolean onDoubleTap(MotionEvent e)
      {
         onAction();
         return true;
      }

      @Override
      public boolean onDown(MotionEvent e)
      {
         // Returning true on down is required for the detector to keep receiving the gesture.
         return true;
      }

      @Override
      public void onLongPress(MotionEvent e)
      {
         onAction();
      }
   }
}
