/*
 * Builds the radio list of payment options shown by DialogPayment. The constructor reads the
 * user's defaulting flag, then builds an AdapterPayment on a GCD task. When that finishes, initUI
 * waits on a forked thread until the adapter reports it is loaded and then creates one button per
 * item on the main thread. While loading, the adapter's error handler blocks its own thread on a
 * dialog that lets the user retry or give up. The checked button's adapter index is kept in
 * mSelectedPosition, and getPaymentSelected maps it back to a Payment.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.payment;

import android.content.res.Configuration;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderError;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.layouts.LayoutLinear;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.ExpressCheckout;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment;
import de.brilaro.cewe.applib.core.ui.views.RadioButtonWithTitle;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.core.concurrent.ConditionalBoolean;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.shoppingcart.Cart;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.datasource.DSErr;

/**
 * shows a payment selection.
 */
public class ViewPayment extends LinearLayout
{
   private RadioGroup       mPaymentSelector;
   private boolean          mRemovePaymentAtStore;
   private UIController     mController;
   private CartState        mCartState;
   private CEWECartProperties mCartProperties;
   /**
    * Adapter index of the last checked button; -1 means nothing has been checked. It is not reset
    * when a button is unchecked.
    */
   private int              mSelectedPosition = -1;
   private CWResources      mResources;
   /**
    * When true, items that are not selectable are left out entirely. It stays false if the user
    * lookup throws.
    */
   private boolean          mIsDefaultingUser;
   private AdapterPayment   mAdapter;

   public ViewPayment(final UIController controller, final CartState cartState, final Payment preselected,final ExpressCheckout checkout)
   {
      super(controller.getContext());
      // The list handed to the adapter is a new ArrayList of the cart state's available payments.
      final List<Payment> payments = new ArrayList<>(cartState.getAvailablePayments());
      mCartState = cartState;
      mController = controller;
      mCartProperties = new CEWECartProperties(new Cart(mController.getCEWE().getModule(CWMCart.class).getCartmanager().getCart()).getProperties());

      mResources = controller.getCEWE().getModule(CWMResources.class).getFactory();

      try
      {
         // An XTCIException is only logged, leaving mIsDefaultingUser at false, so every item gets
         // a button.
         mIsDefaultingUser = controller.getCEWE().getModule(CWMXTCIService.class).getXTCI().getUser().getContent().getDefaultingUser().isValue();
      }
      catch (XTCIException e)
      {
         Log.i(getClass().getSimpleName(), "Not able to get user!");
      }

      setOrientation(LinearLayout.VERTICAL);
      setGravity(Gravity.CENTER);


      // The adapter is constructed off the calling thread; initUI runs from the completion
      // callback, and a failure is only logged, leaving the view empty.
      GCD.submit("init-adapter", (Callable<AdapterPayment>) () -> new AdapterPayment(mResources, mController, cartState, payments, preselected, mRemovePaymentAtStore,new AdapterPayment.ErrorHandler()
      {
         @Override
         public boolean retryOnError(Throwable t)
         {

            // The adapter thread waits on wantRetry.get() until the error dialog sets a value.
            final ConditionalBoolean wantRetry = new ConditionalBoolean();
            main.run(() ->
            {
               // The dialog is shown through main.run because this handler runs on the adapter's
               // thread.
               Dlg.fixShowError(getContext(), DSErr.auto(t), () -> wantRetry.set(true), new DialogBuilderError.RunClose()
               {
                  @Override
                  public void run(final boolean b)
                  {
                     // Close sets false only if retry has not already set true, so a retry
                     // followed by the close callback still retries.
                     if (!wantRetry.isSet())
                     {
                        wantRetry.set(false);
                     }
                  }
               }, Optional.none());
            });
            // If the wait is interrupted, the handler returns false without calling onCritFail.
            try
            {
               if (wantRetry.get())
               {
                  return true;
               }
               else
               {
                  // Giving up is reported to the checkout as a critical failure, and false tells
                  // the adapter not to retry.
                  checkout.onCritFail(t);
               }
            }
            catch (InterruptedException e)
            {
               //ignored
            }

            return false;
         }
      })).addCallback(new PostFutureCallback<AdapterPayment>()
      {
         @Override
         protected void onCompleted(final AdapterPayment result)
         {
            initUI(result);
         }

         @Override
         protected void onFailed(final Throwable t)
         {
            LoggerFactory.getLogger(getClass()).error("failed to init payment adapter",t);
         }
      });

   }


