package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import android.view.View;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;

/**
 * Base of the checkout screens: one content view that fills the screen, and the up action that
 * leaves the checkout.
 */
public abstract class AbsUISCheckoutExpress<UICtrl extends UIController<?>, Act extends AbsActivityCewe<? extends AbsApplicationCewe>>
        extends AbsUIS<UICtrl, Act> {

    private View mContent;

    protected AbsUISCheckoutExpress(UICtrl controller) throws SwitchingException {
        super(controller, "checkout");
    }

    /**
     * Shows the view as the whole screen (replacing an earlier one).
     */
    protected void setContentView(View content) {
        if (mContent != null) {
            removeView(mContent, false);
        }
        mContent = content;
        addView(content);
    }

    /**
     * The up arrow of the action bar leaves the checkout like the back button.
     */
    protected void goBackUpAction() {
        goBackToPriorUIState();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mContent != null) {
            mContent.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mContent != null) {
            mContent.layout(0, t, mController.getWidth(), mController.getHeight());
        }
    }
}
