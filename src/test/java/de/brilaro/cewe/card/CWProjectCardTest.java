package de.brilaro.cewe.card;

import static org.junit.Assert.assertEquals;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.Version;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A new card takes the planes of its article's construction manual (folded card 4001: 148 x 210 mm,
 * 2 mm bleed) on every side, and keeps them through save and load.
 */
public class CWProjectCardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void newCardSidesHaveTheFormatPlanes() throws Exception {
		CWResourcesFactory factory = new CWResourcesFactory(tmp.newFolder(), new CWMResources.ResourceDatabase(Version.getZipFilename(),
				Version.getDatabaseFilename(), Version.getDatabaseMD5(), Version.getDatabaseSize(), Version.getDatabaseCompressedSize()),
				CWResourcesFactory.H2Filesystem.FILE, null, new TypedMap(), null);
		try {
			java.io.File root = tmp.newFolder();
			CWWorkspace ws = new CWWorkspace(root, null);
			CWProjectCard card = ws.create(CWProjectCard.class, "card", DTProjectStatus.ProjectStatus.Normal).assertOk().get();
			card.createEmpty(factory, 4001, "card");
			card.save(CWProject.SafeKind.User).assertOk();

			ProjectDocumentCard doc = ((CWProjectCard) new CWWorkspace(root, null).load(card.getId()).assertOk().get()).getModel().get();
			assertEquals(4, doc.getGroups().size());
			for (Group side : doc.getGroups()) {
				assertEquals(new RectF(0, 0, 1520, 2140), doc.getPlaneBounds(side.getId(), PlaneType.SinglePageBleed));
				assertEquals(new RectF(20, 20, 1500, 2120), doc.getPlaneBounds(side.getId(), PlaneType.SinglePageCut));
				assertEquals(new RectF(40, 40, 1480, 2100), doc.getPlaneBounds(side.getId(), PlaneType.SinglePageSafe));
			}
		} finally {
			factory.destroy();
		}
	}
}
