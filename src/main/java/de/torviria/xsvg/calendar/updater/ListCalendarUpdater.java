/*
 * Fills a one-month list layout from a calendar held at the first day of the shown month;
 * setupCalculatedValues must run before update and getClickDay, which read year and month from it.
 * update picks a branch by the form of the id and turns its trailing day number into a day of
 * month through dayOf, which gives 0 for days the month lacks, and into a weekday through
 * weekdayOf.
 */
package de.torviria.xsvg.calendar.updater;

import de.torviria.xsvg.calendar.ResourceProvider;
import de.torviria.xsvg.calendar.holiday.Holidays;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * Fills the elements of one month laid out as a list of days: the two digits at the end of an id
 * are the day of month, e.g. "day05", "dayname_short05", "holiday05" or "day05_style". Days
 * beyond the month's length stay empty.
 */
public class ListCalendarUpdater extends AbstractCalendarUpdater
{
    /**
     * Holds the shown month at day 1; the month counts from 0, as in Calendar.
     */
    private final Calendar cal;

    public ListCalendarUpdater(Locale locale, String prefix, ResourceProvider resources, CalendarSetupHandler setup,
            Holidays holidays)
    {
        super(locale, prefix, resources, setup, holidays);
        this.cal = Calendar.getInstance(locale);
    }

    @Override
    public void setupCalculatedValues(int year, int month)
    {
        // clear drops the time fields, so only year, month and day 1 remain set.
        cal.clear();
        cal.set(year, month, 1);
    }

    /** @return the day of month of the id's last two digits, or 0 if the month is shorter */
    private int dayOf(String id)
    {
        int day = CalendarUpdater.lastTwoAsInt(id);
        // Days past the month's actual length give 0, e.g. "day30" in February 2023, which has 28
        // days.
        return day >= 1 && day <= cal.getActualMaximum(Calendar.DAY_OF_MONTH) ? day : 0;
    }

    private int weekdayOf(int day)
    {
        // Works on a copy so the shared calendar stays at day 1.
        Calendar c = (Calendar) cal.clone();
        c.set(Calendar.DAY_OF_MONTH, day);
        return c.get(Calendar.DAY_OF_WEEK);
    }

    @Override
    public void update(Element element, String id)
    {
        final int year = cal.get(Calendar.YEAR);
        final int month = cal.get(Calendar.MONTH);
        // The branches are tested in this order because ids overlap: "day05_style" and "dayname05"
        // also start with "day", and "holidays" starts with "holiday".
        if (id.endsWith(STYLE_SUFFIX))
        {
            String name = id.substring(0, id.length() - STYLE_LENGTH);
            if (name.startsWith("day"))
            {
                int day = dayOf(name);
                if (day == 0)
                {
                    element.setAttribute("class", getPrefix() + "cal_empty");
                    return;
                }
                int wd = weekdayOf(day);
                // The chosen weekday class goes to the holiday check, together with the Sunday
                // class as its alternative.
                String style = getPrefix() + (wd == Calendar.SUNDAY ? "cal_sunday" : wd == Calendar.SATURDAY ? "cal_saturday" : "cal_weekday");
                element.setAttribute("class", getHolidayStyle(style, year, month, day, "cal_sunday"));
            }
        }
        else if (id.equals("holidays"))
        {
            CalendarUpdater.setText(element, collectHolidaysOfMonth(year, month, "%d: %s", " - "));
        }
        else if (id.startsWith("holiday"))
        {
            int day = dayOf(id);
            String text = "";
            if (day > 0 && getHolidays().hasHolidays(year, month, day))
            {
                text = String.join(", ", getHolidays().getHolidayNames(year, month, day));
            }
            CalendarUpdater.setText(element, text);
        }
        else if (id.startsWith("dayname"))
        {
            int day = dayOf(id);
            String text = "";
            if (day > 0)
            {
                // Builds keys such as "weekday.short.2" for a Monday, since Calendar numbers
                // Sunday as 1; "_uc" anywhere in the id upper-cases the name in the updater's
                // locale.
                String kind = id.startsWith("dayname_short") ? "short" : "long";
                text = getValue("weekday." + kind + "." + weekdayOf(day));
                if (id.contains("_uc"))
                {
                    text = text.toUpperCase(getLocale());
                }
            }
            CalendarUpdater.setText(element, text);
        }
        else if (id.startsWith("day"))
        {
            int day = dayOf(id);
            CalendarUpdater.setText(element, day > 0 ? Integer.toString(day) : "");
        }
    }

    @Override
    public Date getClickDay(String id)
    {
        // An id for a day the month lacks yields null.
        int day = dayOf(id);
        if (day > 0)
        {
            Calendar c = Calendar.getInstance();
            c.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), day);
            return c.getTime();
        }
        return null;
    }
}
