/*
 * Binds OrderInfoActivity's toolbar and content fields to views in its window, and clears them
 * again in unbind.
 */
package de.brilaro.cewe.applib.core.ui.task.order_status;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.core.R;

public class OrderInfoActivity_ViewBinding implements Unbinder {
  private OrderInfoActivity target;

  @UiThread
  public OrderInfoActivity_ViewBinding(OrderInfoActivity target) {
    // Looks the views up in the activity's decor view, which holds the layout set by
    // setContentView. Call it only after that.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public OrderInfoActivity_ViewBinding(OrderInfoActivity target, View source) {
    this.target = target;

    // A required lookup fails if the id is missing or the view has the wrong type.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mContent = Utils.findRequiredViewAsType(source, R.id.content, "field 'mContent'", ViewGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OrderInfoActivity target = this.target;
    // Unbinding twice throws. The nulled target marks that bindings are cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mContent = null;
  }
}
