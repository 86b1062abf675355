/*
 * Builds a resources factory from the shipped database description, then creates and saves a
 * postcard in a fresh workspace folder. It reloads the postcard through a second workspace on the
 * same folder and checks the plane bounds of each side. The factory is destroyed in finally so its
 * database is released even when an assertion fails.
 */
package de.brilaro.cewe.postcard;

import static org.junit.Assert.assertEquals;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.Version;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A new postcard made in a workspace takes the planes of its article's construction manual from
 * the workspace's product data (postcard 5001: 148 x 105 mm, 2 mm bleed) on both sides, and keeps
 * them through save and load.
 */
public class CWProjectPostcardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void newPostcardSidesHaveTheFormatPlanes() throws Exception {
		CWResourcesFactory factory = new CWResourcesFactory(tmp.newFolder(), new CWMResources.ResourceDatabase(Version.getZipFilename(),
				Version.getDatabaseFilename(), Version.getDatabaseMD5(), Version.getDatabaseSize(), Version.getDatabaseCompressedSize()),
				CWResourcesFactory.H2Filesystem.FILE, null, new TypedMap(), null);
		try {
			// A folder separate from the factory's, so the project store and the resource database
			// do not share files.
			java.io.File root = tmp.newFolder();
			CWProjectPostcard postcard = new CWWorkspace(root, factory)
					.create(CWProjectPostcard.class, "postcard", DTProjectStatus.ProjectStatus.Normal).assertOk().get();
			postcard.initEmpty(5001, "postcard", null, null);
			postcard.save(CWProject.SafeKind.User).assertOk();

			// A new workspace over the same root reads the saved project from disk rather than the
			// instance still in memory.
			ProjectDocument doc = ((CWProjectPostcard) new CWWorkspace(root, factory).load(postcard.getId()).assertOk().get()).getModel().get();
			assertEquals(2, doc.getGroups().size());
			for (Group side : doc.getGroups()) {
				// With 148 x 105 mm and 2 mm bleed per edge, the bleed plane is 152 x 109 mm,
				// which is 1520 x 1090 at ten units per millimetre.
				assertEquals(new RectF(0, 0, 1520, 1090), doc.getPlaneBounds(side.getId(), PlaneType.SinglePageBleed));
				// The cut plane is the format itself, inset by the 20-unit bleed: 1500 - 20 = 1480
				// wide and 1070 - 20 = 1050 high.
				assertEquals(new RectF(20, 20, 1500, 1070), doc.getPlaneBounds(side.getId(), PlaneType.SinglePageCut));
				// The safe plane sits a further 20 units inside the cut edge on every side.
				assertEquals(new RectF(40, 40, 1480, 1050), doc.getPlaneBounds(side.getId(), PlaneType.SinglePageSafe));
			}
		} finally {
			factory.destroy();
		}
	}
}
