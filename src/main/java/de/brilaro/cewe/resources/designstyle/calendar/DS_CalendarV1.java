/*
 * Holds a calendar design style read from a DS_Calendar XML element; the reflection serializer
 * fills the annotated fields, including the page groups, the style list and the default_settings
 * element. Accessors search these lists: page lookups pick a group by type string such as "cover",
 * "normalpage" or "back", and style lookups filter on the default flag, the background colour or a
 * font family. None of the lookups guard against unset lists, so the object must be fully
 * populated before use.
 */
package de.brilaro.cewe.resources.designstyle.calendar;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

@Root(name = "DS_Calendar")
public class DS_CalendarV1 {

    @Attribute
    private String id;
    @Attribute
    private String path;
    @Element
    private DS_CalendarStylesV1 styles;
    @ElementList(entry = "pages")
    private List<DS_CalendarPagesV1> pages;
    @Element(name = "default_settings")
    private DS_CalendarDefaultSettings defaultSettings;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<DS_CalendarPagesV1> getPages() {
        return pages;
    }

    public void setPages(List<DS_CalendarPagesV1> pages) {
        this.pages = pages;
    }

    public DS_CalendarStylesV1 getStyles() {
        return styles;
    }

    public void setStyles(DS_CalendarStylesV1 styles) {
        this.styles = styles;
    }

    /**
     * returns the defaultLayout of a type from a name
     * @param name cover, normalpage or back
     */
    private DS_CalendarPageV1 getDefaultPage(final String name){

        // Scans every group of the matching type, and within each group returns the first page
        // flagged as default layout, so list order decides ties; null when no group or page
        // qualifies.
        for (DS_CalendarPagesV1 dsCalendarPagesV1 : pages) {
            if(dsCalendarPagesV1.getType().equals(name)) {
                for (DS_CalendarPageV1 dsCalendarPageV1 : dsCalendarPagesV1.getPages()) {
                    if (dsCalendarPageV1.isDefaultLayout()) {
                        return dsCalendarPageV1;
                    }
                }
            }
        }

        return null;
    }

    public DS_CalendarPageV1 getDefaultCoverPage(){
        return getDefaultPage("cover");
    }

    public DS_CalendarPageV1 getDefaultNormalPage(){
        return  getDefaultPage("normalpage");
    }

    public DS_CalendarPageV1 getDefaultBackPage(){
        return getDefaultPage("back");
    }

    public String getCalendar () {
        for (DS_CalendarPagesV1 dsCalendarPagesV1 : pages) {
            if(dsCalendarPagesV1.getType().equals("normalpage")) {
                // Only the first normalpage group is consulted; an empty calendar string and a
                // missing one both come back as null.
                return !"".equals(dsCalendarPagesV1.getCalendar())? dsCalendarPagesV1.getCalendar() : null;
            }
        }
        return null;
    }

    public String getCopyright(){
        for (DS_CalendarPagesV1 dsCalendarPagesV1 : pages) {
            return !"".equals(dsCalendarPagesV1.getCopyright()) ? dsCalendarPagesV1.getCopyright() : null;
        }
        return null;
    }

    public List<DS_CalendarStyleV1> getDefaultStyles(){

        List<DS_CalendarStyleV1> dsCalendarStyleV1List = new ArrayList<>();

        // Keeps document order; the list is empty, not null, when no style is flagged default.
        for (DS_CalendarStyleV1 dsCalendarStyleV1 : styles.getStyles()) {
            if(dsCalendarStyleV1.isDefaultValue()) {
                dsCalendarStyleV1List.add(dsCalendarStyleV1);
            }
        }
        return dsCalendarStyleV1List;
    }

    public List<DS_CalendarStyleV1> getAllStyles(){
        List<DS_CalendarStyleV1> dsCalendarStyleV1List = new ArrayList<>();
        for (DS_CalendarStyleV1 ds_calendarStylesV1 : styles.getStyles()) {
            // Styles without a background colour are left out of the list.
            if(ds_calendarStylesV1.getColorBg()!=null) {
                dsCalendarStyleV1List.add(ds_calendarStylesV1);
            }
        }
        return dsCalendarStyleV1List;
    }


    public DS_CalendarStyleV1 getStyleBySelectedBackground(final String selectedBackground){
        for (DS_CalendarStyleV1 ds_calendarStylesV1 : styles.getStyles()) {
            // selectedBackground must be non-null; the first style whose background colour matches
            // wins.
            if(selectedBackground.equals(ds_calendarStylesV1.getColorBg())) {
                return ds_calendarStylesV1;
            }
        }

        return null;
    }

    public String getFontFamilyPage(){
        for (DS_CalendarStyleV1 ds_calendarStylesV1 : styles.getStyles()) {
            // Default styles lacking a page font are skipped, so a later default style can supply
            // it.
            if (ds_calendarStylesV1.isDefaultValue() && ds_calendarStylesV1.getFontFamilyPage() != null) {
                return ds_calendarStylesV1.getFontFamilyPage();
            }
        }

        return null;
    }
    public String getFontFamilyCover(){
        for (DS_CalendarStyleV1 ds_calendarStylesV1 : styles.getStyles()) {
            if (ds_calendarStylesV1.isDefaultValue() && ds_calendarStylesV1.getFontFamilyCover() != null) {
                return ds_calendarStylesV1.getFontFamilyCover();
            }
        }

        return null;
    }


    public float getFontSizePage() {
        // Requires the default_settings element to have been present when the object was read.
        return defaultSettings.getFontSizePage();
    }


    public float getFontSizeCover() {
        return defaultSettings.getFontSizeCover();
    }
}
