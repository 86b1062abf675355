/*
 * Base class for partial calendar updaters. It stores the locale, a class prefix, a resource
 * provider for texts and the holiday source. setup hands the year and month to a
 * CalendarSetupHandler together with this updater. Subclasses use the helpers to list a month's
 * holidays, join them into one string, choose a style class for a day and look up localized texts;
 * a missing text shows up as a visible marker instead of null.
 */
package de.torviria.xsvg.calendar.updater;

import de.torviria.xsvg.calendar.ResourceProvider;
import de.torviria.xsvg.calendar.holiday.HolidayTemplate;
import de.torviria.xsvg.calendar.holiday.Holidays;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class AbstractCalendarUpdater implements PartialCalendarUpdater {
    public static final String CEWE_NS = "http://www.torviria.de/xsvg/1.0";
    public static final String CAL_ATTRIBUTE = "cal";
    public static final String STYLE_SUFFIX = "_style";
    /**
     * Length of "_style", which is 6.
     */
    static final int STYLE_LENGTH = STYLE_SUFFIX.length();
    
    private final CalendarSetupHandler setupHandler;
    private final Locale locale;
    private final String prefix;
    private final ResourceProvider properties;
    private final Holidays holidays;
    
    Locale getLocale() {
        return locale;
    }
    
    Holidays getHolidays() {
        return holidays;
    }
    
    ResourceProvider getProperties() {
        return properties;
    }
    
    public AbstractCalendarUpdater(Locale locale, String attrValue,
            ResourceProvider properties, CalendarSetupHandler setupHandler,
            Holidays holidays) {
        
        this.setupHandler = setupHandler;
        
        this.locale = locale;
        // A null attribute value becomes "", so prefix + suffix in getHolidayStyle never begins
        // with the text "null".
        this.prefix = (attrValue == null ? "" : attrValue);
        this.properties = properties;
        this.holidays = holidays;
    }
    
    /**
     * Returns a list of {@link MonthHoliday} containing all holidays for the given month.
     *
     * @param year
     * @param month
     * @return a list of holidays or an empty list
     */
    protected List<MonthHoliday> collectHolidaysOfMonth(int year, int month) {
        List<MonthHoliday> result = new ArrayList<MonthHoliday>();
        
        // Tries days 1 to 31 for every month. Whether days past the end of a month report holidays
        // is left to Holidays.
        for (int day = 1; day < 32; day++) {
            if (holidays.hasHolidays(year, month, day)) {
                final String[] hNames = holidays.getHolidayNames(year, month, day);
                final HolidayTemplate.Type[] hTypes = holidays.getHolidayTypes(year, month, day);
                
                for (int i = 0; i < hNames.length; i++) {
                    // MINOR holidays are skipped. A name with no matching type entry is still
                    // kept, with a null type, because the two arrays may differ in length.
                    if(i >= hTypes.length || hTypes[i] != HolidayTemplate.Type.MINOR) {
                        final MonthHoliday hi = new MonthHoliday();
                        hi.day = day;
                        hi.name = hNames[i];
                        hi.type = (i < hTypes.length) ? hTypes[i] : null;

                        result.add(hi);                        
                    }
                }
            }
        }
        
        return result;
    }
    
    static class MonthHoliday {
        private int day;
        private HolidayTemplate.Type type;
        private String name;
        
        @Override
        public String toString() {
            return String.format("%d: %s %s", day, name, type);
        }
        
    }
    
    /**
     * With formatString "%d. %s" and delimiter ", ", holidays on days 1 and 6 give "1. A, 6. B".
     * The delimiter goes only between entries, and a month without holidays gives "".
     */
    protected String collectHolidaysOfMonth(int year, int month, String formatString, String delimiter) {
        StringBuilder result = new StringBuilder();
        
        boolean first = true;
        for (MonthHoliday day : collectHolidaysOfMonth(year, month)) {
            if (first) {
                first = false;
            } else {
                result.append(delimiter);
            }
            result.append(String.format(formatString, day.day, day.name));
        }
        
        return result.toString();
    }
    
    protected String getHolidayStyle(String defaultClass, int year, int month, int day,
            String weekEndStyleSuffix) {
        
        // With prefix "cal", suffix "_we" and default "day": a weekend holiday gives "holiday
        // cal_we", a weekday holiday gives "holiday day", and a day without a holiday stays "day".
        String result = defaultClass;
        if (holidays.hasHolidays(year, month, day)) {
            if (holidays.isWeekendDay(year, month, day)) {
                result = prefix + weekEndStyleSuffix;
            }
            result = "holiday " + result;
        }
        
        return result;
    }
    
    @Override
    public String getPrefix() {
        return prefix;
    }
    
    protected String getValue(String key) {
        String result = properties.getString(key);
        // A missing key comes back as text such as "de_DE?some.key?" instead of null.
        return (result == null) ? locale + "?" + key + "?" : result;
    }
    
    @Override
    public void setup(int year, int month) {
        // Passes this updater along with the month, so the handler works on this instance.
        setupHandler.setup(year, month, this);
    }
    
    public static final String CLASS_BANK_HOLIDAY = "bank_holiday";
    public static final String CLASS_OTHER_EVENT = "other_event";
    public static final String CLASS_CUSTOM_EVENT = "custom_event";
    public static final String CLASS_NO_EVENT = "no_event";

}
