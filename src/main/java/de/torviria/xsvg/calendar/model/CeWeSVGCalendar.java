/*
 * Builds a calendar as a set of SVG page documents (cover, month fronts and month backs), each
 * copied from a template file or one of its sibling templates. The constructor loads the main
 * template and, depending on the CalendarType, a cover template ("…0.svg") and a back template
 * ("…2.svg"). It then calls setStart, which creates every page by deep-copying the matching
 * template and running the shared CalendarUpdater for that page's year and month. Pages are kept
 * in a map keyed by DocumentKey, whose number decides both equality and the order getCalendarPages
 * returns. Callers can swap pages with replaceDocForMonth and check readiness through the page
 * count and whether any page still contains the default image.
 */
package de.torviria.xsvg.calendar.model;

import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.calendar.ResourceBundleProvider;
import de.torviria.xsvg.calendar.ResourceProvider;
import de.torviria.xsvg.calendar.updater.CalendarUpdater;
import de.torviria.xsvg.factory.DocumentFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CeWeSVGCalendar implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(CeWeSVGCalendar.class);
    /**
     * Shared by every page: setCalendarDoc reconfigures it for each key just before updating that
     * key's document.
     */
    private CalendarUpdater updater = null;
    /**
     * Holds every generated or replaced page. A second put with an equal key overwrites the
     * earlier page, so the size is the number of distinct keys that hasAllSheets compares against.
     */
    private final Map<DocumentKey, CeWeSVGDocument> calendarMap = new HashMap<DocumentKey, CeWeSVGDocument>();
    /**
     * Used as a cursor while setStart walks the months, then reset to the first month, so
     * getStartYear and getStartMonth report where the calendar begins.
     */
    private final Calendar start;
    private final CeWeSVGDocument document;
    private final CalendarType calendarType;
    private final File defaultImageFile;
    private final CeWeSVGDocument cover;
    private final CeWeSVGDocument backDocument;
    private final File svgTemplatePath;
    private final String layoutId;

    public CeWeSVGCalendar(Locale locale, ResourceProvider properties, int year, int firstMonth,
            File docURI, File defaultImageFile, CalendarType calendarType) throws CeWeSVGDocumentException {
        updater = new CalendarUpdater(properties, locale);

        this.start = Calendar.getInstance(locale);
        this.document = DocumentFactory.createCeWeSVGDocument(docURI);
        this.calendarType = calendarType;

        if (defaultImageFile == null) {
            LOG.warn("default image is null!");
        }

        this.defaultImageFile = defaultImageFile;
        // Applied to the template before any copy is taken, so every page copied from it carries
        // the same default-image setting that hasAllImagesFilled later looks for.
        document.setDefaultToAllImages(defaultImageFile);

        if (!calendarType.hasCover) {
            cover = null;
        } else {
            // For example, "abc1.svg" becomes "abc0.svg". Only types with a cover load this file,
            // so cover stays null for types without a cover.
            final String coverName = docURI.getName().replace("1.svg", "0.svg");
            cover = DocumentFactory.createCeWeSVGDocument(
                    new File(docURI.getParentFile().getAbsolutePath(), coverName));
            cover.setDefaultToAllImages(defaultImageFile);
        }

        // Only COVER_BACKFIRSTMONTH loads a back template, for example "abc2.svg" next to
        // "abc1.svg". It is also the only type with pagesPerMonth above 1, so BACK pages are
        // requested only when backDocument is non-null.
        if (calendarType.equals(CalendarType.COVER_BACKFIRSTMONTH)) {
            final String backName = docURI.getName().replace("1.svg", "2.svg");
            backDocument = DocumentFactory.createCeWeSVGDocument(
                    new File(docURI.getParentFile().getAbsolutePath(), backName));
            backDocument.setDefaultToAllImages(defaultImageFile);
        } else {
            backDocument = null;
        }

        // Directory that getSubLayouts scans for sibling layouts.
        svgTemplatePath = docURI.getParentFile().getAbsoluteFile();

        // the layout id is the template file name without the trailing "1.svg"
        layoutId = docURI.getName().replace("1.svg", "");

        // Must stay last, because setStart deep-copies document, cover and backDocument and reads
        // calendarType, all of which are assigned above.
        setStart(year, firstMonth);
    }

    public CeWeSVGCalendar(Locale locale, int year, int firstMonth,
            File docURI, File defaultImageFile, CalendarType calendarType) throws CeWeSVGDocumentException {
        // Uses the bundled calendar message resources for the given locale.
        this(locale, new ResourceBundleProvider("de.torviria.xsvg.calendar.messages.calendar_messages", locale),
                year, firstMonth, docURI, defaultImageFile, calendarType);
    }    

    @Deprecated
    public CeWeSVGDocument getCalendarDoc(Calendar cal, DocumentType type) {
        // The key takes only the Calendar's YEAR and MONTH fields, so any day of the month finds
        // the same page.
        final DocumentKey dk = new DocumentKey(cal, type);

        return calendarMap.get(dk);
    }

    public CeWeSVGDocument getCalendarDoc(int year, int month, DocumentType type) {
        // Month is 0-based, as in Calendar.MONTH. Returns null when no page is stored under that
        // key.
        DocumentKey k = new DocumentKey(year, month, type);
        return calendarMap.get(k);
    }

    public List<CeWeSVGDocument> getCalendarPages() {
        final List<DocumentKey> keys = new ArrayList<DocumentKey>(calendarMap.size());
        keys.addAll(calendarMap.keySet());
        // HashMap iteration has no order, so the keys are sorted by DocumentKey.getNum. That puts
        // the cover first, then the months in date order, with each month's front and back next to
        // each other.
        Collections.sort(keys);

        final List<CeWeSVGDocument> result = new ArrayList<CeWeSVGDocument>(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            result.add(calendarMap.get(keys.get(i)));
        }

        return result;
    }

    public CalendarType getCalendarType() {
        return calendarType;
    }

    public int getCoverPages() {

        return calendarType.hasCover ? 1 : 0;
    }

    public CeWeSVGDocument getDocument() {
        return document;
    }

    public int getMonths() {

        return calendarType.months;
    }

    /**
     * Switches a layout file between its front and back variant by flipping the digit after
     * layoutId. With layoutId "abc", "abc1_x.svg" becomes "abc2_x.svg" and "abc2_x.svg" becomes
     * "abc1_x.svg", in the same directory; any other name gives null.
     */
    public File getSecondPageStyle(File file) {
        final String name = file.getName();

        String newStyle = null;
        if (name.startsWith(layoutId + "1")) {
            newStyle = layoutId + "2" + name.substring(layoutId.length() + 1);
        }
        if (name.startsWith(layoutId + "2")) {
            newStyle = layoutId + "1" + name.substring(layoutId.length() + 1);
        }

        return newStyle != null ? new File(file.getParentFile(), newStyle) : null;
    }

    public int getSheetsPerMonth() {
        return calendarType.pagesPerMonth; 
    }

    public int getStartMonth() {
        return start.get(Calendar.MONTH);
    }

    public int getStartYear() {
        return start.get(Calendar.YEAR);
    }

    public List<File> getSubLayouts(DocumentType docclass) {
        List<File> result = new ArrayList<File>();

        FileType fileType = new FileType(docclass);
        // FileType matches layoutId followed by the digit for the document type. Only regular
        // files are kept, and they are returned as absolute paths.
        for(File candidate : svgTemplatePath.listFiles(fileType)) {
            if(candidate.isFile()) {
                result.add(candidate.getAbsoluteFile());
            }
        }

        return result;
    }

    /**
     * True when no page holds the default image. With no pages at all it is also true, which is
     * why isReady additionally requires hasAllSheets.
     */
    public boolean hasAllImagesFilled() {

        for (CeWeSVGDocument doc : calendarMap.values()) {
            if (!hasAllImagesFilled(doc)) {
                return false;
            }
        }

        return true;
    }

    private boolean hasAllImagesFilled(final CeWeSVGDocument doc) {
        // A page that still contains the default image counts as unfilled.
        if (doc.containsImage(defaultImageFile)) {
            return false;
        }

        return true;
    }

    public boolean hasAllImagesFilled(int year, int month, DocumentType docType) {
        if (!hasAllImagesFilled(getCalendarDoc(year, month, docType))) {
            return false;
        }
        // The partner page is checked only for two-page months. getOther returns null for COVER
        // and YEAR, which skips the second check.
        if (calendarType.pagesPerMonth > 1) {
            if ((docType.getOther() != null) && !hasAllImagesFilled(getCalendarDoc(year, month, docType.getOther()))) {
                return false;
            }
        }

        return true;
    }

    public boolean hasAllSheets() {
        // Expected counts: 13 for COVER_SINGLEMONTH (12×1+1), 25 for COVER_BACKFIRSTMONTH
        // (12×2+1), 1 for YEAR and 2 for HALF_YEAR.
        return calendarMap.keySet().size() == calendarType.getPages();
    }
    
    public boolean isReady() {
        return (hasAllSheets() && hasAllImagesFilled());
    }

    @Deprecated
    public void replaceDocForMonth(Calendar month, DocumentType docType, CeWeSVGDocument replacementDoc) {
        final DocumentKey dk = new DocumentKey(month, docType);

        // The replacement receives the default image through replaceAllImages and is then run
        // through the updater for this month. It overwrites any page stored under an equal key.
        replacementDoc.replaceAllImages(defaultImageFile);
        setCalendarDoc(dk, replacementDoc);
    }

    public void replaceDocForMonth(int year, int month, DocumentType docType, CeWeSVGDocument replacementDoc) {
        final DocumentKey dk = new DocumentKey(year, month, docType);

        replacementDoc.replaceAllImages(defaultImageFile);
        setCalendarDoc(dk, replacementDoc);
    }

    private void setCalendarDoc(DocumentKey dk) {
        CeWeSVGDocument sheetDoc;

        // Each page gets its own deep copy, so updating one page leaves the template and the other
        // pages untouched.
        switch (dk.type) {

            case COVER:
                sheetDoc = cover.deepCopy();
                break;
            case BACK:
                sheetDoc = backDocument.deepCopy();
                break;
            // YEAR and FRONT both copy the main template. setStart only ever creates COVER, FRONT
            // and BACK keys.
            default: // YEAR, FRONT
                sheetDoc = document.deepCopy();
        }

        setCalendarDoc(dk, sheetDoc);
    }

    private CeWeSVGDocument setCalendarDoc(DocumentKey dk, CeWeSVGDocument doc) {

        // Setup with this key's year and month runs before update, so the shared updater works on
        // the month of this page.
        updater.setup(dk.year, dk.month);
        updater.update(doc);

        calendarMap.put(dk, doc);

        return doc;
    }

    private void setStart(int year, final int firstMonth) {
        // The cover is keyed to the first month; the COVER offset in getNum still sorts it ahead
        // of every month.
        if (calendarType.hasCover) {
            setCalendarDoc(new DocumentKey(year, firstMonth, DocumentType.COVER));
        }

        // Month is the 0-based Calendar.MONTH. Day 1 keeps each add of monthsPerPage months on the first day,
        // and crossing December rolls the year.
        start.set(year, firstMonth, 1);
        // Runs `months` times, stepping monthsPerPage each time. HALF_YEAR starting at 2024 month
        // 0 gives FRONT keys 2024-0 and 2024-6. YEAR gives a single FRONT key. COVER_SINGLEMONTH
        // starting at 2024 month 10 runs through 2025 month 9.
        for (int i = 0; i < calendarType.months; i++) {
            setCalendarDoc(new DocumentKey(start, DocumentType.FRONT));

            if (calendarType.pagesPerMonth > 1) {
                setCalendarDoc(new DocumentKey(start, DocumentType.BACK));
            }

            // Adding months to the first of the month rolls the year when it passes December.
            start.add(Calendar.MONTH, calendarType.monthsPerPage);
        }

        // reset start calendar
        start.set(year, firstMonth, 1);
    }

    /**
     * Constructor arguments, in order: whether there is a cover, how many month steps setStart
     * takes, pages per month, whether the back page sorts before the front, and how many months
     * each page spans.
     */
    public enum CalendarType {
        COVER_SINGLEMONTH(true, 12, 1, false, 1),
        COVER_BACKFIRSTMONTH(true, 12, 2, true, 1),
        YEAR(false, 1, 1, false, 12),
        HALF_YEAR(false, 2, 1, false, 6);

        /**
         * Matches case-insensitively. Returns null for an unknown name, including null input.
         */
        public static CalendarType fromString(String v) {
            for (CalendarType calType : values()) {
                if (calType.name().equalsIgnoreCase(v)) {
                    return calType;
                }
            }

            return null;
        }
        
        private final boolean hasCover;
        private final int months;
        private final int pagesPerMonth;
        /**
         * Read only by DocumentKey.getNum, to order the two pages of a month.
         */
        private boolean backPagesFirst;

        private final int monthsPerPage;
        
        CalendarType(boolean hasCover, int months, int pagesPerDocument, boolean backPagesFirst, int monthsPerPage) {
            this.hasCover = hasCover;
            this.months = months;
            this.pagesPerMonth = pagesPerDocument;
            this.backPagesFirst = backPagesFirst;
            this.monthsPerPage = monthsPerPage;
        }

        public int getMonthCount() {
            return months;
        }

        /**
         * Total pages hasAllSheets expects: months × pagesPerMonth, plus one when there is a
         * cover.
         */
        private int getPages() {
            int result = months * pagesPerMonth;
            if (hasCover) {
                result++;
            }

            return result;
        }
        
        public boolean hasCover() {
            return hasCover;
        }
        
        public int getMonthsPerPage() {
            return monthsPerPage;
        }

    }

    public enum DocumentType {
        COVER, FRONT, BACK, YEAR;

        /**
         * Pairs the front and back of a two-page month. COVER and YEAR have no partner and return
         * null.
         */
        public DocumentType getOther() {
            switch (this) {
                case FRONT:
                    return BACK;
                case BACK:
                    return FRONT;
                default:
                    return null;
            }
        }
    }    

    /**
     * An inner class because it reads the enclosing calendar's layoutId. COVER matches "…0", YEAR
     * and FRONT both match "…1", and BACK matches "…2"; the suffix check is "svg" without a dot.
     */
    public class FileType implements FilenameFilter {

        private DocumentType docType;

        public FileType(DocumentType type) {
            this.docType = type;
        }

        @Override
        public boolean accept(File dir, String name) {

            switch (docType) {
                case COVER:
                    return name.startsWith(layoutId + "0") && name.endsWith("svg");
                case YEAR:
                    return name.startsWith(layoutId + "1") && name.endsWith("svg");
                case BACK:
                    return name.startsWith(layoutId + "2") && name.endsWith("svg");
                case FRONT:
                    return name.startsWith(layoutId + "1") && name.endsWith("svg");
            }

            return false;
        }
    }

    /**
     * Identity rests on getNum alone: equals and hashCode both use it. It is an inner class
     * because getNum reads the calendar's backPagesFirst.
     */
    private class DocumentKey implements Comparable<DocumentKey> {
        
        private int year;
        private int month;
        private DocumentType type;

        DocumentKey(Calendar cal, DocumentType type) {
            this(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), type);
        }

        DocumentKey(int year, int month, DocumentType type) {
            this.year = year;
            this.month = month;
            this.type = type;
        }

        @Override
        public int compareTo(DocumentKey o) {
            return getNum() - o.getNum();
        }
        
        @Override
        public boolean equals(Object obj) {
            if(obj == null || !(obj instanceof DocumentKey)) {
                return false;
            }
            
            return getNum() == ((DocumentKey) obj).getNum();
        }
        
        // ordering number: covers sort before all months, front and back of a month are adjacent
        private int getNum() {
            // For 2024 month 0: (2024×12+0)×2 = 48576. When backPagesFirst is false, FRONT is
            // 48576 and BACK is 48577; when it is true the two swap. Doubling leaves one slot for
            // each page of a month.
            int result = ((year * 12) + month) * 2;
            switch(type) {
                case COVER:
                    // 2<<29 is 1073741824, so a cover in 2024 month 0 gets 48576 − 1073741824 =
                    // −1073693248, below every month key.
                    result -= (2 << 29);
                    break;
                case BACK:
                    result += calendarType.backPagesFirst ? 0 : 1;
                    break;
                case FRONT:
                    result += calendarType.backPagesFirst ? 1 : 0;
                    break; 
                case YEAR:
                    // Shifts by Integer.MIN_VALUE, so 2024 month 0 gives 48576 − 2147483648 =
                    // −2147435072.
                    result += Integer.MIN_VALUE;
                    
            }
            
            return result;
        }
        
        @Override
        public int hashCode() {
            return getNum();
        }
        
        @Override
        public String toString() {
            // For example "2024-0-FRONT"; the month is shown 0-based.
            return String.format("%d-%d-%s", year, month, type.toString());
        }

    }

}
