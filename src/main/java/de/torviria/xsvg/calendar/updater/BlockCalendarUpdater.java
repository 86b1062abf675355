/*
 * Fills one month laid out as a grid of week rows and weekday columns into SVG elements, keyed by
 * the 'cal' id after CalendarUpdater has stripped this updater's prefix. setupCalculatedValues
 * lays the month out in the BlockCalendar. After that, update and getClickDay read rows, columns,
 * days of month, week numbers and holidays from it. Ids end in single digits that address a cell,
 * for example day23 for row 2, column 3. An id ending in _style sets the element's class attribute
 * instead of its text.
 */
package de.torviria.xsvg.calendar.updater;

import de.torviria.xsvg.calendar.ResourceProvider;
import de.torviria.xsvg.calendar.holiday.HolidayTemplate;
import de.torviria.xsvg.calendar.holiday.Holidays;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;

public class BlockCalendarUpdater extends AbstractCalendarUpdater
{

    /**
     * Holds the laid-out month that every id lookup reads, so setupCalculatedValues must run
     * before update or getClickDay.
     */
    private final BlockCalendar cal;

    public BlockCalendarUpdater(Locale locale, String prefix, ResourceProvider resources, CalendarSetupHandler setup,
            Holidays holidays)
    {
        super(locale, prefix, resources, setup, holidays);
        this.cal = new BlockCalendar(locale);
    }

    @Override
    public void setupCalculatedValues(int year, int month)
    {
        // Rebuilds the grid for the given year and month, so the results of later lookups change
        // with each setup.
        cal.setup(year, month, getLocale());
    }

