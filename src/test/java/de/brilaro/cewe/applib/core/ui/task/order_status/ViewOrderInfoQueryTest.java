/*
 * Checks how the order number field of ViewOrderInfoQuery rewrites its text. Six digits get a dash
 * appended, a digit inserted before the dash pushes the sixth digit behind it, and deleting the
 * dash of a full twelve-digit number leaves the digits joined.
 */
package de.brilaro.cewe.applib.core.ui.task.order_status;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ViewOrderInfoQueryTest {

    @Test
    public void typedOrderNumberKeepsItsDigitsAroundTheDash() throws Exception {
        ViewOrderInfoQuery view = new ViewOrderInfoQuery(RuntimeEnvironment.application);
        // Waits up to about 5 s for the view's setup to signal mCondition, draining the main
        // looper each round, before the field is used.
        for (int i = 0; i < 500 && !view.mCondition.isSignaled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        view.mOrderId.setText("123456");
        assertEquals("123456-", view.mOrderId.getText().toString());
        // a digit typed before the dash moves the sixth digit behind it
        view.mOrderId.getText().insert(2, "9");
        assertEquals("129345-6", view.mOrderId.getText().toString());
        // deleting the dash of the whole number keeps all twelve digits
        view.mOrderId.getText().append("54321");
        // After the append the text is "129345-654321", where index 6 is the dash.
        view.mOrderId.getText().delete(6, 7);
        assertEquals("129345654321", view.mOrderId.getText().toString());
    }
}
