/*
 * Binds a shopping-cart entry (a ModelProject) to the project details panel. The panel shows the
 * entry's title, total price, a tappable price disclaimer, a quantity stepper and actions to open,
 * add a recipient, delete or duplicate. setModelProject stores the model and hands its summary to
 * setProject, which fills the views in two runnables posted to the UI thread. Taps on the stepper
 * change a local amount at once. After 250 ms with no further tap, the new amount goes to the
 * ProjectActionCallback, and the stepper is locked with a wait indicator until the next setProject
 * unlocks it. Each action button cancels any pending quantity report before calling the callback
 * and closing the parent view.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.workspace.AdapterPageWorkspace;
import de.brilaro.cewe.applib.core.ui.task.workspace.ViewProjectDetails;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.LoggerFactory;

import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;

/**
 * View for product details in the shopping cart.
 */
public abstract class ViewProductDetails extends ViewProjectDetails
{
   /**
    * The cart entry currently shown. It is null until setModelProject runs, and the option
    * handlers and posted UI updates read it.
    */
   private ModelProject            mModelProject;
   /**
    * Callback for actions
    */
   private ProjectActionCallback   mProjectActionCallback;
   /**
    * Parent cart view. The delayed quantity report asks its canChangeQuantity before it sends
    * anything.
    */
   private ViewShoppingCartNew     mParent;

   public ViewProductDetails(final UIController controller, final ServiceProjects serviceProjects,
           final AbsAnalyticsCewe analyticsRef, final AdapterPageWorkspace.MobileWarningInfoProvider warningProvider,
           final ProjectActionCallback callback, final ViewShoppingCartNew parent)
   {
      super(controller, serviceProjects, analyticsRef, warningProvider);
      mProjectActionCallback = callback;
      mParent = parent;
   }

   /**
    * The model must be assigned before setProject, because the runnables posted there read
    * mModelProject. An InterruptedException from setProject reaches the caller.
    */
   public void setModelProject(final ModelProject modelProject) throws InterruptedException
   {
      mModelProject = modelProject;
      resetCurrent();
      setProject(mModelProject.getProjectSummary());
   }

   /**
    * Returns null while no model has been set.
    */
   public String getProjectId()
   {
      return mModelProject == null ? null : mModelProject.getProjectId();
   }

   /**
    * Supplies the cart-specific options, so the details panel shows quantity, price and the cart
    * actions.
    */
   @Override
   protected ShoppingCartOptions createOptions()
   {
      return new ShoppingCartOptions();
   }

   /**
    * Subclasses implement this. It runs when the disclaimer text below the price is tapped.
    */
   abstract void onClickShipmentPriceDisclaimer(final View view);

   /**
    * Options panel content for a cart entry. Its posted UI updates synchronize on this instance,
    * so two of them never run their bodies at the same time.
    */
   class ShoppingCartOptions extends OptionsBase
   {
      private TextView mPriceView;
      private TextView mDisclaimerView;
      private ViewProductAmount mViewAmount;
      private View mOptionQuantityChange;
      private View mOptionEdit;
      private View mOptionAddRecipient;
      private View mOptionRemove;
      private View mOptionDuplicate;


      /**
       * Called whenever quantity changed. We delay the event because the user
       * may change the value again and again.
       */
      private Runnable mDelayQuantityChanged = new Runnable()
      {
         @Override
         public void run()
         {
            LoggerFactory.getLogger(getClass()).debug("quantity changed to {}", mViewAmount.getAmount());
            // Runs only once 250 ms have passed since the last tap. With no callback, or when the
            // parent refuses the change, nothing is reported and the stepper stays enabled.
            if (mProjectActionCallback != null && mParent.canChangeQuantity())
            {
               mProjectActionCallback.onQuantityChange(mModelProject, mViewAmount.getAmount());
               // The stepper stays disabled while the change is processed. unlockButtons, called
               // in setProject's second phase, enables it again.
               lockButtons();
               showWait();
            }
         }

      };

