/*
 * Saves a calendar and a card in one workspace and loads them through a second workspace opened
 * without a resources factory, checking that each product document keeps its own fields. The
 * factory is destroyed before the card is edited and saved, so saving and loading must work
 * without it.
 */
package de.brilaro.cewe.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.brilaro.cewe.calendar.CWProjectCalendar;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.card.CWProjectCard;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.Version;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.projectmanager.meta.DTProjectStatus;

public class CWProjectDocumentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void productDocumentsKeepTheirOwnFieldsThroughSaveAndLoad() throws Exception {
		CWResourcesFactory factory = new CWResourcesFactory(tmp.newFolder(), new CWMResources.ResourceDatabase(Version.getZipFilename(),
				Version.getDatabaseFilename(), Version.getDatabaseMD5(), Version.getDatabaseSize(), Version.getDatabaseCompressedSize()),
				CWResourcesFactory.H2Filesystem.FILE, null, new TypedMap(), null);
		CWWorkspace ws = new CWWorkspace(tmp.getRoot(), factory);
		CWProjectCalendar calendar = ws.create(CWProjectCalendar.class, "2027", DTProjectStatus.ProjectStatus.Normal).assertOk().get();
		CalendariumSettings settings = new CalendariumSettings();
		settings.setStartYear(2027);
		settings.setStartMonth(CalendariumSettings.Month.MARCH);
		settings.setHolidays(true);
		// Start year, start month and holidays are set on the settings; the design id is passed to
		// initEmpty separately, yet is read back from the settings.
		calendar.initEmpty(6001, "calendar", "calendar_plain", settings, false);
		assertTrue(calendar.save(CWProject.SafeKind.User).isOk());

		CWProjectCard card = ws.create(CWProjectCard.class, "card", DTProjectStatus.ProjectStatus.Normal).assertOk().get();
		// The card is created from the factory's data for article 4001 before the factory is
		// destroyed.
		card.createEmpty(factory, 4001, "card");
		factory.destroy();
		// Only design index 1 is set, so index 0 must load as null.
		card.getModel().get().setDesign(1, "d-2");
		assertTrue(card.save(CWProject.SafeKind.User).isOk());

		// There is no factory here, so loading reads only what the projects saved.
		CWWorkspace reopened = new CWWorkspace(tmp.getRoot(), null);
		CWProjectCalendar c = (CWProjectCalendar) reopened.load(calendar.getId()).assertOk().get();
		// This calendar article gives twelve groups and no Cover group.
		assertEquals(12, c.getModel().get().getGroups().size());
		assertFalse(c.getModel().get().hasGroup(GroupId.Cover));
		assertEquals(2027, c.getModel().get().getSettings().getStartYear());
		assertEquals(CalendariumSettings.Month.MARCH, c.getModel().get().getSettings().getStartMonth());
		assertTrue(c.getModel().get().getSettings().hasHolidays());
		assertEquals("calendar_plain", c.getModel().get().getSettings().getDesignId());
		// The article id list holds only the calendar's article.
		assertEquals(Arrays.asList(6001), c.getArticleIds());

		CWProjectCard k = (CWProjectCard) reopened.load(card.getId()).assertOk().get();
		assertNull(k.getModel().get().getDesign(0));
		assertEquals("d-2", k.getModel().get().getDesign(1));
		// The card article gives four groups.
		assertEquals(4, k.getModel().get().getGroups().size());
	}
}
