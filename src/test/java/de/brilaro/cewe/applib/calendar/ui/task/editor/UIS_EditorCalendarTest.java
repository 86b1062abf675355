/*
 * Checks that UIS_EditorCalendar.getMonthNumber turns an index into a list of group ids into a
 * month label, or into null.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UIS_EditorCalendarTest {

    /** The navigation numbers the month pages from 1; a cover has no number and shifts none. */
    @Test
    public void monthPagesAreNumberedFromOneAfterTheCover() {
        List<GroupId> withCover = Arrays.asList(GroupId.Cover, GroupId.getMonth(1), GroupId.getMonth(2));
        // Index 0 of withCover is the cover, which has no month number.
        assertNull(UIS_EditorCalendar.getMonthNumber(withCover, 0));
        assertEquals("1", UIS_EditorCalendar.getMonthNumber(withCover, 1));
        assertEquals("2", UIS_EditorCalendar.getMonthNumber(withCover, 2));

        List<GroupId> withoutCover = Arrays.asList(GroupId.getMonth(1), GroupId.getMonth(2));
        assertEquals("1", UIS_EditorCalendar.getMonthNumber(withoutCover, 0));
        // Index 2 is past the end of the two-element list; the method returns null for it rather
        // than throwing.
        assertNull(UIS_EditorCalendar.getMonthNumber(withoutCover, 2));
    }
}
