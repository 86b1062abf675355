/*
 * Base view for one info page: a white vertical layout holding a ScrollView that wraps the
 * subclass's content from getUI(), padded on every side or, with the no-padding flag, only at the
 * bottom. A subclass may hold a module, which onDestroy removes from its container, and post sends
 * work to the main thread through a handler created on first use.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.ViewActionbarCustomSC;

import std.services.ServiceContainer;

public abstract class AbsInfoView extends LinearLayout {
    Handler mMainHandler;
    protected ServiceContainer.DeclaredModule mModule;
    private boolean mNoPadding;

    public AbsInfoView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        // createView, and with it the subclass's getUI(), runs inside this constructor before
        // subclass fields are initialised, so mNoPadding is still false here and setNoPadding only
        // affects later createView calls.
        addView(createView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected void setNoPadding() {
        mNoPadding = true;
    }

    public void setCustomActionBarView(UIController.CWActionbarConfigurator c) {
        c.setCustomView(ViewActionbarCustomSC.createWithoutLogos(UIController.getInstance(getContext())));
    }

    /**
     * Wraps v in a RelativeLayout, pinned to the right edge at full parent height.
     */
    protected View createCustomActionBarView(View v) {
        RelativeLayout rl = new RelativeLayout(v.getContext());
        RelativeLayout.LayoutParams lpv = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lpv.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpv.setMargins(0, 0, UIProperties.GetPadding(), UIProperties.GetPadding());
        lpv.setMargins(1, -1, 0, 0);
        rl.addView(v, lpv);
        return rl;
    }

    protected abstract View getUI();

    public View createView() {
        final ScrollView sv = new ScrollView(getContext());
        sv.addView(getUI(), new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        int p = UIProperties.GetPadding();
        if(mNoPadding) {
            sv.setPadding(0, 0, 0, p);
        } else {
            sv.setPadding(p, p, p, p);
        }
        sv.setClipToPadding(false);
        sv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        return sv;
    }


    /**
     * Removes the module from its container and clears the reference, so repeated calls do
     * nothing.
     */
    public void onDestroy() {
        if(mModule != null) {
            mModule.getContainer().remove(mModule);
            mModule = null;
        }
    }

    /**
     * Posts to a handler bound to the main looper rather than the view's own queue, so the
     * runnable runs on the UI thread even while the view is detached.
     */
    @Override
    public boolean post(Runnable r) {
        if(mMainHandler == null) {
            mMainHandler = new Handler(Looper.getMainLooper());
        }
        return mMainHandler.post(r);
    }
}
