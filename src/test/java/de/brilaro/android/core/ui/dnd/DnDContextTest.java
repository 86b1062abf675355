/*
 * Places a source view and a target view 300 pixels apart in a FrameLayout and wraps each in a
 * DnDViewWrapper bound to one DnDContext. The test then feeds the context touch events at screen
 * positions. The source only exports a TextTransferable holding "hello". The target only imports
 * the TEXT flavor and appends what it receives to imported, while the source's listener appends
 * each drop's isDropped result to ends. A second test drives DnDViewLayer directly: it starts,
 * ends and restarts a drag in quick succession and checks that the dragged view still sits in the
 * layer.
 */
package de.brilaro.android.core.ui.dnd;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * A drag starts at a source, the target under the finger takes the data on release; released
 * elsewhere, nothing is taken.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DnDContextTest {
    /**
     * The export side and the import side share this one flavor, so the target's supported flavors
     * match the transferable.
     */
    private static final DataFlavor TEXT = new DataFlavor(String.class, "text");

    /**
     * set(text, null) stores the text without a view; the second test calls set again to attach
     * one.
     */
    private static class TextTransferable extends AbsDnDTransferable<String> {
        TextTransferable(String text) {
            super(TEXT);
            set(text, null);
        }
    }

    /**
     * Both lists live on the test instance, so they accumulate across the two drags of the first
     * test.
     */
    private final List<String> imported = new ArrayList<>();
    private final List<Boolean> ends = new ArrayList<>();

    /**
     * The source covers 0..100 on both axes and the target 300..400 across, also from the top,
     * each 100 by 100.
     */
    private DnDContext setUp(Activity activity) {
        FrameLayout root = new FrameLayout(activity);
        View source = new View(activity);
        View target = new View(activity);
        root.addView(source, new FrameLayout.LayoutParams(100, 100));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(100, 100);
        lp.leftMargin = 300;
        root.addView(target, lp);
        activity.setContentView(root);
        // Idling lets layout run, so getLocationOnScreen in center returns the laid-out positions.
        ShadowLooper.idleMainLooper();

        DnDContext context = new DnDContext();
        // The wrappers are not stored; the test reaches them only through the context passed to
        // each constructor.
        new DnDViewWrapper(source, context, false, 0) {
            @Override
            public boolean canExport() {
                return true;
            }

            @Override
            public ExportHandler getExportHandler() {
                return new ExportHandler(activity) {
                    @Override
                    public Transferable createTransferable(DragSource s) {
                        return new TextTransferable("hello");
                    }

                    @Override
                    public boolean canExport(DragSource s, DropTarget t) {
                        return true;
                    }
                };
            }

            @Override
            public boolean canImport() {
                return false;
            }

            @Override
            public ImportHandler getImportHandler() {
                return null;
            }
        }.setDragSourceListener(new DragSourceAdapter() {
            @Override
            public void dragDropEnd(DnDEvent event) {
                ends.add(event.isDropped());
            }
        });
        new DnDViewWrapper(target, context, false, 0) {
            @Override
            public boolean canExport() {
                return false;
            }

            @Override
            public ExportHandler getExportHandler() {
                return null;
            }

            @Override
            public boolean canImport() {
                return true;
            }

            @Override
            public ImportHandler getImportHandler() {
                return new ImportHandler() {
                    @Override
                    public DataFlavor[] getSupportedDataFlavors() {
                        return new DataFlavor[]{TEXT};
                    }

                    @Override
                    public boolean importData(DragSource s, DropTarget t, Transferable transferable) {
                        // The target reads the TEXT data and returns true to accept the drop.
                        imported.add(transferable.getTransferData(TEXT));
                        return true;
                    }
                };
            }
        };
        return context;
    }

    private static MotionEvent at(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    /**
     * Screen location plus half the size, with integer division; for a 100-pixel view that is
     * location + 50.
     */
    private static int[] center(View v) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return new int[]{loc[0] + v.getWidth() / 2, loc[1] + v.getHeight() / 2};
    }

    @Test
    public void dropOnTargetImportsAndElsewhereNot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DnDContext context = setUp(activity);
        // The FrameLayout given to setContentView is the content root's first child; its children
        // are the source and target in the order added.
        FrameLayout root = (FrameLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int[] s = center(root.getChildAt(0));
        int[] t = center(root.getChildAt(1));

        context.onTouch(at(MotionEvent.ACTION_DOWN, s[0], s[1]));
        // The move jumps straight from the source centre to the target centre, and onTouch must
        // report it as consumed.
        assertTrue(context.onTouch(at(MotionEvent.ACTION_MOVE, t[0], t[1])));
        context.onTouch(at(MotionEvent.ACTION_UP, t[0], t[1]));
        // The drop on the target imported "hello", reported dropped true, and left no drag
        // running.
        assertEquals(List.of("hello"), imported);
        assertEquals(List.of(true), ends);
        assertFalse(context.isDragging());

        context.onTouch(at(MotionEvent.ACTION_DOWN, s[0], s[1]));
        // The source centre sits 50 pixels down, so 150 lower lands at 200, below both 100-pixel
        // views; nothing takes the data and the drop reports false.
        context.onTouch(at(MotionEvent.ACTION_MOVE, s[0], s[1] + 150));
        context.onTouch(at(MotionEvent.ACTION_UP, s[0], s[1] + 150));
        assertEquals(List.of("hello"), imported);
        assertEquals(List.of(true, false), ends);
    }

    @Test
    public void aDragStartedRightAfterTheLastOneKeepsItsViewUnderTheFinger() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DnDViewLayer layer = new DnDViewLayer(activity);
        activity.setContentView(layer);
        DnDView view = new DnDView(activity);
        TextTransferable dragged = new TextTransferable("hello");
        // Attaching the DnDView makes it the visual the layer shows for this drag.
        dragged.set("hello", view);
        // The same event at (50, 50) is reused for all three layer calls.
        MotionEvent finger = at(MotionEvent.ACTION_MOVE, 50, 50);

        layer.dragStart(new DnDEvent(null, dragged, finger, null, false));
        // The second start comes right after a dropped end, before any delayed work from that end
        // has run.
        layer.dragDropEnd(new DnDEvent(null, dragged, finger, null, true));
        layer.dragStart(new DnDEvent(null, dragged, finger, null, false));
        // Advancing 300 ms lets delayed work posted by the end run; the view must still be a child
        // of the layer afterwards.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertSame(layer, view.getParent());
    }
}