      /**
       * Applies the project in two posted phases. The first sets which options are visible, and
       * the second fills the title, amount, price and disclaimer. The display name is read on the
       * calling thread between the two posts. If the thread is interrupted at one of the checks,
       * the shared flag turns any runnable that has not yet run into a no-op, and the exception is
       * rethrown.
       */
      @Override
      public void setProject(final DTO project) throws InterruptedException
      {
         // Shared with both posted runnables. The catch block sets it so a late runnable does not
         // overwrite the views.
         final AtomicBoolean interrupted = new AtomicBoolean(false);
         try
         {
            isLoaded();
            post(() ->
            {
               synchronized (ShoppingCartOptions.this)
               {
                  if (interrupted.get())
                  {
                     return;
                  }
                  // Both text lines stay blank until the second phase supplies them.
                  setTextLine1(null);
                  setTextLine2(null);
                  // The quantity option is shown only for entries whose model allows it. It is
                  // created hidden in optionQuantity.
                  if (mModelProject.isQuantityAllowed())
                  {
                     mOptionQuantityChange.setVisibility(VISIBLE);
                  }
                  else
                  {
                     mOptionQuantityChange.setVisibility(GONE);
                  }
                  mOptionRemove.setVisibility(VISIBLE);
                  mOptionEdit.setVisibility(VISIBLE);
                  // Postcards show "add recipient" in place of duplicate, so the two are never
                  // visible together.
                  if (mModelProject.getType() == PhotoworldProjectType.POSTCARD)
                  {
                     mOptionAddRecipient.setVisibility(VISIBLE);
                     mOptionDuplicate.setVisibility(GONE);
                  }
                  else
                  {
                     mOptionAddRecipient.setVisibility(GONE);
                     mOptionDuplicate.setVisibility(VISIBLE);
                  }
               }
            });
            if (Thread.currentThread().isInterrupted())
            {
               throw new InterruptedException();
            }
            // An empty display name, including the "" default passed here, falls back to the
            // localized "unnamed project" string.
            String title = project.get(DTDisplayName.class, "");
            if (title.isEmpty())
            {
               title = getContext().getString(R.string.as_title_project_unnamed);
            }
            if (Thread.currentThread().isInterrupted())
            {
               throw new InterruptedException();
            }
            final String fTitle = title;
            post(() ->
            {
               synchronized (ShoppingCartOptions.this)
               {
                  if (interrupted.get())
                  {
                     return;
                  }
                  setTextLine1(mModelProject.getTitle());
                  setTextLine2(fTitle);
                  String disclaimer = PriceDisclaimer.getPriceDisclaimer(getController(),
                          PriceDisclaimer.DisclaimerType.PRODUCT_DETAILS, false);
                  // Resets the stepper to the model's quantity before unlockButtons, which decides
                  // the button states from this amount.
                  mViewAmount.setAmount(mModelProject.getQuantity());
                  mPriceView.setText(mModelProject.getTotalPrice());
                  Spanned span = WDYHtml.fromHtml(disclaimer, Html.FROM_HTML_MODE_COMPACT, null,
                          new CustomTagHandler());
                  mDisclaimerView.setText(span);
                  // Re-enables the stepper that the delayed quantity report locked, and removes
                  // its wait indicator.
                  unlockButtons();
                  hideWait();
               }
            });
         }
         catch (final InterruptedException e)
         {
            // Marks the pending runnables as skipped, then rethrows so the caller sees the
            // interruption.
            interrupted.set(true);
            throw e;
         }
      }

      /**
       * Builds the third text line: the price, then a smaller, indented, tappable disclaimer. Both
       * start empty, so mPriceView and mDisclaimerView must exist before setProject's second phase
       * writes to them.
       */
      @Override
      protected void fillTextLine3Layout(final LinearLayout layout)
      {
         mPriceView = new TextView(getContext());
         mPriceView.setText("");
         mPriceView.setTextAppearance(getContext(),
                 UIProperties.IsScreenTablet() ? R.style.TextAppearance_Medium : R.style.TextAppearance_Small);
         layout.addView(mPriceView);

         mDisclaimerView = new TextView(getContext());
         mDisclaimerView.setText("");
         mDisclaimerView.setTextAppearance(getContext(),
                 UIProperties.IsScreenTablet() ? R.style.TextAppearance_Medium : R.style.TextAppearance_Small);
         mDisclaimerView.setTextColor(getContext().getResources().getColor(R.color.dialog_description_color));
         mDisclaimerView.setTextSize(UIProperties.pix(14, 12));
         mDisclaimerView.setPadding(UIProperties.GetPadding(), 0, 0, 0);
         mDisclaimerView.setOnClickListener(ViewProductDetails.this::onClickShipmentPriceDisclaimer);

         layout.addView(mDisclaimerView);
         layout.setVisibility(VISIBLE);
      }

