/*
 * Connects ViewBarFilePicker to its inflated layout. It looks up the settings frame, the picker
 * frame and the back and settings buttons by id, stores them in the target's fields, and sends
 * clicks on both buttons to onClickBackOrSettings. unbind undoes this, and a second call throws
 * IllegalStateException.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.core.R;

public class ViewBarFilePicker_ViewBinding implements Unbinder {
    private ViewBarFilePicker target;

    /**
     * These views are kept so that unbind can remove the click listeners attached to them.
     */
    private View view2131493009;
    private View view2131493011;

    @UiThread
    public ViewBarFilePicker_ViewBinding(ViewBarFilePicker target) {
        // Searches the target view itself for the bound ids.
        this(target, target);
    }

    @UiThread
    public ViewBarFilePicker_ViewBinding(final ViewBarFilePicker target, View view) {
        this.target = target;

        target.mFrameImagebarBack = Utils.findRequiredViewAsType(view, R.id.fp_bar_settings_frame, "field 'mFrameImagebarBack'", ViewGroup.class);
        // findRequiredView throws when the id is absent from the view, and its message names the
        // field and method that need it.
        View view2131493009 = Utils.findRequiredView(view, R.id.fp_bar_back_button, "field 'mBtnBack' and method 'onClickBackOrSettings'");
        target.mBtnBack = view2131493009;
        this.view2131493009 = view2131493009;
        // Both buttons share one handler, so onClickBackOrSettings decides between going up and
        // showing settings.
        view2131493009.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickBackOrSettings(p0);
            }
        });
        View view2131493011 = Utils.findRequiredView(view, R.id.fp_bar_settings_button, "field 'mBtnSettings' and method 'onClickBackOrSettings'");
        target.mBtnSettings = view2131493011;
        this.view2131493011 = view2131493011;
        view2131493011.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickBackOrSettings(p0);
            }
        });
        target.mFpFrame = Utils.findRequiredViewAsType(view, R.id.fp_bar_picker_bar, "field 'mFpFrame'", ViewGroup.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ViewBarFilePicker target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared before the fields, so a repeated call fails at the null check
        // above.
        this.target = null;

        target.mFrameImagebarBack = null;
        target.mBtnBack = null;
        target.mBtnSettings = null;
        target.mFpFrame = null;

        view2131493009.setOnClickListener(null);
        view2131493009 = null;
        view2131493011.setOnClickListener(null);
        view2131493011 = null;
    }
}
