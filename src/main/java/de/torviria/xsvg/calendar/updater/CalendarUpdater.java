package de.torviria.xsvg.calendar.updater;

import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.calendar.ResourceBundleProvider;
import de.torviria.xsvg.calendar.ResourceProvider;
import de.torviria.xsvg.calendar.holiday.BuildInHolidays;
import de.torviria.xsvg.calendar.holiday.Holidays;
import de.torviria.xsvg.xml.DOMUtil;
import de.torviria.xsvg.xml.SVGAttribute;
import de.torviria.xsvg.xml.XLinkAttribute;
import de.brilaro.core.text.UtilText;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * The CalendarUpdater can update an SVG DOM with various date and holiday information of month
 * calendars.
 * 
 * A complete svg document can be processed with update(CeWeSVGDocument).
 * 
 * After creation of the updater you must setup the required year and month. This can be done with
 * setup(year, month).
 * 
 * <pre>
 * CalendarUpdater cu = new CalendarUpdater(Locale.ENGLISH);
 * cu.setup(2013, 10); // November 2013
 * 
 * CeWeSVGDocument svg = ... // Load the document
 * cu.update(svg); 
 * </pre>
 * 
 * The CalendarUpdater parses the svg element attribute 'cal' for a prefix depending on the month offset
 * and updates the element depending on the rest of the attribute 'cal'.
 * <ul>
 * <li>'pm_' is previous month</li>
 * <li>'cm_' is current month</li>
 * <li>'nm_' is next month</li>
 * <li>'lcm_' is current month as list</li>
 * <li>'lpm_' is previous month as list</li>
 * <li>'lnm_' is next month as list</li>
 * <li>'m00_' to 'm11_' is the month with the given offset, 'lm00_' to 'lm11_' as list</li>
 * <li>'cov_' is the cover with the start and end of the twelve month period</li>
 * </ul>
 * 
 * <h2>Month value</h2>
 * 'month_short_uc' - upper case short month (JAN - DEC)<br/>
 * 'month_short' - short month (Jan - Dec)<br/>
 * 'month_full_uc' - upper case long month (JANUARY - DECEMBER)<br/>
 * 'month_full' - long month (January - December)<br/>
 * 'month_number' - month number as text value (1 - 12)<br/>
 * 'month_number2d' - month number as two digit text value (01 - 12)<br/>
 * 'year_short' - two digit year (e.g. 13)<br/>
 * 'year' - four digit year (e.g. 2013)<br/>
 * 
 * <h2>Dates</h2>
 * Single calendar days can be identified with day and day2d (2 digits). Empty content if this day is not
 * part of the month.
 * <ul>
 * <li>'cm_day23' - day in week row 2 and weekday column 3</li>
 * </ul>
 * You can identify the weeks too<br/>
 * <ul>
 * <li>'cm_week2' - the week number for week 2.</li>
 * </ul>
 * 
 * The class attribute can change depending on weekday, week and/or holidays, e.g. 'cm_day23_style'.
 * 
 * <b>holiday name</b><br/>
 * 'holiday230' - holiday name for the 1st holiday on day 23, empty if there is no holiday<br/>
 * 'holidays' - all holidays of the month<br/>
 */
public class CalendarUpdater
{
    /** Helper to get last number */
    public static int lastAsInt(final String id)
    {
        // Reads only the final character, so each index is one digit. A non-digit there throws
        // NumberFormatException.
        return Integer.parseInt(id.substring(id.length() - 1));
    }

    /** Helper to get last two number */
    public static int lastTwoAsInt(final String id)
    {
        // Reads the last two characters, e.g. "m11" gives 11.
        return Integer.parseInt(id.substring(id.length() - 2));
    }

    /**
     * Helper method to set the text of the element. The method will add a single text if there are no
     * children elements. If the element contains an existing single text, then the existing text is changed.
     * 
     * @param element The element to update
     * @param text The new text value
     */
    public static void setText(Element element, String text)
    {
        // Text is replaced only when the single child is a Text node, or appended when there are
        // no children. Any other content leaves the element unchanged.
        if (element.getChildNodes().getLength() == 1 && element.getFirstChild() instanceof Text)
        {
            ((Text) element.getFirstChild()).setData(text);
        }
        else if (element.getChildNodes().getLength() == 0)
        {
            element.appendChild(element.getOwnerDocument().createTextNode(text));
        }
    }

