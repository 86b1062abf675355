package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.calendar.ui.task.editor.UIS_EditorCalendar;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaSVGCalendarium;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import std.datasource.DS;

/**
 * From the start screen to a calendar with its month grids and to a greeting card in a design of
 * the design element server (the app starts once per process, so in a test class and fork of its
 * own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenCalendarCardTest {

    /**
     * A new calendar starts in January of next year: each month page shows its grid, the first
     * day in the column of its weekday, as many days as the month has.
     */
    @Test
    public void aCalendarShowsTheMonthGridsOfItsYear() throws Exception {
        StartScreen.Started started = StartScreen.start();
        StartScreen.tap(started.activity, started.activity.getString(ViewFull_MainStart.getTitleRes(PageType.CALENDAR)));
        StartScreen.tap(started.activity, started.activity.getString(R.string.products_calendar_portrait));
        UIS_EditorCalendar editor = StartScreen.awaitScreen(started.activity, UIS_EditorCalendar.class);
        for (int turn = 0; turn < 250; turn++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        StartScreen.screenshot(started.activity.getWindow().getDecorView(), new File("target/start-screen-calendar.png"));

        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        for (int month = 1; month <= 12; month++) {
            String svg = monthGrid(editor, GroupId.getMonth(month));
            Calendar first = Calendar.getInstance();
            first.clear();
            first.set(year, month - 1, 1);
            int column = (first.get(Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek() + 7) % 7 + 1;
            int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
            assertTrue(month + ": " + svg, svg.contains(String.valueOf(year)) && Pattern.compile("cm_day1" + column + "\"[^>]*>1<").matcher(svg).find()
                    && svg.contains(">" + days + "<") && !svg.contains(">" + (days + 1) + "<"));
        }
    }

    private static String monthGrid(UIS_EditorCalendar editor, GroupId month) {
        for (Area area : editor.getCalendarEditor().getDocument().getGroup(month).getSortedAreas()) {
            AreaSVGCalendarium grid = area.getAbstraction(AreaSVGCalendarium.class);
            if (grid != null) {
                return new String(DS.readBytes(editor.getProject().getDSPool(), grid.getSVG()).get(), StandardCharsets.UTF_8);
            }
        }
        throw new AssertionError("no month grid on " + month);
    }
}
