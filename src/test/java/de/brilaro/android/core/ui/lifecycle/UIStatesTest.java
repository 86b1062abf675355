/*
 * Runs a WDYActivity subclass whose controller is a ServiceActivityUIController, and switches user
 * interface states through UIStates with factories that build TextState subclasses. After each
 * switch the main looper is idled many times, so posted and delayed switching work finishes before
 * the controller's current state and back stack are checked. The first test goes forward from
 * Start to Next and back again. The second checks that going forward to a state of the same class
 * keeps the existing instance and pushes nothing.
 */
package de.brilaro.android.core.ui.lifecycle;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.app2.WDYApplication;
import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.app2.service.ServiceActivityUIController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * A user interface state switch goes through UIStates to the activity's controller: the new
 * state shows its view, the old one goes on the back stack, and back returns to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UIStatesTest.TestApp.class)
public class UIStatesTest {

    public static class TestApp extends WDYApplication {
    }

    public static class TestActivity extends WDYActivity<TestApp> {
        TestController controller;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate, so it is in place when the base activity
            // creates its window.
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            // The controller is built after super.onCreate, from the activity's service events.
            controller = new TestController(getServiceActivityEvents());
        }
    }

    static class TestController extends ServiceActivityUIController<TestActivity> {
        TestController(ServiceActivityEvents<TestActivity> events) {
            // The second constructor argument is passed as null.
            super(events, null);
        }

        @Override
        public boolean isDebug() {
            return false;
        }
    }

    /**
     * A state made of one TextView, labelled "to <text>" through the super constructor.
     */
    static class TextState extends AbsUserInterfaceState<TestController> {
        final TextView view;

        TextState(TestController c, String text) throws SwitchingException {
            super(c, "to " + text);
            view = new TextView(c.getContext());
            view.setText(text);
            addView(view);
        }

        /**
         * Measuring and layout are passed straight to the single view with the same spec and
         * bounds.
         */
        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            view.measure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        public void onLayout(boolean changed, int l, int t, int r, int b) {
            view.layout(l, t, r, b);
        }

        @Override
        protected void release() {
        }

        @Override
        protected boolean releasePriorStateChange(Runnable task) {
            return false;
        }
    }

    /**
     * Start and Next are separate classes because the history records classes, as
     * getLastStateFromHistory returning Start.class shows.
     */
    public static class Start extends TextState {
        public Start(TestController c) throws SwitchingException {
            super(c, "start");
        }
    }

    public static class Next extends TextState {
        public Next(TestController c) throws SwitchingException {
            super(c, "next");
        }
    }

    /**
     * Twenty rounds of 1000 ms each, so up to 20 seconds of looper time pass for the switch.
     */
    private static void settle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void switchesForwardAndBack() {
        ActivityController<TestActivity> ac = Robolectric.buildActivity(TestActivity.class).setup();
        TestController c = ac.get().controller;

        // The first state is set with no prior state, so nothing goes on the back stack.
        UIStates.setGoing(UIStates.UIDirection.Forward, c, () -> new Start(c));
        settle();
        assertTrue(c.getCurrentUIS() instanceof Start);
        assertEquals(View.VISIBLE, ((Start) c.getCurrentUIS()).view.getVisibility());

        // Going forward pushes Start, leaving exactly one entry.
        UIStates.setGoingForward(c, () -> new Next(c));
        settle();
        assertTrue(c.getCurrentUIS() instanceof Next);
        assertEquals(1, c.getBackStack().size());
        assertSame(Start.class, c.getLastStateFromHistory());

        // goBackward returns true while the back stack has an entry and returns to Start; once the
        // stack is empty it returns false.
        assertTrue(c.goBackward());
        settle();
        assertTrue(c.getCurrentUIS() instanceof Start);
        assertTrue(c.getBackStack().isEmpty());
        assertFalse(c.goBackward());
    }

    @Test
    public void switchingToTheSameStateKeepsTheCurrentOne() {
        ActivityController<TestActivity> ac = Robolectric.buildActivity(TestActivity.class).setup();
        TestController c = ac.get().controller;
        UIStates.setGoing(UIStates.UIDirection.Forward, c, () -> new Start(c));
        settle();
        AbsUserInterfaceState<?> first = c.getCurrentUIS();

        // Start again, so the first instance stays current and the back stack stays empty.
        UIStates.setGoingForward(c, () -> new Start(c));
        settle();
        assertSame(first, c.getCurrentUIS());
        assertTrue(c.getBackStack().isEmpty());
    }
}
