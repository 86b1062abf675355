/*
 * Binds ViewSettingsForAllPhotos to its layout. It fills the settings, price, placeholder image
 * and frame fields from the inflated ids and connects the next button to onClickNext. unbind
 * clears those fields and the button listener, and fails if called twice.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.print.R;

public class ViewSettingsForAllPhotos_ViewBinding implements Unbinder {

    private ViewSettingsForAllPhotos target;

    private View nextButtonClickView;

    @UiThread
    public ViewSettingsForAllPhotos_ViewBinding(ViewSettingsForAllPhotos target) {
        this(target, target);
    }

    @UiThread
    public ViewSettingsForAllPhotos_ViewBinding(final ViewSettingsForAllPhotos target, View source) {
        this.target = target;
        // The settings id must resolve to a ViewEditPrintSettings, which binds its own rows when
        // it is inflated.
        target.editPrintSettings = Utils.findRequiredViewAsType(source, R.id.settings, "field 'editPrintSettings'", ViewEditPrintSettings.class);
        target.priceText = Utils.findRequiredViewAsType(source, R.id.price, "field 'priceText'", TextView.class);
        target.placeholderImage = Utils.findRequiredViewAsType(source, R.id.placeholder_image, "field 'placeholderImage'", ImageView.class);
        target.bottomFrame = Utils.findRequiredViewAsType(source, R.id.bottom_frame, "field 'bottomFrame'", CoordinatorLayout.class);
        target.bottomBar = Utils.findRequiredView(source, R.id.bottom_bar, "field 'bottomBar'");
        target.topFrame = Utils.findRequiredView(source, R.id.image_frame, "field 'topFrame'");
        // Only the next button gets a listener, and the debouncing wrapper keeps a double tap from
        // calling onClickNext twice.
        View nextTemp = Utils.findRequiredView(source, R.id.next_button, "method 'onClickNext'");
        nextButtonClickView = nextTemp;
        nextButtonClickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View view) {
                target.onClickNext();
            }
        });
    }

    @Override
    @CallSuper public void unbind() {
        ViewSettingsForAllPhotos target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.editPrintSettings = null;
        target.priceText = null;
        target.placeholderImage = null;
        target.bottomFrame = null;
        target.bottomBar = null;
        target.topFrame = null;

        // Removing the listener stops further taps from reaching the released view.
        nextButtonClickView.setOnClickListener(null);
        nextButtonClickView = null;
    }
}
