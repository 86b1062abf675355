/*
 * Builds a CWResourcesFactory in a temporary folder over the resource database that Version names,
 * and reads the calendar style that SelectionStateCalendar picks. It creates a calendar project
 * with that style in a new workspace and saves it. A second CWWorkspace over the same root then
 * loads it, so the checks run on the reloaded document and not on the object in memory.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.calendar.CWProjectCalendar;
import de.brilaro.cewe.calendar.ProjectDocumentCalendar;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.StyleProvider;
import de.brilaro.cewe.resources.Version;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarStyleV1;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarV1;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A calendar format of the start screen starts a calendar in the design style that the product
 * data ships: the new calendar (cover and twelve months of portrait article 6001) keeps the style
 * through save and load, and the style can be read with its default colour style and font sizes.
 */
public class SelectionStateCalendarTest {
    /**
     * The rule deletes the folders made through it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void newCalendarGetsTheShippedStyle() throws Exception {
        // The database is identified by its zip and file names, its MD5, and its plain and
        // compressed sizes, all taken from Version. The H2 database is kept as files.
        CWResourcesFactory factory = new CWResourcesFactory(tmp.newFolder(), new CWMResources.ResourceDatabase(Version.getZipFilename(),
                Version.getDatabaseFilename(), Version.getDatabaseMD5(), Version.getDatabaseSize(), Version.getDatabaseCompressedSize()),
                CWResourcesFactory.H2Filesystem.FILE, null, new TypedMap(), null);
        // The finally block destroys the factory even when an assertion fails.
        try {
            StyleProvider styles = factory.getStyleProvider();
            String style = SelectionStateCalendar.getCalendarStyle(styles);
            assertEquals("calendar_plain", style);

            // The workspace root is a folder separate from the factory's.
            File root = tmp.newFolder();
            // assertOk checks the create result before get unwraps the project.
            CWProjectCalendar calendar = new CWWorkspace(root, factory)
                    .create(CWProjectCalendar.class, "calendar", DTProjectStatus.ProjectStatus.Normal).assertOk().get();
            calendar.initEmpty(6001, SelectionStateCalendar.Option.PORTRAIT.category.name(), style,
                    SelectionStateCalendar.newSettings(), true);
            // The load below reads what this save wrote.
            calendar.save(CWProject.SafeKind.User).assertOk();

            // A new CWWorkspace over the same root makes the load go through the saved files.
            ProjectDocumentCalendar doc = ((CWProjectCalendar) new CWWorkspace(root, factory).load(calendar.getId()).assertOk().get())
                    .getModel().get();
            assertEquals(13, doc.getGroups().size());
            // The design is looked up by the id stored in the loaded settings, so this checks that
            // the style survived the save and load.
            DS_CalendarV1 design = styles.getDesignStyleCalendar(doc.getSettings().getDesignId());
            List<DS_CalendarStyleV1> defaults = design.getDefaultStyles();
            assertEquals(1, defaults.size());
            // The single default colour style has a white background.
            assertEquals("#FFFFFF", defaults.get(0).getColorBg());
            assertTrue(design.getFontSizePage() > 0 && design.getFontSizeCover() > 0);
        } finally {
            factory.destroy();
        }
    }
}
