/*
 * Fills a one-file SVG calendar template for December 2024 with CalendarUpdater, using German
 * resources, the built-in German holidays and one custom holiday, then reads each element back by
 * its xsvg:cal id. The assertions cover month and year text, day numbers in a Monday-based grid,
 * holiday names and classes, week numbers, empty cells after the month ends, and cover fields for
 * a span of two calendar years. setup has to run before update so the updater knows the month.
 */
package de.torviria.xsvg.calendar.updater;

import static org.junit.Assert.assertEquals;

import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.calendar.ResourceBundleProvider;
import de.torviria.xsvg.calendar.holiday.BuildInHolidays;
import de.torviria.xsvg.calendar.holiday.HolidayTemplate;
import de.torviria.xsvg.calendar.holiday.Holidays;
import de.torviria.xsvg.factory.DocumentFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CalendarUpdaterTest {
    /**
     * Namespace of the xsvg attributes, used both in the written templates and when elements are
     * looked up.
     */
    private static final String NS = "http://www.torviria.de/xsvg/1.0";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes an SVG template whose text elements carry the given 'cal' ids. */
    private File writeTemplate(String name, String... calIds) throws Exception {
        // Writes only text elements, one per id; update fills their content or their class
        // attribute.
        StringBuilder texts = new StringBuilder();
        for (String id : calIds) {
            texts.append("<text xsvg:cal=\"").append(id).append("\"/>");
        }
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xsvg=\"" + NS + "\" width=\"400\" height=\"300\">"
                + "<metadata><xsvg:template xsvg:svgresolution=\"72\" xsvg:renderresolution=\"150\">"
                + "<xsvg:refcontentid>r</xsvg:refcontentid><xsvg:refsubclass1>a</xsvg:refsubclass1>"
                + "<xsvg:refsubclass2>b</xsvg:refsubclass2><xsvg:category>calendar</xsvg:category></xsvg:template></metadata>"
                + "<g xsvg:layertype=\"render\">" + texts + "</g></svg>";
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), svg.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Finds the text element with the given cal id and fails the test if there is none, so a
     * mistyped id cannot pass unnoticed.
     */
    private static Element byCal(Document dom, String id) {
        NodeList texts = dom.getElementsByTagNameNS("http://www.w3.org/2000/svg", "text");
        for (int i = 0; i < texts.getLength(); i++) {
            Element e = (Element) texts.item(i);
            if (id.equals(e.getAttributeNS(NS, "cal"))) {
                return e;
            }
        }
        throw new AssertionError("no element " + id);
    }

    @Test
    public void updatesBlockAndCoverOfDecemberWithHolidaysFromTemplates() throws Exception {
        // Ids ending in _style are checked through their class attribute, and the others through
        // their text.
        File template = writeTemplate("cal1.svg", "cm_month_full", "cm_year", "cm_day17", "cm_day53", "cm_day53_style",
                "cm_holiday530", "cm_holiday531", "cm_weekcaption_short", "cm_week5", "cm_holiday531_style", "cm_day63", "cm_day63_style",
                "cov_start_year", "cov_end_month_full", "cov_twoyears_style");
        CeWeSVGDocument doc = DocumentFactory.createCeWeSVGDocument(template);
        // The custom 25 December entry is added after the built-in ones, so it takes the second
        // holiday slot of that day.
        Holidays holidays = Holidays.getBuiltInHolidays(Locale.GERMANY, BuildInHolidays.GERMANY);
        holidays.add(new HolidayTemplate("Firmenfeier", HolidayTemplate.Type.CUSTOM,
                HolidayTemplate.fixedDay(Calendar.DECEMBER, 25)));

        CalendarUpdater updater = new CalendarUpdater(ResourceBundleProvider.getDefault(Locale.GERMANY), Locale.GERMANY, holidays);
        updater.setup(2024, Calendar.DECEMBER);
        updater.update(doc);

        Document dom = doc.getDom();
        assertEquals("Dezember", byCal(dom, "cm_month_full").getTextContent());
        assertEquals("2024", byCal(dom, "cm_year").getTextContent());
        // 1 December 2024 is a Sunday: the last column of the first (Monday based) week row
        assertEquals("1", byCal(dom, "cm_day17").getTextContent());
        // Rows 2 to 5 begin on 2, 9, 16 and 23 December, so column 3 of row 5 is Wednesday the
        // 25th.
        assertEquals("25", byCal(dom, "cm_day53").getTextContent());
        assertEquals("holiday cm_cal_sunday5", byCal(dom, "cm_day53_style").getAttribute("class"));
        // Slot 0 of cell 53 holds the built-in Christmas Day and slot 1 the custom entry.
        assertEquals("1. Weihnachtstag", byCal(dom, "cm_holiday530").getTextContent());
        assertEquals("Firmenfeier", byCal(dom, "cm_holiday531").getTextContent());
        assertEquals("custom_event", byCal(dom, "cm_holiday531_style").getAttribute("class"));
        assertEquals("KW", byCal(dom, "cm_weekcaption_short").getTextContent());
        // Row 5 starts on Monday 23 December, which is in ISO week 52.
        assertEquals("52", byCal(dom, "cm_week5").getTextContent());
        // Row 6, column 3 would be 1 January 2025, outside the month, so it stays empty and gets
        // the empty-weekday class.
        assertEquals("", byCal(dom, "cm_day63").getTextContent());
        assertEquals("cm_cal_weekday_empty", byCal(dom, "cm_day63_style").getAttribute("class"));
        assertEquals("2024", byCal(dom, "cov_start_year").getTextContent());
        // Twelve months starting in December 2024 end in November 2025, which is why the two-years
        // class is expected below.
        assertEquals("November", byCal(dom, "cov_end_month_full").getTextContent());
        assertEquals("cov_twoyears", byCal(dom, "cov_twoyears_style").getAttribute("class"));
    }
}
