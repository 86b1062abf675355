package de.brilaro.cewe.applib.card.ui.task.editor.util;

import de.brilaro.cewe.applib.core.dlc.DLCManagerFactory;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.card.CardEditor;
import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.dlp.DLCManager;

import java.util.ArrayList;
import java.util.List;

import std.Result;

/**
 * What the card editor needs before it can lay out a card.
 */
public class Utils {
	private Utils() {
	}

	/**
	 * Makes sure the content and the fonts of the card's designs are on the device.
	 *
	 * @return per card of the document, in order, its design (null for a card without one)
	 * @throws DLCManager.DLCManagerException if a design's content or font is not available
	 */
	public static List<Object> downloadRequirements(UIController ctrl, ProjectDocumentCard card)
			throws DLCManager.DLCManagerException {
		CWResourcesFactory resources = ctrl.getCEWE().getModule(CWMResources.class).getFactory();
		DLCManager dlc = resources.getDlcManager();
		CardEditor editor = new CardEditor(resources, card);
		List<Object> designs = new ArrayList<>();
		int cards = Math.max(1, card.getGroups().size() / 4);
		for (int i = 0; i < cards; i++) {
			Design design = card.getDesign(i) == null ? null
					: editor.getDesign(de.brilaro.cewe.wdyppm.v1.GroupId.getCardGroup(i, true, false));
			if (design != null) {
				Result<String, ?> content = dlc.ensureDesign(DLCManagerFactory.createCWClient(ctrl), design.getId()).await();
				if (content.hasErr()) {
					throw new DLCManager.DLCManagerException("design not available: " + design.getId());
				}
				for (String font : design.getRequiredFonts()) {
					Result<String, ?> r = dlc.ensureFont(font).await();
					if (r.hasErr()) {
						throw new DLCManager.DLCManagerException("font not available: " + font);
					}
				}
				// reads the design's sides, so a damaged content fails here and not in the editor
				design.getDesignDocs();
			}
			designs.add(design);
		}
		return designs;
	}
}
