/*
 * Shows the status lines of one order inside a loading frame, fetching them from the XTCI service
 * on a background thread. Construction hands init to UIController for deferred set-up. init
 * creates the text view and signals mCondition, and each setOrder task awaits that condition
 * first, so the text view exists before any result is shown. Results and errors are written on the
 * main thread through main.run.
 */
package de.brilaro.cewe.applib.core.ui.task.order_status;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.model.order_info.OrderInfoList;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.TriggerCondition;

public class ViewXtciOrderStatus extends LoadingFrame {
  String mOrderId;
  AppCompatTextView mText;

  public ViewXtciOrderStatus(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    UIController.asyncViewInitAtRuntime(this, this::init);
  }

  public ViewXtciOrderStatus(@NonNull Context context) {
    this(context, null);
  }

  public ViewXtciOrderStatus(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * init signals this, and each setOrder task awaits it before touching the service or mText.
   */
  TriggerCondition mCondition = new TriggerCondition(main::runNow);

  private void init() {
    mText = new AppCompatTextView(getContext());
    mCondition.signal();
  }

  protected Thread mSetOrder;
  /**
   * Synchronized so that concurrent calls update mSetOrder one at a time. The previous thread and
   * the new task go to ThreadUtils.switchThread, and its result is kept as the current thread.
   */
  public synchronized void setOrder(String id) {
    mOrderId = id;
    mSetOrder = ThreadUtils.switchThread(mSetOrder, () -> {
      try {
        mCondition.await();

        XTCIService xtci = AbsApplicationCewe.getXtciService(getContext());
        try {
          xtci.connect();
          OrderInfoList orderInfo = xtci.getOrderInfo(id);
          // the order's states, one a line
          StringBuilder states = new StringBuilder();
          // Each status ends with a newline, and trim removes the last one; an empty list leaves
          // the text empty.
          for (OrderInfoList.OrderInfo info : orderInfo.getOrderInfos()) {
            states.append(info.getStatus()).append('\n');
          }
          main.run(() -> {
            mText.setText(states.toString().trim());
            switchToView(mText, null);
          });


        } catch (XTCIException e) {
          // Service failures go to onError, while an interrupted wait ends the task without
          // showing anything.
          onError(e);
        }



      } catch (InterruptedException e) {
      }
    });
  }

  /**
   * Shows that the order number is not known. Subclasses may show errors otherwise.
   */
  protected void onError(Throwable th) {
    main.run(() -> {
      mText.setText(R.string.error_orderno_not_valid);
      switchToView(mText, null);
    });
  }
}