      /**
       * Creates the stepper and the four actions. Each action first removes the pending quantity
       * report, so no stale amount is sent after the entry is opened, removed, duplicated or given
       * a recipient. It then calls the callback and closes the parent view.
       */
      @Override
      protected void createOptions()
      {
         mOptionQuantityChange = optionQuantity(decreaseAmountAction(), increaseAmountAction());
         mOptionEdit = option(R.string.open, view ->
         {
            getHandler().removeCallbacks(mDelayQuantityChanged);
            mProjectActionCallback.onOrderEdit(mModelProject);
            parentCloseView();
         }, null);

         // Line breaks in this label are replaced by spaces so the option text stays on one line.
         mOptionAddRecipient = option(getContext().getString(R.string.add_recipient).replace("\n", " "), view ->
         {
            getHandler().removeCallbacks(mDelayQuantityChanged);
            mProjectActionCallback.onAddRecipient(mModelProject);
            parentCloseView();
         }, null);
         mOptionRemove = option(R.string.delete, view ->
         {
            getHandler().removeCallbacks(mDelayQuantityChanged);
            mProjectActionCallback.onOrderRemove(mModelProject);
            parentCloseView();
         }, null);
         mOptionDuplicate = option(R.string.pm_action_cloneproject, view ->
         {
            getHandler().removeCallbacks(mDelayQuantityChanged);
            mProjectActionCallback.onProjectDuplicate(mModelProject);
            parentCloseView();
         }, null);
      }

      /**
       * Inflates the stepper and creates mViewAmount at once with amount 0, so it exists as soon
       * as the view is returned. Adding the layout hidden to mOptionsLayout, wiring the listeners
       * and styling the label happen later, in a posted runnable.
       */
      private View optionQuantity(final View.OnClickListener decreaseOnClick, final View.OnClickListener increaseOnClick)
      {
         final ViewGroup layout = (ViewGroup) LayoutInflater.from(getContext())
                 .inflate(R.layout.project_details_option_quantity, null);

         // The posted runnable locks the same layout, so it cannot run while this setup is still
         // in progress.
         synchronized (layout)
         {
            TextView tvAmount = (TextView) layout.findViewById(R.id.option_text);
            View buttonIncrease = layout.findViewById(R.id.plus_button);
            View buttonDecrease = layout.findViewById(R.id.minus_button);

            mViewAmount = new ViewProductAmount(tvAmount, buttonDecrease, buttonIncrease, 0);

            post(() ->
            {
               synchronized (layout)
               {
                  layout.setVisibility(GONE);
                  mOptionsLayout.addView(layout);
                  buttonIncrease.setOnClickListener(increaseOnClick);
                  buttonDecrease.setOnClickListener(decreaseOnClick);
                  tvAmount.setTextAppearance(getContext(),
                          UIProperties.IsScreenTablet() ? R.style.TextAppearance_Medium : R.style.TextAppearance_Small);
               }
            });
            return layout;
         }
      }

      private void lockButtons()
      {
         if (mViewAmount != null)
         {
            mViewAmount.setButtonIncreaseEnabled(false);
            mViewAmount.setButtonDecreaseEnabled(false);
         }
      }