    @Override
    public void update(Element element, String id)
    {
        // The style suffix is tested first, so that day23_style reaches updateStyle with the
        // suffix cut off rather than matching a text branch below.
        if (id.endsWith("_style"))
        {
            String styleElemName = id.substring(0, id.length() - STYLE_LENGTH);
            updateStyle(element, styleElemName);
        }
        else if (id.equals("year_short"))
        {
            String year = Integer.toString(cal.getYear());
            // Keeps the last two characters of the decimal year, so 2013 gives "13".
            CalendarUpdater.setText(element, year.substring(year.length() - 2));
        }
        else if (id.equals("year"))
        {
            String year = Integer.toString(cal.getYear());
            CalendarUpdater.setText(element, year);
        }
        else if (id.equals("month_full_uc"))
        {
            // The month from the calendar is zero-based, so January reads the resource key
            // month.long.0, and the number branches below add one.
            String month = getValue("month.long." + cal.getMonth());
            CalendarUpdater.setText(element, month.toUpperCase());
        }
        else if (id.equals("month_full"))
        {
            String month = getValue("month.long." + cal.getMonth());
            CalendarUpdater.setText(element, month);
        }
        else if (id.equals("month_short_uc"))
        {
            String month = getValue("month.short." + cal.getMonth());
            CalendarUpdater.setText(element, month.toUpperCase());
        }
        else if (id.equals("month_short"))
        {
            String month = getValue("month.short." + cal.getMonth());
            CalendarUpdater.setText(element, month);
        }
        else if (id.equals("month_number2d"))
        {
            int month = cal.getMonth() + 1;
            String monthNumberString = Integer.toString(month);
            // Pads single digits only: month index 8 gives 9 and then "09", while index 11 gives
            // "12" unchanged.
            if (month < 10)
            {
                monthNumberString = "0" + monthNumberString;
            }
            CalendarUpdater.setText(element, monthNumberString);
        }
        else if (id.equals("month_number"))
        {
            String month = Integer.toString(cal.getMonth() + 1);
            CalendarUpdater.setText(element, month);
        }
        else if (id.startsWith("dayname_short_uc"))
        {
            // The branches are ordered from the longest prefix to the shortest, because
            // dayname_short_uc also starts with dayname_uc, dayname_short, dayname and day;
            // reordering them would send ids to the wrong branch. The last digit is a column,
            // which getDayOfWeek turns into a weekday value for the resource key.
            int wd = CalendarUpdater.lastAsInt(id);
            String val = getValue("weekday.short." + cal.getDayOfWeek(wd));
            CalendarUpdater.setText(element, val.toUpperCase());
        }
        else if (id.startsWith("dayname_uc"))
        {
            int wd = CalendarUpdater.lastAsInt(id);
            String val = getValue("weekday.long." + cal.getDayOfWeek(wd));
            CalendarUpdater.setText(element, val.toUpperCase());
        }
        else if (id.startsWith("dayname_short"))
        {
            int wd = CalendarUpdater.lastAsInt(id);
            String val = getValue("weekday.short." + cal.getDayOfWeek(wd));
            CalendarUpdater.setText(element, val);
        }
        else if (id.startsWith("dayname"))
        {
            int wd = CalendarUpdater.lastAsInt(id);
            String val = getValue("weekday.long." + cal.getDayOfWeek(wd));
            CalendarUpdater.setText(element, val);
        }
        else if (id.startsWith("day2d"))
        {
            // For day2d23 the last digit gives column 3, and the id without that digit ends in 2,
            // the row; both are single digits, so at most ten rows or columns can be addressed.
            int day = CalendarUpdater.lastAsInt(id);
            int week = CalendarUpdater.lastAsInt(id.substring(0, id.length() - 1));
            int dayOfMonth = cal.getDayOfMonth(week, day);
            // Cells outside the month return a day of 0 or less and are left blank, and days in
            // the month are zero-padded, so 5 becomes "05".
            CalendarUpdater.setText(element, dayOfMonth > 0 ? String.format("%02d", dayOfMonth) : "");
        }
        else if (id.startsWith("day"))
        {
            // Reached only after the dayname and day2d branches have failed, since both ids also
            // start with day.
            int day = CalendarUpdater.lastAsInt(id);
            int week = CalendarUpdater.lastAsInt(id.substring(0, id.length() - 1));
            int dayOfMonth = cal.getDayOfMonth(week, day);
            CalendarUpdater.setText(element, dayOfMonth > 0 ? Integer.toString(dayOfMonth) : "");
        }
        else if (id.equals("holidays"))
        {
            // Writes every holiday of the month into one text, using the entry format "%d: %s" and
            // the separator " - ".
            String holidays = collectHolidaysOfMonth(cal.getYear(), cal.getMonth(), "%d: %s", " - ");
            CalendarUpdater.setText(element, holidays);
        }
        else if (id.startsWith("holiday"))
        {
            // For holiday230 the digits read from the end are 0 (which holiday), 3 (column) and 2
            // (row).
            int num = CalendarUpdater.lastAsInt(id);
            int day = CalendarUpdater.lastAsInt(id.substring(0, id.length() - 1));
            int week = CalendarUpdater.lastAsInt(id.substring(0, id.length() - 2));
            int dayOfMonth = cal.getDayOfMonth(week, day);
            String text = "";
            if (dayOfMonth > 0)
            {
                if (getHolidays().hasHolidays(cal.getYear(), cal.getMonth(), dayOfMonth))
                {
                    String[] names = getHolidays().getHolidayNames(cal.getYear(), cal.getMonth(), dayOfMonth);
                    // An index past the day's holiday names leaves the text empty instead of
                    // failing.
                    if (num < names.length)
                    {
                        text = names[num];
                    }
                }
            }
            CalendarUpdater.setText(element, text);
        }
        else if (id.startsWith("imageholiday"))
        {
            // The image reference has any query part after '?' cut off; an empty reference, which
            // includes cells outside the month, makes setImage hide the element with display:none.
            int day = CalendarUpdater.lastAsInt(id);
            int week = CalendarUpdater.lastAsInt(id.substring(0, id.length() - 1));
            int dayOfMonth = cal.getDayOfMonth(week, day);
            CalendarUpdater.setImage(element, dayOfMonth > 0 ? CalendarUpdater
                    .getURLPartOfImage(getHolidays().getHolidayImage(cal.getYear(), cal.getMonth(), dayOfMonth)) : "");
        }
        else if (id.equals("weekcaption_short"))
        {
            CalendarUpdater.setText(element, getValue("weekOfYear.short"));
        }
        else if (id.equals("weekcaption"))
        {
            CalendarUpdater.setText(element, getValue("weekOfYear.long"));
        }
        else if (id.startsWith("week"))
        {
            // For week2 this shows row 2's week of the year, or nothing if getWeekOfYear returns 0
            // or less.
            int week = CalendarUpdater.lastAsInt(id);
            int woy = cal.getWeekOfYear(week);
            CalendarUpdater.setText(element, woy > 0 ? Integer.toString(woy) : "");
        }
    }

