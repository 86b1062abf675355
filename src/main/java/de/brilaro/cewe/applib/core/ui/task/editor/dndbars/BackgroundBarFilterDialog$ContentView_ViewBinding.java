/*
 * Binds the two filter radio buttons of BackgroundBarFilterDialog.ContentView to its fields and
 * routes their clicks to onClickShowSome and onClickShowAll through debouncing listeners. The
 * constructor looks each view up by id, casts it to RadioButton, and keeps the raw view so unbind
 * can remove the listener. unbind clears the target fields and listeners and can run only once.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.core.R;

public class BackgroundBarFilterDialog$ContentView_ViewBinding implements Unbinder {
  private BackgroundBarFilterDialog.ContentView target;

  private View mShowSomeView;

  private View mShowAllView;

  @UiThread
  public BackgroundBarFilterDialog$ContentView_ViewBinding(BackgroundBarFilterDialog.ContentView target) {
    // Uses the target itself as the root in which the radio buttons are looked up.
    this(target, target);
  }

  @UiThread
  public BackgroundBarFilterDialog$ContentView_ViewBinding(final BackgroundBarFilterDialog.ContentView target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView fails with the given field and method text if the id is absent from the
    // inflated layout.
    view = Utils.findRequiredView(source, R.id.background_filter_show_style_backgrounds, "field 'mShowSome' and method 'onClickShowSome'");
    target.mShowSome = Utils.castView(view, R.id.background_filter_show_style_backgrounds, "field 'mShowSome'", RadioButton.class);
    mShowSomeView = view;
    // The debouncing listener drops clicks that arrive too close together, so onClickShowSome is
    // not run repeatedly by a quick double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickShowSome();
      }
    });
    view = Utils.findRequiredView(source, R.id.background_filter_show_all_backgrounds, "field 'mShowAll' and method 'onClickShowAll'");
    target.mShowAll = Utils.castView(view, R.id.background_filter_show_all_backgrounds, "field 'mShowAll'", RadioButton.class);
    mShowAllView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickShowAll();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BackgroundBarFilterDialog.ContentView target = this.target;
    // A second unbind finds the target already cleared and throws instead of failing on the nulled
    // views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mShowSome = null;
    target.mShowAll = null;

    mShowSomeView.setOnClickListener(null);
    mShowSomeView = null;
    mShowAllView.setOnClickListener(null);
    mShowAllView = null;
  }
}
