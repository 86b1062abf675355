package de.brilaro.cewe.card;

import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.project.CWDocumentEditor;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import com.brilaro.wdg.RectF;

import java.util.HashMap;
import java.util.Map;

import std.datasource.abstractions.dao.Id;

/**
 * The editor of a greeting card document. A card has four sides per card (outside front and back,
 * inside front and back). A simplex article prints only the outside; the inside sides become real
 * (printed and editable) once the card is switched to the duplex article of its kind, which prints
 * four sides per card (page step 4).
 */
public class CardEditor extends CWDocumentEditor<ProjectDocumentCard> {
	/** Pages printed per card by a duplex article. */
	static final int DUPLEX_SIDES = 4;

	private final CWResourcesFactory mResources;
	private final Map<String, Design> mDesigns = new HashMap<>();

	public CardEditor(CWResourcesFactory resources, ProjectDocumentCard document) {
		super(document);
		mResources = resources;
	}

	/**
	 * Whether the side is printed by the card's article: the outside always, the inside only with a
	 * duplex article.
	 */
	public boolean isRealGroup(GroupId group) {
		return isExterior(group) || isDuplex(getDocument().getArticleIdAsInt());
	}

	static boolean isExterior(GroupId group) {
		int side = group.getLogicalPageNumber() % 4;
		return side == 0 || side == 3;
	}

	private boolean isDuplex(int articleId) {
		try {
			return mResources.getArticleProvider().getPageStep(articleId) >= DUPLEX_SIDES;
		} catch (EntityNotFoundException e) {
			return false;
		}
	}

	/**
	 * The article of the card's kind (same category and paper) that also prints the inside, or 0
	 * if the card is duplex already or its kind has none.
	 */
	public int getDuplexArticle() {
		int articleId = getDocument().getArticleIdAsInt();
		if (isDuplex(articleId)) {
			return 0;
		}
		ArticleProvider articles = mResources.getArticleProvider();
		try {
			ArticlePaper paper = articles.getPaper(articleId);
			if (paper == null) {
				// the product data names no paper for the card: no kind to look in
				return 0;
			}
			for (ArticleCategory category : articles.getArticleCategories(articleId)) {
				for (Integer candidate : articles.getArticles(category, paper)) {
					if (candidate != articleId && isDuplex(candidate)) {
						return candidate;
					}
				}
			}
		} catch (EntityNotFoundException e) {
			return 0;
		}
		return 0;
	}

	/**
	 * Switches the card to its duplex article; does nothing if there is none.
	 */
	public void makeDuplex() {
		int duplex = getDuplexArticle();
		if (duplex != 0) {
			synchronized (getDocument()) {
				getDocument().setArticleId(String.valueOf(duplex));
			}
		}
	}

	/**
	 * The design of the card the side belongs to, or null if that card has none.
	 */
	public Design getDesign(GroupId group) {
		String designId = getDocument().getDesign(group.getLogicalPageNumber() / 4);
		if (designId == null) {
			return null;
		}
		synchronized (mDesigns) {
			Design design = mDesigns.get(designId);
			if (design == null) {
				design = new Design(mResources, findDefinition(designId));
				mDesigns.put(designId, design);
			}
			return design;
		}
	}

	private DesignsProvider.DesignDefinition findDefinition(String designId) {
		for (DesignsProvider.DesignDefinition definition : new DesignsProvider(mResources.getConnectionPool())
				.getDesigns(getDocument().getArticleIdAsInt())) {
			if (definition.getId().equals(designId)) {
				return definition;
			}
		}
		// a design of another article (e.g. before makeDuplex): no fonts are known for it
		return new DesignsProvider.DesignDefinition(designId, java.util.Collections.<String>emptyList());
	}

	public boolean groupHasDesign(GroupId group) {
		return getDesign(group) != null;
	}

	/**
	 * Sets the background of a side without a design, covering the side's bleed plane.
	 *
	 * @return the side's background area, or null if the side has a design or does not exist
	 */
	public AreaProductionBackground setProductionBackground(GroupId group, Id background) {
		ProjectDocumentCard document = getDocument();
		synchronized (document) {
			if (groupHasDesign(group) || !document.hasGroup(group)) {
				return null;
			}
			String id = "background_" + group.name();
			if (!document.hasArea(id)) {
				Group g = document.getGroup(group);
				if (g.getSubGroup(SubGroupId.BACKGROUND()) == null) {
					document.addSubGroup(group, SubGroupId.BACKGROUND());
				}
				Area area = document.addArea(group, SubGroupId.BACKGROUND(), id, AreaType.ProductionBackground);
				if (document.getPlane(group, PlaneType.SinglePageBleed) != null) {
					RectF bounds = document.getPlaneBounds(group, PlaneType.SinglePageBleed);
					area.setLeft(bounds.left);
					area.setTop(bounds.top);
					area.setWidth(bounds.width());
					area.setHeight(bounds.height());
				}
			}
			AreaProductionBackground production = document.getArea(id).getAbstraction(AreaProductionBackground.class);
			production.setBackground(background);
			return production;
		}
	}
}
