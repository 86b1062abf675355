package de.brilaro.cewe.applib.core.ui.task.startscreen.debug;

import android.view.View;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;

import java.util.List;

/**
 * Base of the developers' screen: one content view filling the screen.
 */
public abstract class AbsUISDevelopment extends AbsUIS<UIController<?>, WDYActivity> {
    private View mContent;

    protected AbsUISDevelopment(UIController<?> controller) throws SwitchingException {
        super(controller, "development");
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
     * The categories that the screen's price list entry opens.
     */
    protected abstract List<PriceListCategories> getCategoriesToPricelist();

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
