package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.calendar.ui.task.editor.UIS_EditorCalendar;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaSVGCalendarium;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.DateFormatSymbols;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;

/**
 * From the start screen to a calendar with its month grids (the app starts once per process, so in
 * a test class and fork of its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenCalendarTest {

    /**
     * A new calendar starts in January of next year, its first page with a place for a photo; its
     * editor's settings move it to July: the first page shows the grid of the start month, the first
     * day in the column of its weekday, as many days as the month has.
     */
    @Test
    public void aCalendarShowsTheMonthGridOfItsStart() throws Exception {
        StartScreen.Started started = StartScreen.start();
        StartScreen.tap(started.activity, started.activity.getString(ViewFull_MainStart.getTitleRes(PageType.CALENDAR)));
        StartScreen.tap(started.activity, started.activity.getString(R.string.products_calendar_portrait));
        UIS_EditorCalendar editor = StartScreen.awaitScreen(started.activity, UIS_EditorCalendar.class);
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        assertMonthGrid(monthGrid(editor), year, Calendar.JANUARY);
        boolean photoArea = false;
        for (Area area : editor.getCalendarEditor().getDocument().getGroup(GroupId.getMonth(1)).getSortedAreas()) {
            photoArea |= area.getType() == AreaType.Image;
        }
        assertTrue("the month page has a place for a photo", photoArea);

        shadowOf(started.activity).clickMenuItem(R.id.action_config);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<Spinner> spinners = new ArrayList<>();
        collect(dialog, Spinner.class, spinners);
        spinners.get(1).setSelection(Calendar.JULY);
        List<Button> buttons = new ArrayList<>();
        collect(dialog, Button.class, buttons);
        for (Button button : buttons) {
            if (button.getText().toString().equalsIgnoreCase(started.activity.getString(android.R.string.ok))) {
                button.performClick();
            }
        }
        String july = DateFormatSymbols.getInstance().getMonths()[Calendar.JULY];
        for (int turn = 0; turn < 500 && !monthGrid(editor).contains(">" + july + "<"); turn++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertMonthGrid(monthGrid(editor), year, Calendar.JULY);
        // a photo put into the cover's empty photo area after that refresh, as the photo bar's tap puts it
        assertTrue(StartScreenEditorsTest.putRunPhoto(editor.getProject().getData(), editor.getPrjEngineCtrl()));
        // the page as the editor draws it (the engine renders in the background between draws)
        for (int i = 0; i < 5; i++) {
            StartScreen.screenshot(editor.getPrjEngineCtrl().getView(started.activity), new File("target/calendar-page.png"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(200);
        }
        Bitmap page = BitmapFactory.decodeFile("target/calendar-page.png");
        assertEquals("the photo shows in the cover's area", Color.BLUE, page.getPixel(page.getWidth() / 2, page.getHeight() / 3));
    }

    private static void assertMonthGrid(String svg, int year, int month) {
        Calendar first = Calendar.getInstance();
        first.clear();
        first.set(year, month, 1);
        int column = (first.get(Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek() + 7) % 7 + 1;
        int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        assertTrue(svg, svg.contains(">" + DateFormatSymbols.getInstance().getMonths()[month] + "<") && svg.contains(">" + year + "<")
                && Pattern.compile("cm_day1" + column + "\"[^>]*>1<").matcher(svg).find()
                && svg.contains(">" + days + "<") && !svg.contains(">" + (days + 1) + "<"));
    }

    private static <V extends View> void collect(View view, Class<V> type, List<V> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /**
     * The SVG of the first month page's grid ("" while it cannot be read).
     */
    private static String monthGrid(UIS_EditorCalendar editor) {
        for (Area area : editor.getCalendarEditor().getDocument().getGroup(GroupId.getMonth(1)).getSortedAreas()) {
            AreaSVGCalendarium grid = area.getAbstraction(AreaSVGCalendarium.class);
            if (grid != null) {
                // while the grid is rebuilt its new file may not be written yet
                Result<byte[], DSErr> svg = DS.readBytes(editor.getProject().getDSPool(), grid.getSVG());
                return svg.hasErr() ? "" : new String(svg.get(), StandardCharsets.UTF_8);
            }
        }
        throw new AssertionError("no month grid");
    }
}
