/*
 * Calendar settings serialized as a settings element: design id, locale string, start year, start
 * month index, holidays flag and a list of per-group page design styles. Each style pairs a group
 * id with a style id. customDefaultStyle and isForPreview carry no serializer annotation and are
 * set through accessors and the copy constructor. Design styles are looked up by comparing group
 * ids as strings, and setDesignStyle updates an existing entry before it appends a new one.
 * equals, hashCode and hash each cover a slightly different set of fields.
 */
package de.brilaro.cewe.calendar;

import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.i18n.UtilI8N;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Root(name = "settings")
public class CalendariumSettings implements Hashable {

    /**
     * Deep copy through the copy constructor; the styles list gets new PageDesignStyle objects.
     */
    public static CalendariumSettings copy(CalendariumSettings src) {
        return new CalendariumSettings(src);
    }

    /**
     * One group's chosen style; the group id is stored in its string form and parsed with
     * GroupId.fromString on each read.
     */
    @Root(name = "pds")
    public static class PageDesignStyle implements Hashable{
        @Attribute
        private String groupId;
        @Attribute
        private String styleName;

        /**
         * Copies both strings, so the new entry can be edited without affecting the source.
         */
        public PageDesignStyle(PageDesignStyle pageDesignStyle) {
            groupId = pageDesignStyle.groupId;
            styleName = pageDesignStyle.styleName;
        }

        public PageDesignStyle() {
        }

        public GroupId getGroupId() {
            return GroupId.fromString(groupId);
        }

        public void setGroupId(GroupId groupId) {
            this.groupId = groupId.toString();
        }

        public String getStyleId() {
            return styleName;
        }

        public void setStyleId(String styleName) {
            this.styleName = styleName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PageDesignStyle that = (PageDesignStyle) o;

            // Equal only when both the group id and the style strings match, with null matching
            // only null.
            if (groupId != null ? !groupId.equals(that.groupId) : that.groupId != null) return false;
            if (styleName != null ? !styleName.equals(that.styleName) : that.styleName != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = groupId != null ? groupId.hashCode() : 0;
            result = 31 * result + (styleName != null ? styleName.hashCode() : 0);
            return result;
        }

        @Override
        public void hash(HashCalculator hashCalculator) {
            hashCalculator.update(styleName);
            hashCalculator.update(groupId);
        }
    }

    /**
     * Month ids run 0 to 11, the same 0-based numbering as the java.util.Calendar month constants,
     * and are what startMonth stores.
     */
    public enum Month {
        JANUARY(0),
        FEBRURARY(1),
        MARCH(2),
        APRIL(3),
        MAY(4),
        JUNE(5),
        JULY(6),
        AUGUST(7),
        SEPTEMBER(8),
        OCTOBER(9),
        NOVEMBER(10),
        DECEMBER(11);

        private final int no;

        Month(int no) {
            this.no = no;
        }

        public int getId() {
            return no;
        }

        /**
         * Linear lookup by id; any id outside 0..11 returns null.
         */
        static Month getById(int id) {
            for (Month m : Month.values()) {
                if (m.no == id) {
                    return m;
                }
            }
            return null;
        }
    }

    /**
     * Set only through setDesignId; setDesignStyleForAll does not change it.
     */
    @Attribute
    private String designStyleId;
    @Attribute
    private String locale;
    @Attribute
    private int startYear;
    /**
     * Holds a Month id; the default 0 reads back as JANUARY.
     */
    @Attribute
    private int startMonth;
    @Attribute
    private boolean holidays;
    /**
     * getDesignStyle returns the first entry whose group id matches, so a later entry for the same
     * group is never reached.
     */
    @ElementList(entry = "styles")
    private List<PageDesignStyle> designStyles;

    /**
     * Not annotated for the serializer; copied by the copy constructor and included in equals,
     * hashCode and hash. isForPreview below is only copied.
     */
    String customDefaultStyle;
    boolean isForPreview = false;

    public CalendariumSettings() {
        designStyles = new ArrayList<PageDesignStyle>();
    }

    /**
     * Copies through the setters. The locale goes through getLocale and setLocale(Locale), so the
     * copy stores the Locale's toString form. designStyles is deep-copied when present and stays
     * null when the source list is null, since this constructor does not run the default one.
     */
    public CalendariumSettings(CalendariumSettings cloneORIG) {
        setLocale(cloneORIG.getLocale());
        setStartYear(cloneORIG.getStartYear());
        setStartMonth(cloneORIG.getStartMonth());
        setHolidays(cloneORIG.hasHolidays());
        setDesignId(cloneORIG.getDesignId());
        setCustomDefaultStyle(cloneORIG.getCustomDefaultStyle());
        setForPreview(cloneORIG.isForPreview);

        if (cloneORIG.designStyles != null) {
            designStyles = new ArrayList<PageDesignStyle>(cloneORIG.designStyles.size());
            for (int i = 0; i < cloneORIG.designStyles.size(); i++) {
                designStyles.add(new PageDesignStyle(cloneORIG.designStyles.get(i)));
            }
        }
    }

    public String getCustomDefaultStyle() {
        return customDefaultStyle;
    }

