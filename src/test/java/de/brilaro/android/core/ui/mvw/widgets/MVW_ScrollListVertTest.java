/*
 * Puts an MVW_ScrollListVert and an MVW_GridVertFixedSize, each over an ArrayAdapter, into a real
 * activity layout and inspects the ModularViewGroup behind each. The list test checks three
 * things. Only a few of the 100 rows get child views. A tap at the middle of row 2 reaches the
 * registered listener as row 2. After detaching, a data change and reattaching, the first child is
 * attached to the window. The grid test lays out nine tiles three to a row and checks that item 4
 * keeps its position through repeated data-set changes.
 */
package de.brilaro.android.core.ui.mvw.widgets;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The side menu list: only the rows in sight get views, a tap reports the row's position, and the
 * rows come back into the window with the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MVW_ScrollListVertTest {

    /**
     * A 300-pixel-high list with 50-pixel rows shows about 300 / 50 = 6 rows at once.
     */
    private static final int ROW_HEIGHT = 50;

    @Test
    public void keepsViewsForVisibleRowsAndReportsTheTappedRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            items.add("item " + i);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // Every row gets at least ROW_HEIGHT, so the number of rows in sight follows from
                // the list height.
                v.setMinimumHeight(ROW_HEIGHT);
                return v;
            }
        };
        MVW_ScrollListVert<ArrayAdapter<String>> list = new MVW_ScrollListVert<>(activity);
        list.setChildrenClickable(true);
        list.setAdapter(adapter);
        List<Integer> clicked = new ArrayList<>();
        // The listener receives the row position, which is collected for the assertion after the
        // tap.
        list.getClickedHandler().registerListner((view, row) -> clicked.add(row));

        FrameLayout root = new FrameLayout(activity);
        root.addView(list, new FrameLayout.LayoutParams(400, 300));
        activity.setContentView(root);
        // Idling runs the layout, so children exist before they are counted.
        ShadowLooper.idleMainLooper();

        ModularViewGroup mvg = list.getModview();
        int children = mvg.getChildCount();
        // Of 100 items about six fit; the bound of 20 leaves room for rows kept just outside the
        // edge.
        assertTrue("views for the visible rows only, got " + children, children > 0 && children < 20);
        assertEquals(100, mvg.getItemCount());

        // The item position is mapped to a view id and then to the view, whose vertical middle is
        // tapped.
        View third = mvg.getViewByItemId(mvg.getViewIdByItemPosition(2));
        int y = (third.getTop() + third.getBottom()) / 2;
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, with x = 10 inside the row.
        mvg.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        mvg.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(2), clicked);

        // rows changed while the list is out of the window are in the window when it comes back
        root.removeView(list);
        adapter.notifyDataSetChanged();
        ShadowLooper.idleMainLooper();
        root.addView(list, new FrameLayout.LayoutParams(400, 300));
        ShadowLooper.idleMainLooper();
        // The child at index 0 after reattaching must belong to the window.
        assertTrue(mvg.getChildAt(0).isAttachedToWindow());
    }

    @Test
    public void gridOfThreeTilesARowKeepsItsTilesInPlaceWhenLaidOutAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            items.add("source " + i);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A convert view that is a TextView is reused; anything else gets a fresh tile.
                TextView tile = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
                tile.setText(getItem(position));
                return tile;
            }
        };
        // as the photo sources: three tiles a row with a gap between them
        MVW_GridVertFixedSize<ArrayAdapter<String>> grid = new MVW_GridVertFixedSize<>(activity);
        // Three columns of 80 plus two gaps of 20 need 280 of the 400 pixels.
        grid.setDesiredSizeAndColumnCount(80, 60, 3);
        grid.setPaddingBetweenChildreen(20);
        grid.setAdapter(adapter);

        FrameLayout root = new FrameLayout(activity);
        root.addView(grid, new FrameLayout.LayoutParams(400, 600));
        activity.setContentView(root);
        ShadowLooper.idleMainLooper();

        ModularViewGroup mvg = grid.getModview();
        // ArrayAdapter's item id is its position, so id 4 is the middle tile of the second row
        // (positions 3, 4 and 5).
        int left = mvg.getViewByItemId(4).getLeft();
        int top = mvg.getViewByItemId(4).getTop();
        // Each change is followed by idling, so a full layout pass runs three times.
        for (int i = 0; i < 3; i++) {
            adapter.notifyDataSetChanged();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(left, mvg.getViewByItemId(4).getLeft());
        assertEquals(top, mvg.getViewByItemId(4).getTop());
    }
}
