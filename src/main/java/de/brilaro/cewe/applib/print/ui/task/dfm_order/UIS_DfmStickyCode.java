/*
 * Builds, once in the constructor, a centered vertical column with a title, the order's code in
 * large text, its expiry date and a close button, and adds it as this state's only child. The
 * close button and the back button both call switchToPriorState with the Backward direction, so
 * either one leaves the screen the same way.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order;

import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;

import java.util.Date;

/**
 * Shows the code of a photo machine order that is still valid, so the user can pick the photos up
 * in the store; leaving goes to the screen behind it.
 */
public class UIS_DfmStickyCode extends AbsUIS<UIController<?>, WDYActivity> {
    /**
     * The column that holds every view of this screen; the measure and layout overrides work on it
     * alone.
     */
    private final LinearLayout mContent;

    public UIS_DfmStickyCode(UIController<?> controller, DfmOrder order) throws SwitchingException {
        super(controller, UIS_DfmStickyCode.class.getName());
        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        mContent.setGravity(Gravity.CENTER);

        TextView title = new TextView(getContext());
        title.setText(R.string.dfm_sticky_code_title);
        title.setGravity(Gravity.CENTER);
        mContent.addView(title);

        TextView code = new TextView(getContext());
        code.setText(order.getCode());
        code.setTextSize(32);
        code.setGravity(Gravity.CENTER);
        mContent.addView(code);

        TextView valid = new TextView(getContext());
        // getValidUntil is passed to Date(long), so it is read as milliseconds since the epoch,
        // and it is shown in the device's short date format.
        valid.setText(getContext().getString(R.string.dfm_sticky_code_valid_until,
                DateFormat.getDateFormat(getContext()).format(new Date(order.getValidUntil()))));
        valid.setGravity(Gravity.CENTER);
        mContent.addView(valid);

        Button close = new Button(getContext());
        close.setText(R.string.dfm_sticky_code_close);
        // Does the same as the back button below, so both ways out end in the same state.
        close.setOnClickListener(v -> mController.switchToPriorState(UIStates.UIDirection.Backward));
        mContent.addView(close);
        addView(mContent);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mContent.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Spans the controller's full width; the top comes from the t argument and the bottom from
        // the controller's height, not from r and b.
        mContent.layout(0, t, mController.getWidth(), mController.getHeight());
    }

    @Override
    public boolean dispatchBackButtonClick() {
        mController.switchToPriorState(UIStates.UIDirection.Backward);
        // Returning true marks the back press as handled here.
        return true;
    }
}
