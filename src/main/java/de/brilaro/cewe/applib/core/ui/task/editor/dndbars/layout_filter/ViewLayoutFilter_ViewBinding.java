/*
 * Binds the views of a ViewLayoutFilter layout to its fields and routes taps and spinner
 * selections to its handler methods, then undoes all of it in unbind. The constructor looks each
 * view up by id under the source view, casts it where the field needs a type, attaches listeners,
 * and keeps the six listener-bearing views in private fields. unbind clears every field it set on
 * the target and detaches those listeners; it may run only once per binding.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.core.R;

public class ViewLayoutFilter_ViewBinding implements Unbinder {
  /**
   * Held until unbind; null marks the binding as already cleared.
   */
  private ViewLayoutFilter target;

  /**
   * The six fields like this one exist only so unbind can remove the listener that the constructor
   * attached to that view.
   */
  private View view2131493290;

  private View view2131493291;

  private View view2131493288;

  private View view2131493289;

  private View view2131493283;

  private View view2131493279;

  @UiThread
  public ViewLayoutFilter_ViewBinding(ViewLayoutFilter target) {
    // The target itself is passed as the View to search, so every id must be found within the
    // filter's own view hierarchy.
    this(target, target);
  }

  @UiThread
  public ViewLayoutFilter_ViewBinding(final ViewLayoutFilter target, View source) {
    this.target = target;

    View view;
    // A missing view, or one of another type, makes the lookup throw with the quoted field
    // description, so the layout must contain every id used here.
    target.mInfoText = Utils.findRequiredViewAsType(source, R.id.view_layout_filter_info_text, "field 'mInfoText'", TextView.class);
    target.mImageCountEnableGroup = Utils.findRequiredViewAsType(source, R.id.view_layout_filter_image_count_enable_group, "field 'mImageCountEnableGroup'", ViewGroup.class);
    // Both radio buttons and both labels call the same onCountEnableClicked, each passing the view
    // that was tapped, so the handler tells the four apart by that view.
    view = Utils.findRequiredView(source, R.id.view_layout_filter_use_matching_count, "field 'mUseMatchingCountSwitch' and method 'onCountEnableClicked'");
    target.mUseMatchingCountSwitch = Utils.castView(view, R.id.view_layout_filter_use_matching_count, "field 'mUseMatchingCountSwitch'", RadioButton.class);
    view2131493290 = view;
    // The debouncing listener ignores further clicks on any debounced view until the main looper
    // has run its re-enable post, so a quick double tap reaches the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onCountEnableClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.view_layout_filter_use_matching_count_label, "field 'mUseMatchingCountSwitchLabel' and method 'onCountEnableClicked'");
    // Labels need no cast because the field only needs a plain View to be clickable.
    target.mUseMatchingCountSwitchLabel = view;
    view2131493291 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onCountEnableClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.view_layout_filter_use_count_spinner, "field 'mUseCountSpinnerSwitch' and method 'onCountEnableClicked'");
    target.mUseCountSpinnerSwitch = Utils.castView(view, R.id.view_layout_filter_use_count_spinner, "field 'mUseCountSpinnerSwitch'", RadioButton.class);
    view2131493288 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onCountEnableClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.view_layout_filter_use_count_spinner_label, "field 'mUseCountSpinnerSwitchLabel' and method 'onCountEnableClicked'");
    target.mUseCountSpinnerSwitchLabel = view;
    view2131493289 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onCountEnableClicked(clicked);
      }
    });
    target.mStyleFrame = Utils.findRequiredViewAsType(source, R.id.view_layout_filter_style_frame, "field 'mStyleFrame'", ViewGroup.class);
    target.mStyleContent = Utils.findRequiredViewAsType(source, R.id.view_layout_filter_style_content, "field 'mStyleContent'", ViewGroup.class);
    target.mStyleProgress = Utils.findRequiredViewAsType(source, R.id.view_layout_filter_style_progress, "field 'mStyleProgress'", ProgressBar.class);
    // Unlike the count views, the two spinners report only the selected position; the item view
    // and row id are dropped.
    view = Utils.findRequiredView(source, R.id.view_layout_filter_style, "field 'mStyleSpinner' and method 'onStyleSelected'");
    target.mStyleSpinner = Utils.castView(view, R.id.view_layout_filter_style, "field 'mStyleSpinner'", AppCompatSpinner.class);
    view2131493283 = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        target.onStyleSelected(position);
      }

      // Losing the selection is ignored, so the target keeps the last position it was given.
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    target.mPhotoCountFrame = Utils.findRequiredViewAsType(source, R.id.view_layout_filter_photocount_frame, "field 'mPhotoCountFrame'", ViewGroup.class);
    target.mPhotoCountContent = Utils.findRequiredViewAsType(source, R.id.view_layout_filter_photocount_content, "field 'mPhotoCountContent'", ViewGroup.class);
    target.mPhotoCountProgress = Utils.findRequiredViewAsType(source, R.id.view_layout_filter_photocount_progress, "field 'mPhotoCountProgress'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.view_layout_filter_photocount, "field 'mPhotoCountSpinner' and method 'onPhotoCountSelected'");
    target.mPhotoCountSpinner = Utils.castView(view, R.id.view_layout_filter_photocount, "field 'mPhotoCountSpinner'", AppCompatSpinner.class);
    view2131493279 = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        target.onPhotoCountSelected(position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copying to a local and nulling the field first makes a second call fail on the check below
    // instead of touching views that were already released.
    ViewLayoutFilter target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the target's fields means any later use of them in ViewLayoutFilter fails with a
    // NullPointerException rather than reaching views that are no longer bound.
    target.mInfoText = null;
    target.mImageCountEnableGroup = null;
    target.mUseMatchingCountSwitch = null;
    target.mUseMatchingCountSwitchLabel = null;
    target.mUseCountSpinnerSwitch = null;
    target.mUseCountSpinnerSwitchLabel = null;
    target.mStyleFrame = null;
    target.mStyleContent = null;
    target.mStyleProgress = null;
    target.mStyleSpinner = null;
    target.mPhotoCountFrame = null;
    target.mPhotoCountContent = null;
    target.mPhotoCountProgress = null;
    target.mPhotoCountSpinner = null;

    // The anonymous listeners hold the final target, so removing them stops the views from keeping
    // the filter reachable after unbind.
    view2131493290.setOnClickListener(null);
    view2131493290 = null;
    view2131493291.setOnClickListener(null);
    view2131493291 = null;
    view2131493288.setOnClickListener(null);
    view2131493288 = null;
    view2131493289.setOnClickListener(null);
    view2131493289 = null;
    ((AdapterView<?>) view2131493283).setOnItemSelectedListener(null);
    view2131493283 = null;
    ((AdapterView<?>) view2131493279).setOnItemSelectedListener(null);
    view2131493279 = null;
  }
}
