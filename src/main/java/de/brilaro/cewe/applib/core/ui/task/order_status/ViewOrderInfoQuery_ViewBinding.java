/*
 * Connects ViewOrderInfoQuery's order-id field and select button to views under a source view.
 * Clicks on the button reach onSelect through a debouncing listener. unbind nulls both fields,
 * removes the listener and throws if called twice.
 */
package de.brilaro.cewe.applib.core.ui.task.order_status;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.core.R;

public class ViewOrderInfoQuery_ViewBinding implements Unbinder {
  private ViewOrderInfoQuery target;

  private View selectView;

  @UiThread
  public ViewOrderInfoQuery_ViewBinding(ViewOrderInfoQuery target) {
    // Uses the query view itself as the lookup root. ViewOrderInfoQuery's own init binds against
    // its inflated layout instead.
    this(target, target);
  }

  @UiThread
  public ViewOrderInfoQuery_ViewBinding(final ViewOrderInfoQuery target, View source) {
    this.target = target;

    target.mOrderId = Utils.findRequiredViewAsType(source, R.id.order_id, "field 'mOrderId'", EditText.class);
    View view;
    // The error text names both the field and the click method, since the one view serves both.
    view = Utils.findRequiredView(source, R.id.select, "field 'mSelect' and method 'onSelect'");
    target.mSelect = view;
    selectView = view;
    // The debouncing listener ignores rapid repeat clicks, so a double tap does not start two
    // order screens.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelect();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ViewOrderInfoQuery target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mOrderId = null;
    target.mSelect = null;

    // Removing the listener stops later clicks from reaching a target that is no longer bound.
    selectView.setOnClickListener(null);
    selectView = null;
  }
}