    /**
     * Sets the image reference of the element, or hides the element if there is no image.
     * 
     * @param element The element to update
     * @param text The image reference
     */
    public static void setImage(final Element element, final String text)
    {
        String style = DOMUtil.hasAttribute(element, SVGAttribute.STYLE) ? DOMUtil.getAttributeString(element, SVGAttribute.STYLE) : "";

        // "display:none;" is removed before the bare form, so no stray ";" is left behind. Neither
        // pattern contains regex metacharacters.
        style = style.replaceAll(DISPLAY_NONE_SEP, "").replaceAll(DISPLAY_NONE, "");
        if (UtilText.isNotBlank(text))
        {
            DOMUtil.setAttributeString(element, XLinkAttribute.HREF, text);
            DOMUtil.setAttributeString(element, SVGAttribute.STYLE, style);
        }
        else
        {
            // Adds a separator before appending, e.g. "fill:red" becomes "fill:red;display:none;".
            if (!style.isEmpty() && !style.endsWith(STYLE_SEP))
            {
                style += STYLE_SEP;
            }
            style += DISPLAY_NONE_SEP;
            DOMUtil.setAttributeString(element, SVGAttribute.STYLE, style);
        }
    }

    private final static String DISPLAY_NONE = "display:none";

    private final static String DISPLAY_NONE_SEP = DISPLAY_NONE + ";";

    private final static String STYLE_SEP = ";";

    /** The document URI used when embedding calendars */
    private URI documentURI;

    /** The current year - changed by setup(..) */
    private int year;

    /** The current month - changed by setup(..) */
    private int month;

    /** The resource provider for string resources */
    private ResourceProvider resources;

    private Holidays holidays;

    private Locale locale;

    /**
     * Dispatch stops at the first updater whose prefix matches, so list order decides which
     * updater handles an id.
     */
    private final List<PartialCalendarUpdater> updaters;

    /** The root of the svg to update */
    private Element root;

    /**
     * Create CalendarUpdater with the default resources of the locale and without holidays.
     * 
     * @param locale The locale (especially for month names)
     */
    public CalendarUpdater(Locale locale)
    {
        this(ResourceBundleProvider.getDefault(locale), locale);
    }

    /**
     * Create CalendarUpdater with the given partial updaters for the given svg root.
     * 
     * @param updaters The partial updaters
     * @param root The root of the svg to update
     */
    public CalendarUpdater(final List<PartialCalendarUpdater> updaters, final Element root)
    {
        // Resources, holidays and locale stay null here, and year and month stay 0. The given
        // updaters must carry their own setup.
        this.updaters = updaters;
        this.root = root;
    }

    public CalendarUpdater(ResourceProvider resources, Locale locale)
    {
        this(resources, locale, Holidays.getEmptyHolidays(locale));
    }

    /**
     * Create CalendarUpdater with the given resources, locale and holidays.
     * 
     * @param resources The resource provider for string resources
     * @param locale The locale (especially for month names)
     * @param holidays The holidays
     */
    public CalendarUpdater(final ResourceProvider resources, final Locale locale, final Holidays holidays)
    {
        super();
        this.resources = resources;
        this.holidays = holidays;
        this.locale = locale;
        this.updaters = new ArrayList<PartialCalendarUpdater>(3);

        // The offsets are relative to the month passed to setup(year, month): previous, current
        // and next.
        this.updaters.add(new BlockCalendarUpdater(locale, "pm_", resources, MonthAddonHandler.getHandler(-1), holidays));
        this.updaters.add(new BlockCalendarUpdater(locale, "cm_", resources, MonthAddonHandler.getHandler(0), holidays));
        this.updaters.add(new BlockCalendarUpdater(locale, "nm_", resources, MonthAddonHandler.getHandler(1), holidays));

        this.updaters.add(new ListCalendarUpdater(locale, "lcm_", resources, MonthAddonHandler.getHandler(0), holidays));
        this.updaters.add(new ListCalendarUpdater(locale, "lpm_", resources, MonthAddonHandler.getHandler(-1), holidays));
        this.updaters.add(new ListCalendarUpdater(locale, "lnm_", resources, MonthAddonHandler.getHandler(1), holidays));

        // Adds m00_ to m11_ and lm00_ to lm11_, e.g. i = 3 gives "m03_" and "lm03_".
        for (int i = 0; i < 12; i++)
        {
            String key = String.format("m%02d_", i);
            this.updaters.add(new BlockCalendarUpdater(locale, key, resources, MonthAddonHandler.getHandler(i), holidays));
            this.updaters.add(new ListCalendarUpdater(locale, "l" + key, resources, MonthAddonHandler.getHandler(i), holidays));
        }

        this.updaters.add(new CoverCalendarUpdater(locale, "cov_", resources, MonthAddonHandler.getHandler(0)));

    }

    /**
     * Creates a copy of the CalendarUpdater, can be useful to change some entries.
     * 
     * @param copy The CalendarUpdater to copy (especially resource provider and current year/month is copied)
     */
    public CalendarUpdater(CalendarUpdater copy)
    {
        // The copy holds the same resources object and its own holidays object filled with the
        // holidays of the original, so setup(Holidays) on either updater leaves the other alone.
        this(copy.resources, copy.locale, copy.holidays == null ? null : Holidays.getEmptyHolidays(copy.locale));
        if (copy.holidays != null)
        {
            this.holidays.addAll(copy.holidays);
        }
        setup(copy.year, copy.month);
    }

