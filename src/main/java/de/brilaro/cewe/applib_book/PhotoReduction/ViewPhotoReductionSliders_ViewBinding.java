/*
 * Binds the slider panel's views for a ViewPhotoReductionSliders. It finds two clickable frames
 * and three text views in a source view and stores them in the target's fields. Clicks on the two
 * frames are forwarded to the target's handlers. unbind reverses every assignment and may run only
 * once.
 */
package de.brilaro.cewe.applib_book.PhotoReduction;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.book.R;

public class ViewPhotoReductionSliders_ViewBinding implements Unbinder {
  private ViewPhotoReductionSliders target;

  /**
   * view2131493118 and view2131493162 keep the two frames that carry listeners, so unbind can
   * still detach those listeners after the target's fields are cleared.
   */
  private View view2131493118;

  private View view2131493162;

  @UiThread
  public ViewPhotoReductionSliders_ViewBinding(ViewPhotoReductionSliders target) {
    // With no separate source, the target view itself is searched for every id.
    this(target, target);
  }

  @UiThread
  public ViewPhotoReductionSliders_ViewBinding(final ViewPhotoReductionSliders target,
      View source) {
    this.target = target;

    View view;
    // Each lookup is required, so the source layout must contain num_pages, price, num_pages_text,
    // next_button and price_text.
    view = Utils.findRequiredView(source, R.id.num_pages, "field 'mNumPagesFrame' and method 'onPageCountSelected'");
    target.mNumPagesFrame = view;
    view2131493118 = view;
    // Clicks go through ButterKnife's debouncing listener, which ignores repeated clicks in quick
    // succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPageCountSelected();
      }
    });
    view = Utils.findRequiredView(source, R.id.price, "field 'mPriceFrame' and method 'onClickPrice'");
    target.mPriceFrame = view;
    view2131493162 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickPrice(v);
      }
    });
    target.mNumPages = Utils.findRequiredViewAsType(source, R.id.num_pages_text, "field 'mNumPages'", TextView.class);
    target.mButtonNext = Utils.findRequiredViewAsType(source, R.id.next_button, "field 'mButtonNext'", TextView.class);
    target.mPriceText = Utils.findRequiredViewAsType(source, R.id.price_text, "field 'mPriceText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ViewPhotoReductionSliders target = this.target;
    // A second unbind stops here with an exception instead of working on fields that are already
    // cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNumPagesFrame = null;
    target.mPriceFrame = null;
    target.mNumPages = null;
    target.mButtonNext = null;
    target.mPriceText = null;

    view2131493118.setOnClickListener(null);
    view2131493118 = null;
    view2131493162.setOnClickListener(null);
    view2131493162 = null;
  }
}
