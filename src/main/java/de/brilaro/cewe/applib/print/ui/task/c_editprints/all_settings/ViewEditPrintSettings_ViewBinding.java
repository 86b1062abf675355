/*
 * Binds ViewEditPrintSettings to its inflated layout. It looks up the three value texts and the
 * aspect ratio row by id and routes clicks on the aspect ratio, format and quantity rows to the
 * view's handlers. unbind undoes every assignment and listener and may run only once.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.print.R;

public class ViewEditPrintSettings_ViewBinding implements Unbinder {

    private ViewEditPrintSettings target;

    private View aspectRatioClickView;
    private View quantityClickView;
    private View formatClickView;

    @UiThread
    public ViewEditPrintSettings_ViewBinding(ViewEditPrintSettings target) {
        this(target, target);
    }

    @UiThread
    public ViewEditPrintSettings_ViewBinding(final ViewEditPrintSettings target, View source) {
        this.target = target;
        // Each lookup throws when the id is missing or the view has another type, and the message
        // names the field.
        target.formatValue = Utils.findRequiredViewAsType(source, R.id.settings_format_value, "field 'formatValue'", TextView.class);
        target.aspectRatioValue = Utils.findRequiredViewAsType(source, R.id.settings_aspect_ratio_value, "field 'aspectRatioValue'", TextView.class);
        target.quantityValue = Utils.findRequiredViewAsType(source, R.id.settings_quantity_value, "field 'quantityValue'", TextView.class);
        // The aspect ratio row serves both as the aspectRatioFrame field and as a click target, so
        // one lookup covers both.
        View aspectRatio = Utils.findRequiredView(source, R.id.settings_aspect_ratio, "field 'aspectRatioFrame' and method 'onClickAspectRatio'");
        target.aspectRatioFrame = aspectRatio;
        aspectRatioClickView = aspectRatio;
        // DebouncingOnClickListener drops a click that follows another too quickly, so a double
        // tap calls the handler once.
        aspectRatio.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View view) {
                target.onClickAspectRatio();
            }
        });
        formatClickView = Utils.findRequiredView(source, R.id.settings_format, "method 'onClickFormat'");
        formatClickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View view) {
                target.onClickFormat();
            }
        });
        quantityClickView = Utils.findRequiredView(source, R.id.settings_quantity, "method 'onClickAmount'");
        quantityClickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View view) {
                target.onClickAmount();
            }
        });
    }

    @Override
    @CallSuper public void unbind() {
        ViewEditPrintSettings target = this.target;
        // A second unbind throws because the first one already cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.formatValue = null;
        target.aspectRatioValue = null;
        target.quantityValue = null;
        target.aspectRatioFrame = null;

        // Removing the listeners stops the rows from calling into the released view.
        aspectRatioClickView.setOnClickListener(null);
        aspectRatioClickView = null;
        formatClickView.setOnClickListener(null);
        formatClickView = null;
        quantityClickView.setOnClickListener(null);
        quantityClickView = null;
    }
}
