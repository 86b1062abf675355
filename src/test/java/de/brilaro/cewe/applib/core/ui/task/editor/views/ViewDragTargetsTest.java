/*
 * Runs ViewDragTargets inside a Robolectric activity and checks two behaviours. First, sections
 * set after the overlay is attached still get bounds when it draws. Second, a drag dropped away
 * from the targets waits until a tap on the overlay, and that tap imports it exactly once. The
 * show helper attaches the view at full size and drains the main looper, so layout has run before
 * any size or screen position is read. The event helper builds single-pointer touch events stamped
 * with the current uptime.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.android.core.ui.dnd.AbsDnDTransferable;
import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewWrapper;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.ImportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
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
    /**
     * Used both by the import handler and by the exported transferable, so the dragged data's
     * flavor matches the one the handler supports.
     */
    private static final DataFlavor FLAVOR = new DataFlavor(String.class, "text");

    /** Targets set on the shown overlay are laid out and drawn in their place. */
    @Test
    public void liveSectionsAreLaidOutAndDrawn() {
        // The overlay starts with one all-pages section so that the later setSections call
        // replaces sections on a view that is already laid out.
        ViewDragTargets targets = show(new ViewDragTargets(Robolectric.buildActivity(Activity.class).setup().get(),
                new Section(DropSection.APPLY_TO_ALL_PAGES, new ColorDrawable(Color.RED))));
        ColorDrawable right = new ColorDrawable(Color.BLUE);
        // The check is on sections given after attachment, so it proves a change on a live view
        // reaches layout, not only the sections passed to the constructor.
        targets.setSections(new Section(DropSection.APPLY_TO_LEFT_PAGE, new ColorDrawable(Color.GREEN)),
                new Section(DropSection.APPLY_TO_RIGHT_PAGE, right));
        // Drains the main looper so a layout requested by setSections runs before the draw below.
        shadowOf(Looper.getMainLooper()).idle();
        // Width and height are nonzero only because show let the MATCH_PARENT layout run; with a
        // zero size, createBitmap would throw.
        targets.draw(new Canvas(Bitmap.createBitmap(targets.getWidth(), targets.getHeight(), Bitmap.Config.ARGB_8888)));
        // A drawable that never got setBounds keeps an empty rectangle, so non-empty bounds on the
        // right-page drawable show it was placed during layout or drawing.
        assertFalse(right.getBounds().isEmpty());
    }

    /** A drop beside the targets waits for a tap on one; the tap (down and up) takes it in once. */
    @Test
    public void aTapTakesAWaitingDropInOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewDragTargets targets = show(new ViewDragTargets(activity, new Section(DropSection.APPLY_TO_ALL_PAGES, new ColorDrawable(Color.RED))));
        // The source sits in the same root as the overlay, 50 by 50 at the top-left, so it shares
        // the overlay's screen origin.
        View source = new View(activity);
        ((FrameLayout) targets.getParent()).addView(source, new FrameLayout.LayoutParams(50, 50));
        shadowOf(Looper.getMainLooper()).idle();
        // A one-element array lets the anonymous handler increment a count that the test reads
        // afterwards.
        int[] imports = new int[1];
        DnDContext dnd = new DnDContext();
        // Registers the overlay as a drop target in dnd, with a handler that accepts FLAVOR,
        // counts each import and reports it as accepted.
        targets.initDnD(dnd, new ImportHandler() {
            @Override
            public DataFlavor[] getSupportedDataFlavors() {
                return new DataFlavor[]{FLAVOR};
            }

            @Override
            public boolean importData(DragSource s, DropTarget t, Transferable transferable) {
                imports[0]++;
                return true;
            }
        }, null);
        // Makes the source a pure drag origin: it can export, cannot import and has no import
        // handler.
        new DnDViewWrapper(source, dnd, false, 0) {
            @Override
            public ImportHandler getImportHandler() {
                return null;
            }

            @Override
            public boolean canExport() {
                return true;
            }

            @Override
            public boolean canImport() {
                return false;
            }

            @Override
            public ExportHandler getExportHandler() {
                return new ExportHandler(activity) {
                    @Override
                    public Transferable createTransferable(DragSource s) {
                        // An empty subclass that carries only the flavor, which is all the
                        // counting handler needs.
                        return new AbsDnDTransferable<String>(FLAVOR) {
                        };
                    }

                    @Override
                    public boolean canExport(DragSource s, DropTarget t) {
                        // Export is allowed to any target, so nothing on the source side can block
                        // the drop.
                        return true;
                    }
                };
            }
        };
        int[] at = new int[2];
        targets.getLocationOnScreen(at);
        // A point 10 px inside the overlay's bottom-right corner, in screen coordinates, where the
        // drag is released.
        float cornerX = at[0] + targets.getWidth() - 10, cornerY = at[1] + targets.getHeight() - 10;
        // The drag starts 10 px into the shared origin, which lies inside the 50 by 50 source.
        dnd.onTouch(event(MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10));
        dnd.onTouch(event(MotionEvent.ACTION_MOVE, cornerX, cornerY));
        dnd.onTouch(event(MotionEvent.ACTION_UP, cornerX, cornerY));
        // The count after the drop is taken as the baseline, so the assertion measures only what
        // the tap adds.
        int dropped = imports[0];

        // dispatchTouchEvent takes view-local coordinates, so the tap uses the overlay's centre,
        // unlike the screen coordinates given to dnd.onTouch.
        targets.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, targets.getWidth() / 2f, targets.getHeight() / 2f));
        targets.dispatchTouchEvent(event(MotionEvent.ACTION_UP, targets.getWidth() / 2f, targets.getHeight() / 2f));
        // A second down after the completed tap must not import again; that is why the final count
        // is exactly one above the baseline.
        targets.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, targets.getWidth() / 2f, targets.getHeight() / 2f));
        assertEquals(dropped + 1, imports[0]);
    }

    /**
     * Attaches the overlay as the full-size child of a new root and makes that root the activity's
     * content.
     */
    private static ViewDragTargets show(ViewDragTargets targets) {
        FrameLayout root = new FrameLayout(targets.getContext());
        root.addView(targets, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ((Activity) targets.getContext()).setContentView(root);
        // Lets the posted layout pass run, so callers can read sizes and screen positions.
        shadowOf(Looper.getMainLooper()).idle();
        return targets;
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, with meta state 0.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }
}
