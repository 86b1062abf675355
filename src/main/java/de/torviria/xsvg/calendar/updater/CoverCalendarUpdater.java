/*
 * Fills cover texts with the first and the last month of a twelve-month period starting at the
 * configured month. setupCalculatedValues sets both dates. Ids starting with start_ or end_ then
 * choose which date is formatted, using the same month and year ids as the block calendar. The
 * style ids twoyears and oneyear set the class attribute depending on whether the period crosses a
 * year boundary.
 */
package de.torviria.xsvg.calendar.updater;

import de.torviria.xsvg.calendar.ResourceProvider;
import de.torviria.xsvg.calendar.holiday.Holidays;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;

public class CoverCalendarUpdater extends AbstractCalendarUpdater
{

    /**
     * First day of the period's first month, set in setupCalculatedValues.
     */
    private Calendar start;

    /**
     * First day of the period's last month, eleven months after start.
     */
    private Calendar end;

    public CoverCalendarUpdater(Locale locale, String prefix, ResourceProvider resources, CalendarSetupHandler setup)
    {
        super(locale, prefix, resources, setup, Holidays.getBuiltInHolidays(null));
        this.start = Calendar.getInstance(locale);
        this.end = Calendar.getInstance(locale);
    }

    private boolean hasTwoYears()
    {
        return this.start.get(Calendar.YEAR) != this.end.get(Calendar.YEAR);
    }

    @Override
    public void setupCalculatedValues(int year, int month)
    {
        // For year 2013 and month index 10, start becomes 1 November 2013 and end becomes 1
        // October 2014, so hasTwoYears is true; month index 0 keeps both dates in one year.
        this.start.set(year, month, 1);
        this.end.set(year, month, 1);
        this.end.add(Calendar.MONTH, 11);
    }

    @Override
    public void update(Element element, String id)
    {
        // Ids with neither the style suffix nor a start_ or end_ prefix change nothing.
        if (id.endsWith("_style"))
        {
            final String styleElemName = id.substring(0, id.length() - AbstractCalendarUpdater.STYLE_LENGTH);
            updateStyle(element, styleElemName);
        }
        else
        {
            if (id.startsWith("start_"))
            {
                update(element, id.substring("start_".length()), this.start);
            }
            else if (id.startsWith("end_"))
            {
                update(element, id.substring("end_".length()), this.end);
            }
        }

    }

    private void update(Element element, String id, Calendar date)
    {
        // Formats the chosen date like the block calendar does; Calendar.MONTH is zero-based, so
        // the month resource keys match those used there.
        if (id.equals("year_short"))
        {
            final String year = Integer.toString(date.get(Calendar.YEAR));
            CalendarUpdater.setText(element, year.substring(year.length() - 2));
        }
        else if (id.equals("year"))
        {
            final String year = Integer.toString(date.get(Calendar.YEAR));
            CalendarUpdater.setText(element, year);
        }
        else if (id.equals("month_full_uc"))
        {
            final String month = getValue("month.long." +
                    date.get(Calendar.MONTH));
            CalendarUpdater.setText(element, month.toUpperCase());
        }
        else if (id.equals("month_full"))
        {
            final String month = getValue("month.long." +
                    date.get(Calendar.MONTH));
            CalendarUpdater.setText(element, month);
        }
        else if (id.equals("month_short_uc"))
        {
            final String month = getValue("month.short." +
                    date.get(Calendar.MONTH));
            CalendarUpdater.setText(element, month.toUpperCase());
        }
        else if (id.equals("month_short"))
        {
            final String month = getValue("month.short." +
                    date.get(Calendar.MONTH));
            CalendarUpdater.setText(element, month);
        }
        else if (id.equals("month_number2d"))
        {
            // Adds one to the zero-based month and pads it, so index 9 gives "10" and index 0
            // gives "01".
            final int month = date.get(Calendar.MONTH) +
                    1;
            String monthNumberString = Integer.toString(month);
            if (month < 10)
            {
                monthNumberString = "0" + monthNumberString;
            }
            CalendarUpdater.setText(element, monthNumberString);
        }
        else if (id.equals("month_number"))
        {
            final String month = Integer.toString(date.get(Calendar.MONTH) +
                    1);
            CalendarUpdater.setText(element, month);
        }
    }

    private void updateStyle(Element element, String id)
    {
        // The two style ids are complementary: in any setup exactly one of twoyears and oneyear
        // gets its plain class, and the other gets the _empty suffix.
        if (id.startsWith("twoyears"))
        {
            final String styleName = getPrefix() + "twoyears";
            if (hasTwoYears())
            {
                element.setAttribute("class", styleName);
            }
            else
            {
                element.setAttribute("class", styleName + "_empty");
            }
        }
        else if (id.startsWith("oneyear"))
        {
            final String styleName = getPrefix() + "oneyear";
            if (!hasTwoYears())
            {
                element.setAttribute("class", styleName);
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
        // The cover has no clickable days, so findDayForClickId moves on to the next updater.
        return null;
    }
}
