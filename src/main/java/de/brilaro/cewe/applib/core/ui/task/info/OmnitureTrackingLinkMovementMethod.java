/*
 * Wraps the platform's link movement so that a finger lifting over a URL span first reports that
 * link's URL as the active analytics screen, through the controller's analytics module. The normal
 * link handling then runs. Each instance is bound to one controller, so getInstance hands out a
 * new object rather than a shared one.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * Link movement that reports each link the user taps to the analytics (as the screen that is
 * opened) before the link is followed.
 */
public class OmnitureTrackingLinkMovementMethod extends LinkMovementMethod {
    private final UIController<?> mController;

    private OmnitureTrackingLinkMovementMethod(UIController<?> controller) {
        mController = controller;
    }

    /**
     * Unlike LinkMovementMethod.getInstance, this creates a new object on every call, because each
     * object holds its own controller.
     */
    public static OmnitureTrackingLinkMovementMethod getInstance(UIController<?> controller) {
        return new OmnitureTrackingLinkMovementMethod(controller);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Converts the touch into text-layout coordinates by subtracting the padding and
            // adding the scroll. For example, a tap at x=120 with 16 pixels of left padding and no
            // scroll maps to 104.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            // These are the spans that cover exactly the tapped character offset; only the first
            // of them is reported.
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length > 0) {
                mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().setActiveScreen(links[0].getURL(), mController.getActivity());
            }
        }
        // Always delegates, whether or not a span was hit, so the link is still opened and other
        // touch handling keeps working.
        return super.onTouchEvent(widget, buffer, event);
    }
}