      /**
       * Enables decrease only above the minimum and increase only below the maximum. Example: with
       * min 1, max 10 and amount 1, decrease is disabled and increase is enabled. Needs both
       * mModelProject and mViewAmount set.
       */
      private void unlockButtons()
      {
         int minimumQuantity = mModelProject.getMinimumQuantity();
         int maximumQuantity = mModelProject.getMaximumQuantity();

         // currency holds the stepper's current amount.
         int currency = mViewAmount.getAmount();
         if (currency > minimumQuantity)
         {
            mViewAmount.setButtonDecreaseEnabled(true);
         }
         else
         {
            mViewAmount.setButtonDecreaseEnabled(false);
         }
         if (currency < maximumQuantity)
         {
            mViewAmount.setButtonIncreaseEnabled(true);
         }
         else
         {
            mViewAmount.setButtonIncreaseEnabled(false);
         }
      }

      /**
       * Runs through mDebounceLock. Example with min 1: amount 3 becomes 2 and increase is
       * re-enabled; at amount 1, 0 is below 1, so the amount stays and decrease is disabled. The
       * delayed report is rescheduled in either case.
       */
      private View.OnClickListener decreaseAmountAction()
      {
         return v -> mDebounceLock.tryLocked(() ->
         {
            int minimumQuantity = mModelProject.getMinimumQuantity();
            int currentQuantity = mViewAmount.getAmount();
            int newQuantity     = currentQuantity - 1;

            if (newQuantity >= minimumQuantity)
            {
               mViewAmount.setAmount(newQuantity);
               mViewAmount.setButtonIncreaseEnabled(true);
            }
            else
            {
               mViewAmount.setButtonDecreaseEnabled(false);
            }
            delayQuantityChangedEvent();
         });
      }

      /**
       * Mirror of the decrease action. Example with max 10: amount 9 becomes 10 and decrease is
       * enabled; at amount 10, 11 exceeds 10, so the amount stays and increase is disabled.
       */
      private View.OnClickListener increaseAmountAction()
      {
         return v -> mDebounceLock.tryLocked(() ->
         {
            int maximumQuantity = mModelProject.getMaximumQuantity();
            int newQuantity = mViewAmount.getAmount() + 1;

            if (newQuantity <= maximumQuantity)
            {
               mViewAmount.setAmount(newQuantity);
               mViewAmount.setButtonDecreaseEnabled(true);
            }
            else
            {
               mViewAmount.setButtonIncreaseEnabled(false);
            }
            delayQuantityChangedEvent();
         });
      }

      /**
       * Restarts the 250 ms timer on every tap. Three taps 100 ms apart give one report, 250 ms
       * after the last tap.
       */
      private void delayQuantityChangedEvent()
      {
         getHandler().removeCallbacks(mDelayQuantityChanged);
         getHandler().postDelayed(mDelayQuantityChanged, 250);
      }

      /**
       * Holds the stepper's amount together with its label and buttons. A disabled button is
       * dimmed to 30% opacity.
       */
      private class ViewProductAmount
      {
         private int mAmount;
         private TextView mTextView;
         private View mButtonIncrease;
         private View mButtonDecrease;

         /**
          * btnBuy is stored as the decrease button and btnSell as the increase button, matching
          * the decrease-then-increase order used in optionQuantity.
          */
         ViewProductAmount(TextView textView, View btnBuy, View btnSell, int amount)
         {
            mAmount = 0;
            mTextView = textView;
            mButtonIncrease = btnSell;
            mButtonDecrease = btnBuy;
            mAmount = amount;
            setAmount(mAmount);
         }

         void setButtonIncreaseEnabled(final boolean enabled)
         {
            mButtonIncrease.setEnabled(enabled);
            if (enabled)
            {
               mButtonIncrease.setAlpha(1.0f);
            }
            else
            {
               mButtonIncrease.setAlpha(0.3f);
            }
         }

         void setButtonDecreaseEnabled(final boolean enabled)
         {
            mButtonDecrease.setEnabled(enabled);
            if (enabled)
            {
               mButtonDecrease.setAlpha(1.0f);
            }
            else
            {
               mButtonDecrease.setAlpha(0.3f);
            }
         }

         public int getAmount()
         {
            return mAmount;
         }

         public void setAmount(final int amount)
         {
            mAmount = amount;
            // The label is the amount followed by a multiplication sign, e.g. 3 shows "3×".
            mTextView.setText(mAmount + "\u00D7");
         }
      }
   }
}