    /**
     * Receives the id with the _style suffix already removed, and writes the class attribute for
     * day cells, holiday entries and week numbers.
     */
    private void updateStyle(Element element, String id)
    {
        if (id.startsWith("day"))
        {
            int day = CalendarUpdater.lastAsInt(id);
            int week = CalendarUpdater.lastAsInt(id.substring(0, id.length() - 1));
            // The weekday is taken from the column alone, so every row of a column gets the same
            // base style.
            int wd = cal.getDayOfWeek(day);
            String styleName = "";
            switch (wd)
            {
                case Calendar.SUNDAY:
                    styleName = getPrefix() + "cal_sunday";
                    break;
                case Calendar.SATURDAY:
                    styleName = getPrefix() + "cal_saturday";
                    break;
                default:
                    styleName = getPrefix() + "cal_weekday";
            }
            int dayOfMonth = cal.getDayOfMonth(week, day);
            // getHolidayStyle may replace the weekday style for that date, passing cal_sunday as
            // an extra style name; it is called even for cells outside the month.
            styleName =
                    getHolidayStyle(styleName, cal.getYear(), cal.getMonth(), dayOfMonth, "cal_sunday");
            if (dayOfMonth > 0)
            {
                // Appends the row digit, so with prefix cm_ a Sunday in row 2 becomes
                // cm_cal_sunday2 unless the holiday style changed it; cells outside the month get
                // the _empty suffix.
                element.setAttribute("class", styleName + week);
            }
            else
            {
                element.setAttribute("class", styleName + "_empty");
            }
        }
        else if (id.startsWith("holiday"))
        {
            int num = CalendarUpdater.lastAsInt(id);
            int day = CalendarUpdater.lastAsInt(id.substring(0, id.length() - 1));
            int week = CalendarUpdater.lastAsInt(id.substring(0, id.length() - 2));
            int dayOfMonth = cal.getDayOfMonth(week, day);
            // These class names carry no prefix, unlike the day and week styles; no_event stays
            // for empty cells, missing entries and types not listed in the switch.
            String styleName = "no_event";
            if (dayOfMonth > 0)
            {
                if (getHolidays().hasHolidays(cal.getYear(), cal.getMonth(), dayOfMonth))
                {
                    if (getHolidays().getHolidayNames(cal.getYear(), cal.getMonth(), dayOfMonth).length > num)
                    {
                        HolidayTemplate.Type[] types = getHolidays().getHolidayTypes(cal.getYear(), cal.getMonth(), dayOfMonth);
                        if (num < types.length)
                        {
                            // A null type marks an entry that has a name but no type, and it is
                            // styled as other_event.
                            if (types[num] == null)
                            {
                                styleName = "other_event";
                            }
                            else
                            {
                                switch (types[num])
                                {
                                    case CUSTOM:
                                        styleName = "custom_event";
                                        break;
                                    case WEEKEND:
                                        styleName = "bank_holiday";
                                        break;
                                    case IMAGE:
                                        // Image holidays get an empty class attribute.
                                        styleName = "";
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
            element.setAttribute("class", styleName);
        }
        else if (id.startsWith("week"))
        {
            int week = CalendarUpdater.lastAsInt(id);
            String styleName = getPrefix() + "cal_week";
            int woy = cal.getWeekOfYear(week);
            if (woy > 0)
            {
                // Uses the same row suffix or _empty pattern as the day cells, depending on
                // whether the row has a week number.
                element.setAttribute("class", styleName + week);
            }
            else
            {
                element.setAttribute("class", styleName + "_empty");
            }
        }
    }

    @Override
    public Date getClickDay(String id)
    {
        // Reads the id the same way as day23: for clickday23 the column is 3 and the row is 2.
        int day = CalendarUpdater.lastAsInt(id);
        int week = CalendarUpdater.lastAsInt(id.substring(0, id.length() - 1));
        int dayOfMonth = cal.getDayOfMonth(week, day);
        if (dayOfMonth > 0)
        {
            Calendar c = Calendar.getInstance();
            // Only year, month and day are set on a new Calendar, so the hour, minute, second and
            // millisecond of the current time remain in the returned Date.
            c.set(cal.getYear(), cal.getMonth(), dayOfMonth);
            return c.getTime();
        }
        // Null for a cell outside the month lets CalendarUpdater.findDayForClickId go on to the
        // next updater.
        return null;
    }
}
