package de.brilaro.android.filepicker;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Errors that arrive while an error dialog is open join it: one dialog, and every error hears the
 * user's decision.
 */
public class JoinedErrorQueueTest {
    @Test
    public void oneDialogForJoinedErrorsAndEachHearsTheDecision() {
        JoinedErrorQueue q = new JoinedErrorQueue();
        List<String> log = new ArrayList<>();
        q.enqueue(new RuntimeException("a"), () -> log.add("dialog a"), (e, retry) -> log.add(e.getMessage() + " " + retry));
        q.enqueue(new RuntimeException("b"), () -> log.add("dialog b"), (e, retry) -> log.add(e.getMessage() + " " + retry));
        assertEquals(2, q.size());
        q.doRetry();
        assertEquals("[dialog a, a true, b true]", log.toString());

        // the next error opens a dialog again
        q.enqueue(new RuntimeException("c"), () -> log.add("dialog c"), (e, retry) -> log.add(e.getMessage() + " " + retry));
        q.doCancel();
        assertEquals("[dialog a, a true, b true, dialog c, c false]", log.toString());
        assertEquals(0, q.size());
    }
}
