package de.brilaro.android.core.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.view.animation.Animation;

/**
 * A visible fragment which can fake a Dialog
 * 
 * 
 */
public interface IFragmentDialog {

    Context getContext();

    void setCanceledOnTouchOutside(boolean val);

    boolean isCanceledOnTouchOutside();

    /**
     * Null is accepted for the listener.
     */
    void setOnCancelListener(@Nullable DialogInterface.OnCancelListener listener);

    /**
     * The dialog will be shown
     */
    void show();

    /**
     * The dialog will be unrecoverable erased. This will trigger the event onDismiss
     */
    void dismiss();

    void dismissNow();

    void setAnimationShow(Animation animation);

    void setAnimationHide(Animation animation);

    /**
     * The listener receives the dismissed dialog instance.
     */
    void setListenerOnDismiss(ListenerOnDismiss l);

    interface ListenerOnDismiss {
        void onDismiss(IFragmentDialog dlg);
    }

    /**
     * Factory to create this kind of fragment.
     */
    interface DialogFactory {
        /**
         * Builds a dialog that shows the given content.
         */
        IFragmentDialog create(IFragmentDialogContent cn);

    }
}