    /**
     * Searches the element and all its descendants for 'cal' values and processes them.
     * 
     * @param element The element to search
     */
    private void searchAndUpdate(Element element)
    {
        // Handles the element's own 'cal' before its descendants. The recursion depth equals the
        // DOM depth.
        if (element.hasAttributeNS("http://www.torviria.de/xsvg/1.0", "cal"))
        {
            update(element, element.getAttributeNS("http://www.torviria.de/xsvg/1.0", "cal"));
        }
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            if (nodes.item(i) instanceof Element)
            {
                searchAndUpdate((Element) nodes.item(i));
            }
        }
    }

    public ResourceProvider getResourceProvider()
    {
        return resources;
    }

    public Locale getLocale()
    {
        return locale;
    }

    public Holidays getHolidays()
    {
        return holidays;
    }

    public int getMonth()
    {
        return month;
    }

    public int getYear()
    {
        return year;
    }

    /**
     * Will setup the month and year of the calendar, must be setup first!
     * 
     * @param year Four digit year
     * @param month Month (starts with 0)
     */
    public void setup(int year, int month)
    {
        // The month is zero based, e.g. 10 is November. Every partial updater is set up here, so
        // this must run before any update.
        this.year = year;
        this.month = month;
        for (PartialCalendarUpdater up : this.updaters)
        {
            up.setup(year, month);
        }
    }

    /**
     * Defines the holiday information - clears the holidays and adds the holidays from the other set of
     * holidays.
     * 
     * @param holidays the holidays to add
     */
    public void setup(Holidays holidays)
    {
        this.holidays.clear();
        this.holidays.addAll(holidays);
    }

    public void setup(BuildInHolidays country)
    {
        setup(Holidays.getBuiltInHolidays(this.locale, country));
    }

    public void update()
    {
        // Embedding runs before the search, so anything it inserts under root is reached by the
        // search.
        embedIfRequiered(root, this.documentURI);
        searchAndUpdate(root);
    }

    private void embedIfRequiered(final Element element, final URI uri)
    {
        try
        {
            CalendarEmbedder.embedIfRequired(element, uri);
        }
        catch (CeWeSVGDocumentException e)
        {
            // The checked exception is rethrown unchecked, keeping update() free of throws
            // clauses.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Updates the dom node for any calendar values.
     * 
     * @param svg The svg element to update
     */
    public void update(final CeWeSVGDocument svg)
    {
        try
        {
            final Document dom = svg.getDom();
            update(dom.getDocumentElement(), svg.getDocumentURI());
            // Writes the modified DOM back to the document after the update.
            svg.setDom(dom);
        }
        catch (CeWeSVGDocumentException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public void update(final Element svg, URI documentURI)
    {

        // Replaces root and URI, so a later update() without arguments reprocesses this element.
        this.root = svg;
        this.documentURI = documentURI;
        update();
    }

    private void update(Element svg, String id)
    {
        // A null prefix matches every id and ends the search. Ids that match no prefix are
        // ignored.
        for (PartialCalendarUpdater up : updaters)
        {
            final String prefix = up.getPrefix();
            if (prefix == null)
            {
                up.update(svg, id);
                return;
            }
            else
            {
                if (id.startsWith(prefix))
                {
                    up.update(svg, id.substring(prefix.length()));
                    return;
                }
            }
        }
    }

    public static String getURLPartOfImage(String href)
    {
        if (UtilText.isBlank(href))
        {
            return href;
        }

        // Drops a query part, e.g. "a.png?v=2" gives "a.png". A '?' at index 0 leaves the
        // reference whole.
        int i = href.indexOf('?');
        if (i > 0)
        {
            return href.substring(0, i);
        }
        return href;
    }

    public Date findDayForClickId(String id)
    {
        Date ret = null;
        Iterator<PartialCalendarUpdater> it = this.updaters.iterator();
        // Stops at the first updater that returns a date. Returns null when none does.
        while (it.hasNext() && ret == null)
        {
            PartialCalendarUpdater up = it.next();
            final String prefix = up.getPrefix();
            if (prefix == null)
            {
                if (id.startsWith("clickday"))
                {
                    ret = up.getClickDay(id);
                }
            }
            else
            {
                if (id.startsWith(prefix))
                {
                    id = id.substring(prefix.length());
                    if (id.startsWith("clickday"))
                    {
                        ret = up.getClickDay(id);
                    }
                }
            }

        }
        return ret;
    }
}
