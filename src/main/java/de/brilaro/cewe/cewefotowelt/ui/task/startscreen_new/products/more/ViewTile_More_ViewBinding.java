/*
 * Connects a ViewTile_More to the views under a source view and undoes that on unbind. The
 * constructor finds each required view by id and stores it in the target's fields. It also routes
 * clicks on the link view to the target's switchToNextChoice. unbind clears those fields and the
 * click listener, and it may run only once per binding.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.more;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewResourceImage;

public class ViewTile_More_ViewBinding implements Unbinder {
  private ViewTile_More target;

  /**
   * Holds on to the link view so unbind can still remove its click listener after the target's
   * fields have been cleared.
   */
  private View view7f090294;

  @UiThread
  public ViewTile_More_ViewBinding(ViewTile_More target) {
    // Uses the target itself as the root view in which the ids are looked up.
    this(target, target);
  }

  @UiThread
  public ViewTile_More_ViewBinding(final ViewTile_More target, View source) {
    this.target = target;

    View view;
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.view_tile_more_title, "field 'mTitle'", TextView.class);
    target.mText = Utils.findRequiredViewAsType(source, R.id.view_tile_more_text, "field 'mText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.view_tile_more_link, "field 'mLink' and method 'switchToNextChoice'");
    target.mLink = Utils.castView(view, R.id.view_tile_more_link, "field 'mLink'", TextView.class);
    view7f090294 = view;
    // Butter Knife's debouncing listener drops clicks that come in quick succession, so a double
    // tap triggers switchToNextChoice only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.switchToNextChoice();
      }
    });
    target.mImage = Utils.findRequiredViewAsType(source, R.id.view_tile_more_image, "field 'mImage'", ViewResourceImage.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ViewTile_More target = this.target;
    // A second unbind throws instead of doing nothing, because target was set to null on the first
    // call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mText = null;
    target.mLink = null;
    target.mImage = null;

    view7f090294.setOnClickListener(null);
    view7f090294 = null;
  }
}
