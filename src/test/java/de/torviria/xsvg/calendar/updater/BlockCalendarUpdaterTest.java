/*
 * Drives BlockCalendarUpdater directly on single DOM elements for March 2026. It checks the
 * holiday list text, holiday image links and visibility, and the style classes chosen for day
 * cells and holiday slots. Holidays of three types are set up so the test can show that MINOR
 * entries drop out of the list while CUSTOM and WEEKEND entries stay.
 */
package de.torviria.xsvg.calendar.updater;

import static org.junit.Assert.assertEquals;

import de.torviria.xsvg.calendar.ResourceBundleProvider;
import de.torviria.xsvg.calendar.holiday.HolidayTemplate;
import de.torviria.xsvg.calendar.holiday.Holidays;

import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BlockCalendarUpdaterTest {

    /**
     * Appends the element as the document root, so it can be called only once per document.
     */
    private static Element element(Document dom) {
        Element e = dom.createElementNS("http://www.w3.org/2000/svg", "image");
        dom.appendChild(e);
        return e;
    }

    @Test
    public void monthListLeavesOutMinorHolidaysAndImagesHideOutsideTheMonth() throws Exception {
        Holidays holidays = Holidays.getEmptyHolidays(Locale.ENGLISH);
        holidays.add(new HolidayTemplate("Quiet", HolidayTemplate.Type.MINOR, HolidayTemplate.fixedDay(Calendar.MARCH, 2)));
        holidays.add(new HolidayTemplate("Party", HolidayTemplate.Type.CUSTOM, HolidayTemplate.fixedDay(Calendar.MARCH, 3), "p.png?x=1"));
        holidays.add(new HolidayTemplate("Fest", HolidayTemplate.Type.WEEKEND, HolidayTemplate.fixedDay(Calendar.MARCH, 17)));
        BlockCalendarUpdater updater = new BlockCalendarUpdater(Locale.UK, "cm_", ResourceBundleProvider.getDefault(Locale.UK),
                MonthAddonHandler.getHandler(2), holidays);
        // two months after January 2026: March 2026 starts on a Sunday, so (Monday based) row 1 holds the 1st only
        updater.setup(2026, Calendar.JANUARY);

        Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element list = element(dom);
        updater.update(list, "holidays");
        // "Quiet" is MINOR and is left out. The others are written as day, colon and name, joined
        // by " - ".
        assertEquals("3: Party - 17: Fest", list.getTextContent());

        Element image = dom.createElementNS("http://www.w3.org/2000/svg", "image");
        image.setAttribute("style", "fill:red");
        // Cell 22 is row 2, column 2, which is Tuesday 3 March; its image URL loses the query
        // part.
        updater.update(image, "imageholiday22");
        assertEquals("p.png", image.getAttributeNS("http://www.w3.org/1999/xlink", "href"));
        assertEquals("fill:red", image.getAttribute("style"));
        // Cell 11 falls before the 1st, so display:none is appended to the existing style.
        updater.update(image, "imageholiday11");
        assertEquals("fill:red;display:none;", image.getAttribute("style"));

        Element style = dom.createElementNS("http://www.w3.org/2000/svg", "text");
        // Cell 42 is row 4, column 2: rows 2 to 4 start on 2, 9 and 16, so the cell is 17 March,
        // the WEEKEND-type "Fest".
        updater.update(style, "day42_style");
        assertEquals("holiday cm_cal_sunday4", style.getAttribute("class"));
        // Day 3 March has only Party: the first slot gets custom_event and the second no_event.
        updater.update(style, "holiday220_style");
        assertEquals("custom_event", style.getAttribute("class"));
        updater.update(style, "holiday221_style");
        assertEquals("no_event", style.getAttribute("class"));
    }
}
