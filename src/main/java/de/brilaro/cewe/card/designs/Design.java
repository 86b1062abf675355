package de.brilaro.cewe.card.designs;

import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroup;

import org.w3c.dom.Element;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

/**
 * A card design of the product data, as the card editor uses it. Its downloadable content holds
 * DOCUMENT, a card document with the design's areas on the four sides of card 0 and, per side,
 * whether the user may add images or texts there.
 */
public class Design {
	/** The design's document in its content folder. */
	public static final String DOCUMENT = "design.ppm";

	private final CWResourcesFactory               mResources;
	private final DesignsProvider.DesignDefinition mDefinition;
	private DesignDoc[] mDesignDocs;

	/**
	 * One side of the design: its areas and what the user may add to it.
	 */
	public static class DesignDoc {
		private final Group   mGroup;
		private final boolean mAllowsNewImages;
		private final boolean mAllowsNewText;

		DesignDoc(Group group, boolean allowsNewImages, boolean allowsNewText) {
			mGroup = group;
			mAllowsNewImages = allowsNewImages;
			mAllowsNewText = allowsNewText;
		}

		public boolean allowsNewImages() {
			return mAllowsNewImages;
		}

		public boolean allowsNewText() {
			return mAllowsNewText;
		}

		/** The side's areas, bottom first. */
		List<Area> getAreas() {
			List<Area> areas = new ArrayList<>(mGroup == null ? new ArrayList<Area>() : mGroup.getSortedAreas());
			java.util.Collections.reverse(areas);
			return areas;
		}
	}

	/**
	 * The design's document: a card document whose "side" elements say what each side allows.
	 */
	public static class DesignDocument extends ProjectDocument {
		private final boolean[] mNewImages = new boolean[4];
		private final boolean[] mNewText = new boolean[4];

		@Override
		protected void readExtra(Element root) {
			for (Element side : children(root, "side")) {
				int index = GroupId.fromString(side.getAttribute("group")).getLogicalPageNumber() % 4;
				mNewImages[index] = Boolean.parseBoolean(side.getAttribute("newImages"));
				mNewText[index] = Boolean.parseBoolean(side.getAttribute("newText"));
			}
		}
	}

	public Design(CWResourcesFactory resources, DesignsProvider.DesignDefinition definition) {
		mResources = resources;
		mDefinition = definition;
	}

	public String getId() {
		return mDefinition.getId();
	}

	/**
	 * The fonts the design's texts use; they must be on the device before the design is applied.
	 */
	public List<String> getRequiredFonts() {
		return new ArrayList<>(mDefinition.getRequiredFonts());
	}

	/**
	 * The design's four sides, indexed by the side's place in its card (the logical page number
	 * modulo 4: outside front, inside front, inside back, outside back). Read from the design's
	 * content on first use; throws if the content is not on the device.
	 */
	public synchronized DesignDoc[] getDesignDocs() {
		if (mDesignDocs == null) {
			Id file = Id.create("cw", "dlc", "design", getId(), DOCUMENT);
			Result<DesignDocument, DSErr> read = DS.read(mResources.getResources(), file,
					in -> Result.ok(ProjectDocument.read(in, DesignDocument.class)));
			if (read.hasErr()) {
				throw new IllegalStateException("design " + getId() + " cannot be read: " + read.getErr());
			}
			mDesignDocs = toDesignDocs(read.get());
		}
		return mDesignDocs;
	}

	static DesignDoc[] toDesignDocs(DesignDocument document) {
		DesignDoc[] docs = new DesignDoc[4];
		for (int i = 0; i < 4; i++) {
			docs[i] = new DesignDoc(null, document.mNewImages[i], document.mNewText[i]);
		}
		for (Group group : document.getGroups()) {
			int index = group.getId().getLogicalPageNumber() % 4;
			docs[index] = new DesignDoc(group, document.mNewImages[index], document.mNewText[index]);
		}
		return docs;
	}

	/**
	 * Lays the design out on the card's sides: each target side loses its areas and gets copies of
	 * the areas of the design side at its place in the card. The photos of the side's former
	 * photo areas go into the new photo areas, in order (the caller re-crops them).
	 *
	 * @param targets the sides to lay out
	 * @param data the project's files; the design's art stays in the resources and is referenced
	 */
	public void applyToPPM(CWResourcesFactory resources, ProjectDocumentCard card, GroupId[] targets, DataSource data) {
		layOut(getDesignDocs(), card, targets);
	}

	static void layOut(DesignDoc[] docs, ProjectDocumentCard card, GroupId[] targets) {
		synchronized (card) {
			for (GroupId target : targets) {
				if (!card.hasGroup(target)) {
					card.addGroup(target);
				}
				List<Id> photos = new ArrayList<>();
				for (Area old : card.getGroup(target).getSortedAreas()) {
					AreaImage image = old.getAbstraction(AreaImage.class);
					if (image != null && !image.isEmpty()) {
						photos.add(image.getImage());
					}
					card.removeArea(old.getId());
				}
				java.util.Collections.reverse(photos);
				for (Area source : docs[target.getLogicalPageNumber() % 4].getAreas()) {
					SubGroup sub = source.getParentSubGroup();
					if (card.getGroup(target).getSubGroup(sub.getId()) == null) {
						card.addSubGroup(target, sub.getId());
					}
					Area copy = card.addArea(target, sub.getId(), source.getType());
					copy.set(source);
					AreaImage image = copy.getAbstraction(AreaImage.class);
					if (image != null && image.isEmpty() && !photos.isEmpty()) {
						image.setImage(photos.remove(0));
					}
				}
			}
		}
	}
}
