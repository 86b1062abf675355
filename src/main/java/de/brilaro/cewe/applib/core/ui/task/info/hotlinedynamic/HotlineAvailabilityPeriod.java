package de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic;

import org.w3c.dom.Element;

/**
 * One staffed period: days 1 (Monday) to 7 (Sunday) and times as hhmm integers (930 is 9:30), read
 * from the attributes dayFrom, dayTo, timeFrom and timeTo.
 */
public class HotlineAvailabilityPeriod {
    private final Integer mDayFrom;
    private final Integer mDayTo;
    private final int mTimeFrom;
    private final int mTimeTo;

    HotlineAvailabilityPeriod(Element element) {
        mDayFrom = Integer.valueOf(element.getAttribute("dayFrom"));
        mDayTo = Integer.valueOf(element.getAttribute("dayTo"));
        mTimeFrom = Integer.parseInt(element.getAttribute("timeFrom"));
        mTimeTo = Integer.parseInt(element.getAttribute("timeTo"));
    }

    public Integer getDayFrom() {
        return mDayFrom;
    }

    public Integer getDayTo() {
        return mDayTo;
    }

    public int getTimeFrom() {
        return mTimeFrom;
    }

    public int getTimeTo() {
        return mTimeTo;
    }
}