    public void setCustomDefaultStyle(String customDefaultStyle) {
        this.customDefaultStyle = customDefaultStyle;
    }

    /**
     * Returns the live list, so callers in this package change the settings directly.
     */
    List<PageDesignStyle> getDesignStylesInternal() {
        return designStyles;
    }

    /**
     * Finds the first entry in group a and the first in group b and swaps their group ids, so each
     * style moves to the other group. It makes one swap at most, and nothing changes when either
     * group has no entry.
     */
    void swapDesignStyleGroupsInternal(GroupId aGroupId, GroupId bGroupId) {
        for (PageDesignStyle pageDesignStyle_aGroupId : designStyles) {
            if (pageDesignStyle_aGroupId.getGroupId() == aGroupId) {
                for (PageDesignStyle pageDesignStyle_bGroupId : designStyles) {
                    if (pageDesignStyle_bGroupId.getGroupId() == bGroupId) {
                        {
                            pageDesignStyle_aGroupId.groupId = bGroupId.toString();
                            pageDesignStyle_bGroupId.groupId = aGroupId.toString();
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches by comparing the stored string with searchedGroupId.toString(); returns the first
     * match, or null.
     */
    public PageDesignStyle getDesignStyle(GroupId searchedGroupId) {
        for (PageDesignStyle pageDesignStyle : designStyles) {
            if (pageDesignStyle.groupId.equals(searchedGroupId.toString())) {
                return pageDesignStyle;
            }
        }
        return null;
    }

    /**
     * Updates the style of the group's existing entry or appends a new entry, so this method never
     * adds a second entry for a group.
     */
    public void setDesignStyle(GroupId groupId, String styleName) {
        PageDesignStyle designStyle = getDesignStyle(groupId);
        if (designStyle != null) {
            designStyle.setStyleId(styleName);
        } else {
            PageDesignStyle pds = new PageDesignStyle();
            pds.setGroupId(groupId);
            pds.setStyleId(styleName);
            designStyles.add(pds);
        }
    }

    /**
     * Replaces all entries with 13: Cover plus months 1 through 12 from GroupId.getMonth, each set
     * to designId. The month index here starts at 1, unlike the 0-based Month enum.
     */
    public void setDesignStyleForAll(String designId) {
        designStyles.clear();

        {
            PageDesignStyle pds = new PageDesignStyle();
            pds.setGroupId(GroupId.Cover);
            pds.setStyleId(designId);
            designStyles.add(pds);
        }

        for (int i = 1; i <= 12; i++) {
            GroupId groupId = GroupId.getMonth(i);
            PageDesignStyle pds = new PageDesignStyle();
            pds.setGroupId(groupId);
            pds.setStyleId(designId);
            designStyles.add(pds);
        }
    }

    public void setDesignId(String id) {
        designStyleId = id;
    }

    public String getDesignId() {
        return designStyleId;
    }

    public Locale getLocale() {
        return UtilI8N.getLocaleFromString(locale);
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setLocale(Locale locale) {
        if (locale == null) {
            this.locale = null;
        } else {
            this.locale = locale.toString();
        }
    }

    public int getStartYear() {
        return startYear;
    }

    public void setStartYear(int startYear) {
        this.startYear = startYear;
    }

    /**
     * Returns null when startMonth holds a value outside 0..11.
     */
    public Month getStartMonth() {
        return Month.getById(startMonth);
    }

    public void setStartMonth(Month month) {
        startMonth = month.no;
    }

    public boolean hasHolidays() {
        return holidays;
    }

    public void setHolidays(boolean holidays) {
        this.holidays = holidays;
    }

    /**
     * Compares locale, start year and month, holidays, design styles and customDefaultStyle;
     * designStyleId and isForPreview are not compared. The instanceof check lets subclasses
     * compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CalendariumSettings)) return false;

        CalendariumSettings cc = (CalendariumSettings) o;

        if (holidays != cc.holidays) return false;
        if (startMonth != cc.startMonth) return false;
        if (startYear != cc.startYear) return false;
        if (designStyles != null ? !designStyles.equals(cc.designStyles) : cc.designStyles != null)
            return false;
        if (locale != null ? !locale.equals(cc.locale) : cc.locale != null) return false;
        if (customDefaultStyle != null ? !customDefaultStyle.equals(cc.customDefaultStyle) : cc.customDefaultStyle != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = locale != null ? locale.hashCode() : 0;
        result = 31 * result + startYear;
        result = 31 * result + startMonth;
        result = 31 * result + (holidays ? 1 : 0);
        result = 31 * result + (designStyles != null ? designStyles.hashCode() : 0);
        result = 31 * result + (customDefaultStyle != null ? customDefaultStyle.hashCode() : 0);
        return result;
    }

    @Override
    public void hash(HashCalculator hashCalculator) {
        hashCalculator.update(designStyles);
        hashCalculator.update(designStyleId);
        hashCalculator.update(holidays);
        hashCalculator.update(locale);
        hashCalculator.update(startMonth);
        hashCalculator.update(startYear);
        hashCalculator.update(customDefaultStyle);
    }

    public boolean isForPreview() {
        return isForPreview;
    }

    public void setForPreview(boolean forPreview) {
        isForPreview = forPreview;
    }
}
