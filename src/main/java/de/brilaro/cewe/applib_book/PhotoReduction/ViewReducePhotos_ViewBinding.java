/*
 * Connects a ViewReducePhotos to its inflated content. It finds the selection frame and the slider
 * panel by id, casts them to their types and stores them in the target's fields. unbind clears
 * both fields and refuses a second call.
 */
package de.brilaro.cewe.applib_book.PhotoReduction;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;

public class ViewReducePhotos_ViewBinding implements Unbinder {
  private ViewReducePhotos target;

  @UiThread
  public ViewReducePhotos_ViewBinding(ViewReducePhotos target) {
    this(target, target);
  }

  @UiThread
  public ViewReducePhotos_ViewBinding(ViewReducePhotos target, View source) {
    this.target = target;

    // Both lookups are required, so the source layout must contain selection_frame and sliders
    // with matching view types.
    target.mSelectionFrame = Utils.findRequiredViewAsType(source, R.id.selection_frame, "field 'mSelectionFrame'", LoadingFrame.class);
    target.mSliders = Utils.findRequiredViewAsType(source, R.id.sliders, "field 'mSliders'", ViewPhotoReductionSliders.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ViewReducePhotos target = this.target;
    // A second unbind stops here instead of clearing fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSelectionFrame = null;
    target.mSliders = null;
  }
}
