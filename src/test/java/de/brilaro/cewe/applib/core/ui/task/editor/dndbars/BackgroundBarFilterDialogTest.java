package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.RadioButton;

import de.brilaro.cewe.applib.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BackgroundBarFilterDialogTest {

    /** The filter's two choices are bound to their radio buttons: a tap on one checks it alone. */
    @Test
    public void tapsSwitchBetweenStyleAndAllBackgrounds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BackgroundBarFilterDialog.ContentView view = new BackgroundBarFilterDialog.ContentView(activity);
        activity.setContentView(view); // attached, so the click debouncer's re-enable runs
        RadioButton some = view.findViewById(R.id.background_filter_show_style_backgrounds);
        RadioButton all = view.findViewById(R.id.background_filter_show_all_backgrounds);
        view.setShowAll(true);

        some.performClick();
        assertFalse(view.isShowAll());
        assertTrue(some.isChecked());

        shadowOf(Looper.getMainLooper()).idle(); // the click debouncer takes clicks again
        all.performClick();
        assertTrue(view.isShowAll());
        assertFalse(some.isChecked());
    }
}
