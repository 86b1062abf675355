/*
 * Shows the payment choice as a dialog that wraps a ViewPayment, with fixed content bounds in dp.
 * The next button stays inert until a payment is selected; it then writes the payment method, card
 * type and online transfer method into the cart module's properties, calls onValid and dismisses.
 * The back button cancels only when the dialog is cancelable. One shared reference holds what to
 * run at dismissal: it starts as onCancel and is cleared by either button before dismissing, so
 * the listener is not told twice.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.payment;

import android.content.Context;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.ExpressCheckout;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment;
import de.brilaro.cewe.applib.core.utils.Runnables;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.core.math.Vec2i;

import java.util.concurrent.atomic.AtomicReference;

/**
 * show a dialog with a payment selection
 */
public class DialogPayment
{
   /**
    * Builds and shows the dialog at once; the payment list inside fills in later, once its adapter
    * has loaded.
    */
   public static void show(final UIController controller, final CartState cartState, final Payment preselected, final ListenerPayment listener, final boolean cancelable,final ExpressCheckout checkout)
   {

      final ViewPayment viewPayment = new ViewPayment(controller, cartState, preselected,checkout);

      // The content is kept between 300 and 350 dp wide and 200 and 700 dp tall, converted to
      // pixels.
      final FullscreenDialogBuilder builder = UtilDialog.createOptionalFullscreenWrapped(controller, viewPayment, controller.getResources().getString(R.string.payment), 0.8F, new DialogBuilderContent.SizeSpec()
      {

         @Override
         public Vec2i getSpec(final Context context, final int width, final int height)
         {
            // Hands back the offered width and height unchanged, so only the min and max bounds
            // below limit the content.
            return new Vec2i(width, height);
         }

         @Override
         public Integer getContentMinWidth()
         {
            return UIProperties.dipToPix(300);
         }

         @Override
         public Integer getContentMinHeight()
         {
            return UIProperties.dipToPix(200);
         }

         @Override
         public Integer getContentMaxWidth()
         {
            return UIProperties.dipToPix(350);
         }

         @Override
         public Integer getContentMaxHeight()
         {
            return UIProperties.dipToPix(700);
         }
      });


      // Starts as onCancel so that any dismissal not caused by the two buttons, such as a system
      // cancel when cancelable, still reports a cancel.
      final AtomicReference<Runnable> runAtDismiss = new AtomicReference<Runnable>(listener::onCancel);

      // Without auto dismiss, a press with no selection leaves the dialog open; each handler
      // dismisses it itself.
      builder.setAutoDismiss(false);
      builder.setNextButtonListener(dialog ->
                                    {
                                       if (checkPayment(viewPayment))
                                       {
                                          final Payment paymentSelected = viewPayment.getPaymentSelected();

                                          // All three properties are copied from the same selected
                                          // Payment, so a value it leaves unset overwrites any
                                          // earlier one.
                                          final CEWECartProperties properties = controller.getCEWE().getModule(CWMCart.class).getProperties();
                                          properties.setPaymentMethod(paymentSelected.getMethod());
                                          properties.setCreditCardType(paymentSelected.getCreditCard());
                                          properties.setOnlineTransferMethod(paymentSelected.getOnlineTransferMethod());
                                          listener.onValid();
                                          // Cleared before the dismissal is posted, so the dismiss
                                          // listener does not follow onValid with onCancel.
                                          runAtDismiss.set(null);
                                          controller.postIn(10, dialog::dismiss);
                                       }
                                    });

      builder.setBackButtonListener(dialog ->
                                    {
                                       // When not cancelable the back press does nothing and the
                                       // dialog stays open.
                                       if (cancelable)
                                       {
                                          listener.onCancel();
                                          runAtDismiss.set(null);
                                          controller.postIn(10, dialog::dismiss);
                                       }
                                    });

      // runIfNotNull skips the run when a button handler has already cleared the reference.
      builder.setOnDismissListener((dialog, canceled) -> Runnables.runIfNotNull(runAtDismiss.get()));

      builder.setCancelable(cancelable);


      final Dialog dialog = builder.create();


      dialog.show();
   }

   /**
    * The selection is also null while the view's buttons have not been built yet, so an early
    * press shows the same message.
    */
   private static boolean checkPayment(final ViewPayment viewPayment)
   {
      if (viewPayment.getPaymentSelected() == null)
      {
         DialogBuilderFactory.showMessageDialog(viewPayment.getContext(), null, TextRes.from(R.string.alert_choose_payment)).show();
         return false;
      }
      return true;
   }

   /**
    * onValid comes after the cart properties are written; onCancel comes from the back button or
    * from a dismissal by other means.
    */
   public interface ListenerPayment
   {
      void onValid();

      void onCancel();
   }
}
