package de.brilaro.android.core.fragment;

import android.view.View;

/**
 * The content of an {@link IFragmentDialog}: it creates the dialog's view and hears of its
 * life-cycle.
 */
public interface IFragmentDialogContent {
    void onCreate(IFragmentDialog dialog);

    View createContentView(IFragmentDialog dialog);

    void onBeforeShow(IFragmentDialog dialog);

    void onDestroy(IFragmentDialog dialog);

    void onAfterDismiss(IFragmentDialog dialog);
}