   /**
    * Also called again after a configuration change. Each call forks its own wait and rebuilds the
    * list from scratch.
    */
   private void initUI(final AdapterPayment adapter)
   {
      mAdapter = adapter;
      Forked.fork(() ->
                  {
                     try
                     {
                        // Called only for its wait. If interrupted, no UI is built.
                        mAdapter.isLoaded();
                     }
                     catch (InterruptedException e)
                     {

                        return;
                     }
                     main.run(() ->
                              {
                                 // Clears earlier buttons, so a rebuild does not duplicate them.
                                 removeAllViews();
                                 int padding = UIProperties.GetPadding();
                                 mPaymentSelector = new RadioGroup(getContext());


                                 mPaymentSelector.setOrientation(LinearLayout.VERTICAL);//Vertical
                                 mPaymentSelector.setPadding(padding, 3 * padding, 3 * padding, padding);

                                 addView(mPaymentSelector, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                                 for (int i = 0; i < adapter.getCount(); i++)
                                 {
                                    // For defaulting users, non-selectable items get no button.
                                    // For other users they are added but set GONE below. In both
                                    // cases a button's id equals its adapter index.
                                    if (!mIsDefaultingUser || adapter.getItem(i).isSelectable)
                                    {
                                       final RadioButtonWithTitle button = new RadioButtonWithTitle(getContext());
                                       // The id is the adapter index, so mSelectedPosition and
                                       // getPreselected use the same numbering.
                                       button.setId(i);
                                       button.setText(adapter.getItem(i).getDescription());
                                       button.setVisibility(adapter.getItem(i).isSelectable ? VISIBLE : GONE);
                                       button.setTitle(adapter.getItem(i).getName() + " " + adapter.getItem(i).getPriceTag());
                                       button.setPadding(padding, padding, padding, padding);
                                       int position = i;

                                       button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                                       {
                                          @Override
                                          public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
                                          {
                                             // Exclusivity is kept by hand across the buttons.
                                             // Unchecking a previously checked button fires that
                                             // button's own listener, which can uncheck this one
                                             // in turn.
                                             uncheckAllRadioButtonsExceptId(button);
                                             if (isChecked)
                                             {
                                                ViewPayment.this.mSelectedPosition = position;
                                             }

                                             // Reapplying this button's own state restores it if a
                                             // nested listener unchecked it during the loop above.
                                             button.setChecked(isChecked);
                                          }
                                       });

                                       // The listener is attached first, so checking the
                                       // preselected item also sets mSelectedPosition.
                                       if (i == mAdapter.getPreselected())
                                       {
                                          button.setChecked(true);
                                       }

                                       final Display defaultDisplay = mController.getActivity().getWindowManager().getDefaultDisplay();
                                       Point size = new Point();
                                       defaultDisplay.getSize(size);

                                       int devWidth = size.x;

                                       // Dividing by 1.25 gives 80% of the display width. For
                                       // example, 1080 px becomes 864 px, then capped at 470 dp.
                                       final float percentual = 1.f* devWidth/1.25f;


                                       final LayoutLinear.LayoutParams params = new LayoutLinear.LayoutParams(   (int) Math.min(percentual, UIProperties.dipToPix(470)), LayoutLinear.LayoutParams.WRAP_CONTENT);
                                       params.gravity = Gravity.CENTER;
                                       ViewPayment.this.mPaymentSelector.addView(button, params);


                                    }
                                 }
                              });
                  });

   }

   /**
    * Only RadioButtonWithTitle children are touched. The given button keeps its state.
    */
   private void uncheckAllRadioButtonsExceptId(final RadioButtonWithTitle button)
   {
      for (int i = 0; i < mPaymentSelector.getChildCount(); i++)
      {
         final View v = mPaymentSelector.getChildAt(i);
         if (v instanceof RadioButtonWithTitle)
         {
            if (v != button)
               ((RadioButtonWithTitle) v).setChecked(false);
         }
      }
   }


   @Override
   protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
   {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);


   }


   /**
    * The rebuilt buttons show only the adapter's preselection, not the user's earlier choice. If
    * an item is preselected, checking it rewrites mSelectedPosition.
    */
   @Override
   protected void onConfigurationChanged(final Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);

      removeAllViews();
      // mAdapter is null while the adapter is still being built. The completion callback then
      // builds the buttons itself.
      if (mAdapter != null)
      {
         initUI(mAdapter);
      }
   }

   /**
    * Returns null until the buttons exist. If no button has been checked, null is returned.
    */
   public Payment getPaymentSelected()
   {
      // mPaymentSelector is null before the first build. mSelectedPosition is negative until a
      // button is checked.
      if (mPaymentSelector == null || mSelectedPosition < 0)
      {
         return null;
      }
      else
      {
         return mAdapter.getItem(mSelectedPosition).getPayment();
      }
   }
}
