package de.brilaro.cewe.calendar;

import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.Version;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaSVGCalendarium;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.datasource.DS;

public class CWProjectCalendarTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A calendar that starts in July 2027 (German: weeks from Monday) runs to June 2028: its cover
     * names both ends, its pages' grids are those of the months from July on, across the new year
     * (1 July 2027 a Thursday, 1 January 2028 a Saturday, February 2028 with 29 days).
     */
    @Test
    public void monthPagesFollowTheStartAcrossTheYear() throws Exception {
        CWResourcesFactory factory = new CWResourcesFactory(tmp.newFolder(), new CWMResources.ResourceDatabase(Version.getZipFilename(),
                Version.getDatabaseFilename(), Version.getDatabaseMD5(), Version.getDatabaseSize(), Version.getDatabaseCompressedSize()),
                CWResourcesFactory.H2Filesystem.FILE, null, new TypedMap(), null);
        try {
            CWProjectCalendar calendar = new CWWorkspace(tmp.newFolder(), factory)
                    .create(CWProjectCalendar.class, "calendar", DTProjectStatus.ProjectStatus.Normal).assertOk().get();
            CalendariumSettings settings = new CalendariumSettings();
            settings.setStartYear(2027);
            settings.setStartMonth(CalendariumSettings.Month.JULY);
            settings.setLocale(Locale.GERMANY);
            calendar.initEmpty(6001, "Portrait", "calendar_plain", settings, true);

            assertTrue(Pattern.compile("Juli.*2027.*Juni.*2028", Pattern.DOTALL).matcher(sheet(calendar, GroupId.Cover)).find());
            assertGrid(sheet(calendar, GroupId.getMonth(1)), "Juli", 4, 31);
            assertGrid(sheet(calendar, GroupId.getMonth(7)), "Januar", 6, 31);
            assertGrid(sheet(calendar, GroupId.getMonth(8)), "Februar", 2, 29);
        } finally {
            factory.destroy();
        }
    }

    private static void assertGrid(String svg, String month, int firstColumn, int days) {
        assertTrue(svg, svg.contains(">" + month + "<") && Pattern.compile("cm_day1" + firstColumn + "\"[^>]*>1<").matcher(svg).find()
                && svg.contains(">" + days + "<") && !svg.contains(">" + (days + 1) + "<"));
    }

    private static String sheet(CWProjectCalendar calendar, GroupId group) {
        for (Area area : calendar.getModel().get().getGroup(group).getSortedAreas()) {
            if (area.getAbstraction(AreaSVGCalendarium.class) != null) {
                return new String(DS.readBytes(calendar.getDSPool(), area.getAbstraction(AreaSVGCalendarium.class).getSVG()).get(),
                        StandardCharsets.UTF_8);
            }
        }
        throw new AssertionError("no calendarium on " + group);
    }
}
