/*
 * Exercises the dialog helpers in Dlg and DialogBuilderFactory on a Robolectric activity, reading
 * the shown AlertDialog through ShadowAlertDialog. After each click the main looper is idled, so
 * posted work such as the dismissal and its listener has run before the checks. The tests cover
 * four cases. The message text is shown, and OK dismisses with the user flag false. A button whose
 * listener does not dismiss leaves the dialog open. The error dialog's positive button retries and
 * its negative button reports an abort. With the catch-all disabled, only an error caused by an
 * IOException yields a dialog.
 */
package de.brilaro.android.core.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import std.Optional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messages show with their text; a button only closes the dialog through its listener; an
 * error dialog runs "try again" or reports the close.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DlgTest {

    @Test
    public void messageShowsAndOkCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // It starts as null, so the assertion on FALSE also proves the listener ran.
        AtomicReference<Boolean> byUser = new AtomicReference<>();
        DialogMessage dlg = Dlg.showMessage(activity, "hello");
        // The listener is set after showMessage has already shown the dialog, and it still
        // receives the dismissal.
        dlg.setOnDismissListener((d, user) -> byUser.set(user));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("hello", shadowOf(shown).getMessage().toString());

        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dlg.isShowing());
        // A dismissal through the OK button is reported with user false.
        assertEquals(Boolean.FALSE, byUser.get());
    }

    @Test
    public void buttonWithoutDismissKeepsTheDialogOpen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] clicks = {0};
        // The listener only counts and never dismisses, so the dialog stays shown after two
        // clicks.
        DialogMessage dlg = Dlg.buildMessage(activity).setMessage("m").addButton("count", d -> clicks[0]++).create();
        dlg.show();
        // The one added button sits at BUTTON_POSITIVE.
        Button b = dlg.getAndroidDialog().getButton(AlertDialog.BUTTON_POSITIVE);
        b.performClick();
        b.performClick();
        assertEquals(2, clicks[0]);
        assertTrue(dlg.isShowing());
    }

    @Test
    public void errorDialogRetriesOrReportsTheClose() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] retries = {0};
        AtomicReference<Boolean> aborted = new AtomicReference<>();

        // The arguments are the error, a retry runnable, an abort consumer and no optional extra;
        // the positive button is "try again".
        Dialog dlg = Dlg.fixShowError(activity, new std.Err<>(DlgTest.E.Broken, "broken"), () -> retries[0]++, aborted::set, Optional.none());
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // try again
        ShadowLooper.idleMainLooper();
        assertEquals(1, retries[0]);
        // After a retry, the abort consumer receives false.
        assertEquals(Boolean.FALSE, aborted.get());
        assertFalse(dlg.isShowing());

        // On a fresh dialog the negative button leaves retries at 1 and reports the abort as true.
        Dlg.fixShowError(activity, new std.Err<>(DlgTest.E.Broken, "broken"), () -> retries[0]++, aborted::set, Optional.none());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // close
        ShadowLooper.idleMainLooper();
        assertEquals(1, retries[0]);
        assertEquals(Boolean.TRUE, aborted.get());
    }

    @Test
    public void connectionErrorNeedsNoCatchAllDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With the catch-all dialog disabled, a plain IllegalStateException gives no dialog, so
        // create returns null.
        Dialog other = DialogBuilderFactory.getInstance().newDialogBuilderError(activity)
                .setThrowable(new IllegalStateException("x")).setEnableCatchAllDialog(false).create();
        assertEquals(null, other);
        // An IOException wrapped as the cause of a RuntimeException still produces a
        // DialogContent.
        Dialog connection = DialogBuilderFactory.getInstance().newDialogBuilderError(activity)
                .setThrowable(new RuntimeException(new IOException("down"))).setEnableCatchAllDialog(false).create();
        assertTrue(connection instanceof DialogContent);
    }

    /**
     * E supplies the error code for the std.Err passed to fixShowError.
     */
    enum E {
        Broken
    }
}
