/*
 * Creates prints projects in a workspace folder, saves them, and loads them through a new
 * CWWorkspace on the same folder. Three tests cover the project index, the migration of an old
 * prints document, and the errors for an unknown project type and a removed project. Project data
 * is written through its DataSource in transactions, and the index is a DataSource of its own with
 * one DTO per project.
 */
package de.brilaro.cewe.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.CWProjectXTCIPrints;
import de.brilaro.cewe.prints.PrintsEditor;
import de.brilaro.cewe.prints.model.PrintAspectRatio;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.projectmanager.meta.DTProjectType;

import std.Lang;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;

public class CWWorkspaceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void projectIsSavedIntoItsFolderAndLoadedBack() throws Exception {
		CWWorkspace ws = new CWWorkspace(tmp.getRoot(), null);
		CWProjectXTCIPrints created = ws.create(CWProjectXTCIPrints.class, "Holidays", DTProjectStatus.ProjectStatus.Normal).assertOk().get();
		// Two photos with default article 7301 give the first two prints.
		created.initEmpty("Holidays", Arrays.asList(Id.create("photos", "a.jpg"), Id.create("photos", "b.jpg")), "7301");
		// A third print, of a photo already used, gets its own article, quantity 3 and the
		// ORIGINAL ratio.
		created.getAbstraction(PrintsEditor.class).get().addPrint(Id.create("photos", "a.jpg"), "7302", 3, PrintAspectRatio.ORIGINAL);
		// The callback runs during the save and writes the remote project id with the saved data,
		// where the index later shows it.
		assertTrue(created.save(CWProject.SafeKind.User, t -> CWProjectIndex.writeRemoteProjectId(t, "remote-1")).isOk());

		CWWorkspace reopened = new CWWorkspace(tmp.getRoot(), null);
		Result<CWProject, DSErr> loaded = reopened.load(created.getId());
		assertTrue(loaded.isOk());
		CWProjectAbstractPrints prints = (CWProjectAbstractPrints) loaded.get();
		assertEquals(3, prints.getPrints().size());
		assertEquals(PrintAspectRatio.ORIGINAL, prints.getPrints().get(2).aspectRatio().get());
		assertEquals(3, (int) prints.getPrints().get(2).quantity().get());
		// Article ids are listed once each, in order of first use.
		assertEquals(Arrays.asList(7301, 7302), prints.getArticleIds());
		assertEquals("Holidays", prints.getDisplayName());
		// The three prints fall into two groups in the editor.
		assertEquals(2, prints.getAbstraction(PrintsEditor.class).get().groupById().size());

		DataSource index = reopened.getIndex().assertOk().get();
		// Lists every index entry: all fields, no filter and no sorting.
		List<DTO> entries = DS.list(index, DSQuery.Query.create(DSQuery.ProjectionBuilder.all(), DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none())).assertOk().get();
		assertEquals(1, entries.size());
		// The index entry's id ends in the project id.
		assertEquals(created.getId(), entries.get(0).get(DTId.class).get().getLastSegment());
		assertEquals("PHOTO_DESK_XTCI", entries.get(0).get(DTProjectType.class, null));
		assertEquals("remote-1", entries.get(0).get(DTRemoteProjectId.class, null));
		assertEquals("Holidays", entries.get(0).get(DTDisplayName.class, null));
	}

	@Test
	public void anOldPrintsProjectOpensWithItsPrintsAfterMigration() throws Exception {
		CWWorkspace ws = new CWWorkspace(tmp.getRoot(), null);
		CWProjectXTCIPrints p = ws.create(CWProjectXTCIPrints.class, "old", DTProjectStatus.ProjectStatus.Normal).assertOk().get();
		// as an older app left it: no data version, the prints with file system uris
		String xml = "<prints defaultArticleId=\"7301\"><print id=\"1\" file=\"assets:/pics/a.jpg\" articleId=\"7301\" quantity=\"2\"/>"
				+ "<print id=\"2\" file=\"cwcloud:/x/123\" articleId=\"7302\"/></prints>";
		// Version and document are written in one transaction; the document is written only if the
		// version write succeeded, otherwise that error is returned.
		p.getData().execute(DataSource.IsolationLevel.Default, t -> {
			Result<None, DSErr> r = Scrapers.writeProjectVersion(t, 0);
			return r.isOk() ? DS.write(t, CWProjectAbstractPrints.DOCUMENT, xml.getBytes(StandardCharsets.UTF_8)) : r;
		}).assertOk();

		CWProjectAbstractPrints prints = (CWProjectAbstractPrints) new CWWorkspace(tmp.getRoot(), null).load(p.getId()).assertOk().get();
		// Migration turns the assets file uri into a cw assets id, and the cloud uri into a
		// cwcloud Photo id that keeps its last segment.
		assertEquals(Arrays.asList(Id.create("cw", "assets", "a.jpg"), Id.create("cwcloud", "Photo", "123")),
				Arrays.asList(prints.getPrints().get(0).resource().get(), prints.getPrints().get(1).resource().get()));
		// The quantity attribute survives the migration.
		assertEquals(2, (int) prints.getPrints().get(0).quantity().get());
		// Loading writes the current DATA_VERSION back to the project.
		assertEquals(CWProject.DATA_VERSION, (long) prints.getData().execute(DataSource.IsolationLevel.None, Scrapers::readProjectVersion).get());
	}

	@Test
	public void removedAndUnknownProjectsAreNotLoaded() throws Exception {
		CWWorkspace ws = new CWWorkspace(tmp.getRoot(), null);
		CWProjectXTCIPrints p = ws.create(CWProjectXTCIPrints.class, "x", DTProjectStatus.ProjectStatus.Normal).assertOk().get();
		// a kind the app does not know
		p.getData().execute(DataSource.IsolationLevel.Default, t -> CWProjectIndex.writeProjectType(t, "cwunknown")).assertOk();
		Result<CWProject, DSErr> unknown = ws.load(p.getId());
		// An unknown type loads as an UnsupportedProtocolVersion error whose exception trace
		// carries UnsupportedProjectTypeException.
		assertTrue(unknown.isErr(DSErr.DSErrType.UnsupportedProtocolVersion));
		assertTrue(Lang.traceContains(unknown.getErr().asException(), CWWorkspace.UnsupportedProjectTypeException.class));

		assertTrue(ws.remove(p.getId()).isOk());
		assertFalse(ws.has(p.getId()).get());
		// After removal the project is gone from the folder, and load reports ResourceNotFound.
		assertTrue(ws.load(p.getId()).isErr(DSErr.DSErrType.ResourceNotFound));
	}
}
