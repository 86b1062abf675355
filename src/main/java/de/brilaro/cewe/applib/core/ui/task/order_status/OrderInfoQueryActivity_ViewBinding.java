/*
 * Binds two views of OrderInfoQueryActivity into its fields by id and clears them in unbind. The
 * one-argument constructor searches the activity's whole window for them.
 */
package de.brilaro.cewe.applib.core.ui.task.order_status;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.core.R;

/**
 * The views of OrderInfoQueryActivity, as ButterKnife binds them.
 */
public class OrderInfoQueryActivity_ViewBinding implements Unbinder {
  private OrderInfoQueryActivity target;

  @UiThread
  public OrderInfoQueryActivity_ViewBinding(OrderInfoQueryActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public OrderInfoQueryActivity_ViewBinding(OrderInfoQueryActivity target, View source) {
    this.target = target;

    // Throws when the id is absent or the view is of another type, naming the field in the
    // message.
    target.mView = Utils.findRequiredViewAsType(source, R.id.orderinfoquery, "field 'mView'", ViewOrderInfoQuery.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OrderInfoQueryActivity target = this.target;
    // A null target marks the binding as already cleared, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mView = null;
    target.mToolbar = null;
  }
}
