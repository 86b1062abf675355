/*
 * Builds CeWeSVGCalendar page lists from minimal SVG templates written to a temporary folder and
 * checks the month shown on each page. Each template holds one text element whose xsvg:cal id
 * selects the value to fill in, so reading that text shows which month a page stands for. A
 * cover-plus-single-month calendar gives 13 pages and a half-year calendar gives 2.
 */
package de.torviria.xsvg.calendar.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.torviria.xsvg.CeWeSVGDocument;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class CeWeSVGCalendarTest {
    private static final String NS = "http://www.torviria.de/xsvg/1.0";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The metadata block supplies the template fields a document needs to load. The only content
     * is one render-layer text element.
     */
    private void writeTemplate(String name, String calId) throws Exception {
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xsvg=\"" + NS + "\" width=\"400\" height=\"300\">"
                + "<metadata><xsvg:template xsvg:svgresolution=\"72\" xsvg:renderresolution=\"150\">"
                + "<xsvg:refcontentid>r</xsvg:refcontentid><xsvg:refsubclass1>a</xsvg:refsubclass1>"
                + "<xsvg:refsubclass2>b</xsvg:refsubclass2></xsvg:template></metadata>"
                + "<g xsvg:layertype=\"render\"><text id=\"t\" xsvg:cal=\"" + calId + "\"/></g></svg>";
        Files.write(new File(tmp.getRoot(), name).toPath(), svg.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the text of the first SVG text element, which is the one that carries the cal id.
     */
    private static String text(CeWeSVGDocument page) {
        return ((Element) page.getDom().getElementsByTagNameNS("http://www.w3.org/2000/svg", "text").item(0)).getTextContent();
    }

    @Test
    public void buildsCoverAndTwelveMonthSheetsFromTheTemplates() throws Exception {
        writeTemplate("abc1.svg", "cm_month_full");
        // abc0.svg holds the cover id and abc1.svg the month id; only abc1.svg is passed to the
        // constructor.
        writeTemplate("abc0.svg", "cov_end_month_full");
        File image = tmp.newFile("default.jpg");

        CeWeSVGCalendar calendar = new CeWeSVGCalendar(Locale.ENGLISH, 2024, Calendar.NOVEMBER,
                new File(tmp.getRoot(), "abc1.svg"), image, CeWeSVGCalendar.CalendarType.COVER_SINGLEMONTH);

        List<CeWeSVGDocument> pages = calendar.getCalendarPages();
        // One cover plus twelve months from November 2024: page 1 is November, page 4 February and
        // page 12 October 2025.
        assertEquals(13, pages.size());
        // The cover shows the end month, twelve months on from November, which is October.
        assertEquals("October", text(pages.get(0)));
        assertEquals("November", text(pages.get(1)));
        assertEquals("February", text(pages.get(4)));
        assertEquals("October", text(pages.get(12)));
        assertTrue(calendar.isReady());
    }

    @Test
    public void buildsAHalfYearCalendarWithoutCoverFromSixMonthSheets() throws Exception {
        writeTemplate("abc1.svg", "cm_month_full");

        CeWeSVGCalendar calendar = new CeWeSVGCalendar(Locale.ENGLISH, 2024, Calendar.JANUARY,
                new File(tmp.getRoot(), "abc1.svg"), tmp.newFile("default.jpg"), CeWeSVGCalendar.CalendarType.HALF_YEAR);

        List<CeWeSVGDocument> pages = calendar.getCalendarPages();
        // Two sheets cover twelve months from January, and each shows its first month: January and
        // July.
        assertEquals(2, pages.size());
        assertEquals("January", text(pages.get(0)));
        assertEquals("July", text(pages.get(1)));
    }
}
