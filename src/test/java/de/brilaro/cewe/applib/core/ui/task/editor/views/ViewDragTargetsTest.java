package de.brilaro.cewe.applib.core.ui.task.editor.views;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.FrameLayout;

import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets.DropSection;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets.Section;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ViewDragTargetsTest {
    /** Targets set on the shown overlay are laid out and drawn in their place. */
    @Test
    public void liveSectionsAreLaidOutAndDrawn() {
        ViewDragTargets targets = show(new ViewDragTargets(Robolectric.buildActivity(Activity.class).setup().get(),
                new Section(DropSection.APPLY_TO_ALL_PAGES, new ColorDrawable(Color.RED))));
        ColorDrawable right = new ColorDrawable(Color.BLUE);
        targets.setSections(new Section(DropSection.APPLY_TO_LEFT_PAGE, new ColorDrawable(Color.GREEN)),
                new Section(DropSection.APPLY_TO_RIGHT_PAGE, right));
        shadowOf(Looper.getMainLooper()).idle();
        targets.draw(new Canvas(Bitmap.createBitmap(targets.getWidth(), targets.getHeight(), Bitmap.Config.ARGB_8888)));
        assertFalse(right.getBounds().isEmpty());
    }

    private static ViewDragTargets show(ViewDragTargets targets) {
        FrameLayout root = new FrameLayout(targets.getContext());
        root.addView(targets, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ((Activity) targets.getContext()).setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        return targets;
    }
}
