/*
 * Connects ViewMyAccountDeletePaymentData's annotated fields and click method to views in a source
 * view. The constructor looks up the progress bar, text and button, and routes button clicks to
 * onClickDeletePaymentData. unbind nulls those fields and removes the click listener.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.core.R;

public class ViewMyAccountDeletePaymentData_ViewBinding implements Unbinder {
  private ViewMyAccountDeletePaymentData target;

  /**
   * The button view is kept here so unbind can remove the listener it set.
   */
  private View view2131492931;

  @UiThread
  public ViewMyAccountDeletePaymentData_ViewBinding(ViewMyAccountDeletePaymentData target) {
    // The target view is also used as the lookup root.
    this(target, target);
  }

  @UiThread
  public ViewMyAccountDeletePaymentData_ViewBinding(final ViewMyAccountDeletePaymentData target,
      View source) {
    this.target = target;

    View view;
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mProgress'", ProgressBar.class);
    target.mText = Utils.findRequiredViewAsType(source, R.id.text, "field 'mText'", TextView.class);
    // One lookup serves both the mButton field and the click method, which is why the description
    // names both.
    view = Utils.findRequiredView(source, R.id.button, "field 'mButton' and method 'onClickDeletePaymentData'");
    target.mButton = Utils.castView(view, R.id.button, "field 'mButton'", Button.class);
    view2131492931 = view;
    // DebouncingOnClickListener drops taps that arrive in quick succession, so a double tap does
    // not start two deletions.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickDeletePaymentData();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ViewMyAccountDeletePaymentData target = this.target;
    // A second unbind throws rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProgress = null;
    target.mText = null;
    target.mButton = null;

    view2131492931.setOnClickListener(null);
    view2131492931 = null;
  }
}
