/*
 * Drives the main start screen. Construction starts cart and disposable-order cleanup in the
 * background, then obtains the start-screen services, building them behind a waiting dialog when
 * none are passed in. Once the services exist, init builds a white FrameLayout holding one content
 * view: either the saved selection state or a fresh ViewFull_MainStart. Later content changes go
 * through switchView, which fades the old view out over the new one and then removes it. On
 * appearance the screen may check a list of version-check URLs in order and can jump to a
 * requested page type, while a static weak reference exposes the latest initialised instance.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.model.IOnClickRunnable;
import de.brilaro.android.views.ViewMenuItemIconText;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.analytics.UtilAnalytics;
import de.brilaro.cewe.applib.core.analytics.actions.AppCheckpointAction;
import de.brilaro.cewe.applib.core.analytics.actions.UpdateAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.startscreen.UtilStartscreenNew;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.applib.core.utils.Compat;
import de.brilaro.cewe.applib.core.utils.UtilAnimation;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.DfmOrderManager;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.service.ServiceStartScreenCategories;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info.ViewProductInfo;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;
import de.brilaro.cewe.cewefotowelt.ui.task.store_version_check.StoreVersionCheck;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.core.benchmark.StopWatch;
import de.brilaro.core.concurrent.Forked;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

import std.Result;
import std.concurrent.Exec;

public class UIS_MainStart extends AbsUIS<UIController, ActivityCeweFotowelt> implements ViewContext.Provider {
   /**
    * Assigned in init rather than in the constructor, so getInstance returns null until services
    * are ready; being weak, it does not by itself keep a discarded screen alive.
    */
   private static WeakReference<UIS_MainStart> sInstance = new WeakReference(null);
   private FrameLayout mView;
   /**
    * The view currently shown inside mView. switchView replaces it, and dispatchBackButtonClick
    * asks it first about back presses.
    */
   View mCurrentContent;
   private ViewContext mViewContext;
   /**
    * Page to open on appearance. Only the four-argument constructor sets it, and onAppear reads
    * it.
    */
   private PageType mGoToPageType;
   private final String CHECK_FOR_UPDATES = "CHECK_FOR_UPDATES";
   private final boolean UPDATE_CHECK_ACTIVE = true;
   /**
    * Time of the last back press that showed the leave hint. Zero means none yet, so the first
    * press always falls outside the 3500 ms window.
    */
   private long mTimeFirstBackButtonClick = 0L;
   TreeMap<ArticleCategory, Boolean> mIVideoSupported = new TreeMap();

   public UIS_MainStart(UIController controller, String id, ServiceStartScreenCategories requiredServices, View... receiver) throws SwitchingException {
      super(controller, id, receiver);
      // Cleanup of carts and disposable orders runs forked, so it may finish before or after init
      // builds the views.
      Forked.fork(() -> {
         CWMCart cart = this.getCEWE().getModule(CWMCart.class);
         cart.switchToCart(null);
         cart.deleteTemporaryCarts();
         DfmOrderManager.removeDisposableOrders(this.getContext());
      });
      if (requiredServices == null) {
         // Without services, they are built in the waiting dialog's runnable, and init is passed
         // to main.run because it creates and attaches views.
         WaitingDialog.forRunnable(this.getContext(), false, null, () -> {
            ServiceStartScreenCategories services = new ServiceStartScreenCategories(this.mController);
            main.run(() -> {
               this.init(services);
            });
         });
      } else {
         this.init(requiredServices);
      }

   }

   public UIS_MainStart(UIController controller) throws SwitchingException {
      // Passing null services makes the main constructor load them behind the waiting dialog.
      this(controller, UIS_MainStart.class.getName(), (ServiceStartScreenCategories)null);
   }

   /**
    * mViewContext must exist before any content view is created, because every full view is built
    * from it.
    */
   void init(ServiceStartScreenCategories requiredServices) {
      sInstance = new WeakReference(this);
      this.mView = new FrameLayout(this.getContext());
      this.mView.setBackgroundColor(-1);
      this.addView(this.mView);
      CWResourcesFactory factory = this.getCEWE().getModule(CWMResources.class).getFactory();
      this.mViewContext = new ViewContext(factory, requiredServices, this);
      // A previously saved selection reopens the screen in that state; a null result falls back to
      // the default start view.
      ISelectionState defaultSelectionState = UtilSelectionState.loadSelectionState(this.mContext);
      if (defaultSelectionState != null) {
         this.mCurrentContent = defaultSelectionState.createFullView(this.mViewContext);
      } else {
         this.mCurrentContent = new ViewFull_MainStart(this.mViewContext);
      }

      this.mView.addView(this.mCurrentContent);
      // Called only after the content view is attached, so a product-info dialog restored here
      // sits over the finished screen.
      ViewProductInfo.reopenDialog(this.getContext());
      this.sendStartscreenVisitedAnalyticsEvent();
   }

   public ViewContext getViewContext() {
      return this.mViewContext;
   }

   /**
    * this() runs first, so init may already have run (services given) or still be pending;
    * mGoToPageType is read only later, in onAppear.
    */
   public UIS_MainStart(UIController controller, String id, PageType page, ServiceStartScreenCategories services) throws SwitchingException {
      this(controller, id, services);
      this.mGoToPageType = page;
      this.sendStartscreenVisitedAnalyticsEvent();
   }

   protected void onAppear() {
      super.onAppear();
      StopWatch watch = (new StopWatch()).start();
      LoggerFactory.getLogger(UIS_MainStart.class).debug("###1 UIS_Start onAppear {} ms", watch.stop().getAsMilliseconds());
      String[] versionCheckUrls;
      // The configuration picks the test or release pair of URLs. They are tried in array order,
      // index 0 first.
      if (this.mController.getCEWE().getModule(CWMCustomization.class).getConfiguration().isUseTestVersionCheck()) {
         versionCheckUrls = new String[]{"http://updates-a.example/mobile/mps/AndroidDB/mps3.x/res/api/test_version_check.json", "http://updates-b.example/app/api/test_version_check.json"};
      } else {
         versionCheckUrls = new String[]{"http://updates-a.example/mobile/mps/AndroidDB/mps3.x/res/api/release_version_check.json", "http://updates-b.example/app/api/release_version_check.json"};
      }

      boolean checkForUpdate;
      try {
         // The controller keeps the flag transiently. Any failure to read it, including a
         // NullPointerException from a null value or future, is treated as needing a check.
         checkForUpdate = (Boolean)this.mController.loadDataTransient("CHECK_FOR_UPDATES", this).get();
      } catch (InterruptedException | ExecutionException | NullPointerException e) {
         LoggerFactory.getLogger(this.getClass()).error("Need check for update");
         checkForUpdate = true;
      }

      if (checkForUpdate) {
         try {
            // Failures thrown while starting the check are logged and swallowed, so the page jump
            // below still happens.
            this.checkForNewVersion(0, versionCheckUrls);
         } catch (Exception e) {
            LoggerFactory.getLogger(UIS_MainStart.class).error("Update check completely failed!", e);
         }
      }

      if (this.mGoToPageType != null) {
         this.goToPage(this.mGoToPageType, false);
      }

   }

   /**
    * index must be a valid position in urls. The callback runs on the main thread: a true result
    * shows the update dialog, and an error retries with the next URL. A false result does nothing
    * more. With two URLs, an error at index 0 retries index 1; an error there stops, since 1 + 1
    * is not below 2.
    */
   private void checkForNewVersion(final int index, final String[] urls) {
      LoggerFactory.getLogger(UIS_MainStart.class).info("Trying to get json from: " + urls[index]);
      StoreVersionCheck.checkForNewVersion(this.getActivity(), urls[index]).logErr().whenDone(Exec.inMain(), result -> {
         if (result.isOk() && (Boolean)result.get()) {
            this.mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventUpdateAction(UpdateAction.UPDATE_POPUP);
            // Analytics record both the popup and a tap on the store button, so the two counts can
            // be compared.
            Dlg.buildMessage(this.getContext()).setMessage(TextRes.from(R.string.updater_msg)).addButton(R.string.updater_btn_to_store, new OnClickListener() {
               public void onClick(Dialog dialog) {
                  UIS_MainStart.this.mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventUpdateAction(UpdateAction.UPDATE_STORE);
                  Compat.openAppStore((AbsActivityCewe)UIS_MainStart.this.getActivity());
               }
            }).addButtonClose((dialog1) -> {
               dialog1.dismiss();
            }).create().show();
         } else if (result.hasErr()) {
            result.logErr();
            // fall back to the next URL in the list
            if (index + 1 < urls.length) {
               this.checkForNewVersion(index + 1, urls);
            }
         }

         try {
            // Saved after every response, successful or failed, so the flag reads false on later
            // appearances.
            this.mController.saveDataTransient("CHECK_FOR_UPDATES", this, false).get();
         } catch (InterruptedException | ExecutionException e) {
            LoggerFactory.getLogger(this.getClass()).error("Error saving update-flag", e);
         }

         return Result.none();
      });
   }

   /**
    * Scales the canvas so the view's measured size fills width by height. For example, a view
    * measured at 1080×1920 drawn into 270×480 is scaled by 0.25 on both axes. The view must
    * already be measured.
    */
   public static Bitmap makeViewSnapshot(View view, int width, int height) {
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      canvas.scale(1.0F * (float)width / (float)view.getMeasuredWidth(), 1.0F * (float)height / (float)view.getMeasuredHeight());
      view.draw(canvas);
      return bitmap;
   }

   /**
    * Posted to the main looper, so callers on any thread can use it. The new view is added first,
    * and the old one is disabled and raised above it so it covers the new view while fading. When
    * the animation ends, the new view comes to the front and the old one is removed. With no old
    * content, the new view is simply added.
    */
   public void switchView(final View newView) {
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(() -> {
         final View oldContent = this.mCurrentContent;
         this.mCurrentContent = newView;
         this.mView.addView(newView);
         if (oldContent != null) {
            oldContent.setEnabled(false);
            oldContent.bringToFront();
            main.run(() -> {
               UtilAnimation.animateDisappearance(oldContent).addListener(new Animator.AnimatorListener() {
                  public void onAnimationCancel(Animator animator) {
                  }

                  public void onAnimationEnd(Animator animator) {
                     newView.bringToFront();
                     main.run(() -> {
                        UIS_MainStart.this.mView.removeView(oldContent);
                     });
                  }

                  public void onAnimationRepeat(Animator animator) {
                  }

                  public void onAnimationStart(Animator animator) {
                  }
               });
            });
         }

      });
   }

   /**
    * The container is laid out at the controller's full width and height, starting at the given
    * top. The other bounds passed in are not used.
    */
   public void onLayout(boolean changed, int l, int t, int r, int b) {
      if (this.mView != null) {
         int sw = this.mController.getWidth();
         int sh = this.mController.getHeight();
         this.mView.layout(0, t, sw, sh);
      }

   }

   public void onMeasure(int wspec, int hspec) {
      // A null check guards against layout passes that arrive before init has created mView.
      if (this.mView != null) {
         this.mView.measure(wspec, hspec);
      }

   }

   protected boolean releasePriorStateChange(Runnable runnable) {
      return false;
   }

   /**
    * The content view can consume the press first, for example to step back inside a selection.
    * Otherwise a press within 3500 ms of the hint returns false and lets the back action proceed.
    * For example, with a hint at 10000 ms, a press at 12000 gives 2000 < 3500 and leaves. A later
    * press records a new time, shows the short toast and consumes the event.
    */
   public boolean dispatchBackButtonClick() {
      if (this.mCurrentContent != null && this.mCurrentContent instanceof AbsViewStart && ((AbsViewStart)this.mCurrentContent).onClickBackButton()) {
         return true;
      } else if (System.currentTimeMillis() - this.mTimeFirstBackButtonClick < 3500L) {
         return false;
      } else {
         this.mTimeFirstBackButtonClick = System.currentTimeMillis();
         Toast.makeText(this.getContext(), this.getContext().getResources().getString(R.string.note_press_again_to_leave_app), 0).show();
         return true;
      }
   }

   /**
    * Clearing the saved selection first stops the next start from reopening the old product; the
    * fresh default view then replaces the current one.
    */
   protected IOnClickRunnable getSideMenuItemHome() {
      return new ViewMenuItemIconText.MenuItemIconText(R.drawable.global_icon_menu_home, R.string.nav_home, () -> {
         UtilStartscreenNew.clearSavedStartScreenSelectionState(this.mContext);
         this.switchView(new ViewFull_MainStart(this.mViewContext));
      });
   }

   /**
    * Every Product is scanned, and each one whose page type matches queues its own switchView; the
    * last one posted ends on top. When nothing matches, the content stays as it is.
    */
   public void goToPage(PageType type, boolean animate) {
      Product[] products = Product.values();
      int count = products.length;

      for(int i = 0; i < count; ++i) {
         Product product = products[i];
         if (product.getPageType() == type) {
            this.switchView(product.createSelectionState(this.mViewContext).createFullView(this.mViewContext));
         }
      }

   }

   /**
    * A marker file in the app's private files directory records that the event was sent. It is
    * created only when missing, and openFileOutput with mode 0 (MODE_PRIVATE) writes one zero byte
    * into it.
    */
   private void sendStartscreenVisitedAnalyticsEvent() {
      boolean shouldSendEvent = false;
      File file = new File(this.getContext().getFilesDir(), "startscreen.visited.event");
      if (!file.exists()) {
         shouldSendEvent = true;
         UtilAnalytics.sendActionIfNeeded(this.getController(), AppCheckpointAction.VISITED_STARTSCREEN_PAGE);
         this.getLogger().info("sended Event VISITED_STARTSCREEN_PAGE");
      } else {
         this.getLogger().info("already send Event VISITED_STARTSCREEN_PAGE");
      }

      if (shouldSendEvent) {
         try {
            // createNewFile returns false if the file appeared in the meantime; that case is only
            // logged.
            if (file.createNewFile()) {
               FileOutputStream fos = this.getContext().openFileOutput("startscreen.visited.event", 0);
               fos.write(0);
               fos.close();
            } else {
               this.getLogger().info("could not create file startscreen.visited.event");
            }
         } catch (Exception e) {
            this.getLogger().error("Error while writing startscreenVisitedFile ", e);
         }
      }

   }

   /**
    * Returns null before the first init or once the last instance has been collected.
    */
   public static UIS_MainStart getInstance() {
      return sInstance.get();
   }
}
