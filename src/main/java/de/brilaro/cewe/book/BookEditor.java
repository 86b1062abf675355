package de.brilaro.cewe.book;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.book.DesignStyleV2.AreaProperties;
import de.brilaro.cewe.book.DesignStyleV2.PageProperties;
import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.project.CWDocumentEditor;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.Orientation;
import de.brilaro.cewe.resources.designstyle.V2.model.Text;
import de.brilaro.cewe.resources.designstyle.V2.model.Texts;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.BackgroundAlignment;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * The editor of a photo book: its pages (the cover and double pages, with the planes of the book's
 * construction manual), the backgrounds of the cover and of each page side, and the rules of the
 * book's design style for its areas.
 */
public class BookEditor extends CWDocumentEditor<ProjectDocumentBook> {

	public static class BookEditorException extends RuntimeException {
		public BookEditorException(String message) {
			super(message);
		}

		public BookEditorException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	static final String UID_PRODUCTION_BACKGROUND_COVER = "cover_production_background";
	private static final String UID_PRODUCTION_BACKGROUND_RIGHT = "page_production_background_right_";
	private static final String UID_PRODUCTION_BACKGROUND_LEFT = "page_production_background_left_";

	private final CWResources                 mResources;
	private final ConstructionManualPhotobook mManual;
	private final CWProjectBook               mProject;
	private final List<ArticleCategory>       mCategories;

	public BookEditor(CWResources resources, ProjectDocumentBook document, ConstructionManualPhotobook manual,
			CWProjectBook project, List<ArticleCategory> categories) {
		super(document);
		mResources = resources;
		mManual = manual;
		mProject = project;
		mCategories = categories;
	}

	/**
	 * An editor of the book's document, with the construction manual and categories of its
	 * article.
	 */
	public static BookEditor edit(CWResources resources, CWProjectBook project) throws EntityNotFoundException {
		ProjectDocumentBook document = project.getModel().get();
		int articleId = document.getArticleIdAsInt();
		return new BookEditor(resources, document,
				resources.getConstructionManualsProvider().getConstructionManualPhotobook(articleId), project,
				resources.getArticleProvider().getArticleCategories(articleId));
	}

	public DataSourcePool getDSPool() {
		return mProject.getDSPool();
	}

	public List<ArticleCategory> getArticleCategories() {
		return mCategories;
	}

	/**
	 * The book's design style, or null for a book without one.
	 */
	public DesignStyleV2 getDesignStyle() {
		if (getDocument().getDesignStyle() == null) {
			return null;
		}
		try {
			return mProject.getCWResources().getDlcManager().getDesignStyle(getDocument().getDesignStyle());
		} catch (DLCManager.DLCManagerException e) {
			throw new BookEditorException("cannot read design style " + getDocument().getDesignStyle(), e);
		}
	}

	/**
	 * Gives the cover and the double pages the planes of the construction manual: the cover's for
	 * the number of single pages (its spine grows with them), the double pages' once for all.
	 *
	 * @param withDoublePages whether the double pages' planes are set too
	 */
	public void updatePlanes(int singlePages, Group cover, boolean withDoublePages) {
		for (PlaneType type : mManual.getPPMManual().getPlaneTypesCover()) {
			getDocument().putPlane(cover.getId(), type, new Plane(mManual.getPPMManual().getBoundsCover(type, singlePages)));
		}
		if (withDoublePages) {
			for (PlaneType type : mManual.getPPMManual().getPlaneTypesDoublePage()) {
				getDocument().putPlane(null, type, new Plane(mManual.getPPMManual().getBoundsDoublePage(type)));
			}
		}
	}

	public GroupId getFirstDoublePage() {
		return GroupId.DoublePage0;
	}

	/**
	 * The double page with the highest page number (the cover if there is none).
	 */
	public GroupId getLastDoublePage() {
		GroupId last = null;
		for (Group group : getDocument().getGroups()) {
			if (last == null || last.getLogicalPageNumber() < group.getId().getLogicalPageNumber()) {
				last = group.getId();
			}
		}
		return last;
	}

	/**
	 * The cover and the double pages, in page order.
	 */
	public List<GroupId> getGroupIDs() {
		List<GroupId> ids = new ArrayList<>();
		for (Group group : getDocument().getGroups()) {
			ids.add(group.getId());
		}
		return ids;
	}

	/**
	 * The left side of the first double page is the inside of the cover: nothing is printed there.
	 */
	public boolean isLeftPageEmpty(GroupId group) {
		return group == getFirstDoublePage();
	}

	/**
	 * The right side of the last double page is the inside of the back cover.
	 */
	public boolean isRightPageEmpty(GroupId group) {
		return group == getLastDoublePage();
	}

	/**
	 * The printed single pages: two per double page, less the inside of the front and of the back
	 * cover (the cover group itself is not counted). Cover plus 13 double pages gives 24.
	 */
	public int getSinglePages() {
		int doublePages = 0;
		for (Group group : getDocument().getGroups()) {
			if (GroupId.isDoublePage(group.getId())) {
				doublePages++;
			}
		}
		return Math.max(0, doublePages * 2 - 2);
	}

	private Article getArticle() {
		try {
			return mResources.getArticleProvider().getArticleById(getDocument().getArticleIdAsInt());
		} catch (EntityNotFoundException e) {
			throw new BookEditorException("no article " + getDocument().getArticleId(), e);
		}
	}

	/**
	 * The numbers of the printed pages of a double page as the navigation shows them: "1" for the
	 * first (its left side is the inside of the cover), "2k" for the last double page k (its right
	 * side is the inside of the back cover), "2k-2k+1" for the others; null for the cover.
	 */
	public static String getPageNumbers(GroupId group, GroupId lastDoublePage) {
		if (!GroupId.isDoublePage(group)) {
			return null;
		}
		// double page k has the logical number k + 1
		int k = group.getLogicalPageNumber() - 1;
		if (k == 0) {
			return "1";
		}
		if (group == lastDoublePage) {
			return Integer.toString(2 * k);
		}
		return (2 * k) + "-" + (2 * k + 1);
	}

	/**
	 * Whether one page step more stays within the article's maximum of pages.
	 */
	public boolean canAddPages() {
		Article article = getArticle();
		return article.getPageStep() > 0 && getSinglePages() + article.getPageStep() <= article.getMaxPages();
	}

	/**
	 * Whether one page step less stays within the article's minimum of pages.
	 */
	public boolean canRemovePages() {
		Article article = getArticle();
		return article.getPageStep() > 0 && getSinglePages() - article.getPageStep() >= article.getMinPages();
	}

	/**
	 * Appends one page step (half as many double pages as single pages) after the last double page
	 * and widens the cover's spine for the new page count.
	 *
	 * @return the added double pages, in page order
	 */
	public synchronized List<GroupId> addPages() {
		if (!canAddPages()) {
			throw new BookEditorException("the book has its maximum of pages");
		}
		int steps = getArticle().getPageStep() / 2;
		// the last double page n has the logical number n + 1, so the next free index is that number
		int next = getLastDoublePage().getLogicalPageNumber();
		List<GroupId> added = new ArrayList<>();
		for (int i = next; i < next + steps; i++) {
			GroupId id = GroupId.getDoublePage(i);
			getDocument().addGroup(id);
			for (SubGroupId sub : SubGroupId.values()) {
				getDocument().addSubGroup(id, sub);
			}
			added.add(id);
		}
		updatePlanes(getSinglePages(), getDocument().getGroup(GroupId.Cover), false);
		return added;
	}

	/**
	 * Removes the last page step (with the areas on it) and narrows the cover's spine.
	 *
	 * @return the removed double pages, last first
	 */
	public synchronized List<GroupId> removePages() {
		if (!canRemovePages()) {
			throw new BookEditorException("the book has its minimum of pages");
		}
		int steps = getArticle().getPageStep() / 2;
		List<GroupId> removed = new ArrayList<>();
		for (int i = 0; i < steps; i++) {
			GroupId last = getLastDoublePage();
			getDocument().removeGroup(last);
			removed.add(last);
		}
		updatePlanes(getSinglePages(), getDocument().getGroup(GroupId.Cover), false);
		return removed;
	}

	/**
	 * Moves the double page to the place of another; the double pages in between move one place
	 * towards the gap. The cover stays in place.
	 */
	public synchronized void movePage(GroupId from, GroupId to) {
		if (from == to) {
			return;
		}
		if (from == GroupId.Cover || to == GroupId.Cover) {
			throw new BookEditorException("the cover can't be moved");
		}
		// double page n has the logical number n + 1
		int a = from.getLogicalPageNumber() - 1;
		int b = to.getLogicalPageNumber() - 1;
		int step = a < b ? 1 : -1;
		// The backgrounds are named after their double pages: they are taken off, and put back under
		// the pages' new names.
		Map<Integer, AreaProductionBackground[]> backgrounds = new HashMap<>();
		for (int i = Math.min(a, b); i <= Math.max(a, b); i++) {
			int moved = i == a ? b : i - step;
			backgrounds.put(moved, new AreaProductionBackground[]{
					takeBackground(getLeftBackgroundAreaId(GroupId.getDoublePage(i))),
					takeBackground(getRightBackgroundAreaId(GroupId.getDoublePage(i)))});
		}
		getDocument().changeGroupId(from, GroupId.TemporaryDoublePage);
		for (int i = a + step; i != b + step; i += step) {
			getDocument().changeGroupId(GroupId.getDoublePage(i), GroupId.getDoublePage(i - step));
		}
		getDocument().changeGroupId(GroupId.TemporaryDoublePage, to);
		for (Map.Entry<Integer, AreaProductionBackground[]> e : backgrounds.entrySet()) {
			GroupId page = GroupId.getDoublePage(e.getKey());
			putBackground(e.getValue()[0], getLeftBackgroundArea(page, e.getValue()[0] != null));
			putBackground(e.getValue()[1], getRightBackgroundArea(page, e.getValue()[1] != null));
		}
	}

	private AreaProductionBackground takeBackground(String areaId) {
		if (!getDocument().hasArea(areaId)) {
			return null;
		}
		AreaProductionBackground background = getDocument().getArea(areaId).getAbstraction(AreaProductionBackground.class);
		getDocument().removeArea(areaId);
		return background;
	}

	private static void putBackground(AreaProductionBackground from, AreaProductionBackground to) {
		if (from != null) {
			to.setBackground(from.getBackground());
			to.setAlignment(from.getAlignment());
		}
	}

	/**
	 * Removes the double page with its content: the pages after it close the gap, and an empty
	 * double page is appended, so the book keeps its page count.
	 */
	public synchronized void removePage(GroupId page) {
		if (page == GroupId.Cover) {
			throw new BookEditorException("the cover can't be removed");
		}
		GroupId last = getLastDoublePage();
		movePage(page, last);
		getDocument().removeGroup(last);
		getDocument().addGroup(last);
		for (SubGroupId sub : SubGroupId.values()) {
			getDocument().addSubGroup(last, sub);
		}
	}

	/**
	 * Whether the area belongs to the page side of the plane: a plane starting before its own
	 * width (at 0 or after the bleed) is the left side, which takes the areas whose centre lies left
	 * of its right edge; any other plane takes those whose centre lies right of its left edge.
	 */
	public static boolean isAreaInMarkedPlane(Area area, RectF plane) {
		float centerX = area.getLeft() + area.getWidth() / 2;
		return plane.left < plane.width() ? centerX < plane.right : centerX > plane.left;
	}

	public String getLeftBackgroundAreaId(GroupId group) {
		return UID_PRODUCTION_BACKGROUND_LEFT + group.name();
	}

	public String getRightBackgroundAreaId(GroupId group) {
		return UID_PRODUCTION_BACKGROUND_RIGHT + group.name();
	}

	/**
	 * The background of the left side of the double page (of the cover for the cover).
	 *
	 * @param create whether a missing background area is made
	 */
	public AreaProductionBackground getLeftBackgroundArea(GroupId group, boolean create) {
		return backgroundArea(group, group == GroupId.Cover ? UID_PRODUCTION_BACKGROUND_COVER : getLeftBackgroundAreaId(group), PlaneType.LeftPageCut, create);
	}

	public AreaProductionBackground getRightBackgroundArea(GroupId group, boolean create) {
		return backgroundArea(group, group == GroupId.Cover ? UID_PRODUCTION_BACKGROUND_COVER : getRightBackgroundAreaId(group), PlaneType.RightPageCut, create);
	}

	private AreaProductionBackground backgroundArea(GroupId group, String id, PlaneType side, boolean create) {
		synchronized (getDocument()) {
			if (!getDocument().hasArea(id)) {
				if (!create) {
					return null;
				}
				getDocument().addArea(group, SubGroupId.BACKGROUND(), id, AreaType.ProductionBackground);
			}
			Area area = getDocument().getArea(id);
			if (create) {
				// a background being set covers its page side (the whole cover) and is fitted into it, as the
				// render engine and the artwork drawer draw it
				RectF bounds = getDocument().getPlaneBounds(group, group == GroupId.Cover ? PlaneType.SinglePageBleed : side);
				area.setLeft(bounds.left);
				area.setTop(bounds.top);
				area.setWidth(bounds.width());
				area.setHeight(bounds.height());
				area.getAbstraction(AreaProductionBackground.class).setAlignment(BackgroundAlignment.CROP_CENTER);
			}
			return area.getAbstraction(AreaProductionBackground.class);
		}
	}

	/**
	 * @return the ids of the changed areas
	 */
	public List<String> setProductionBackgroundCover(Id background) {
		getLeftBackgroundArea(GroupId.Cover, true).setBackground(background);
		return Collections.singletonList(UID_PRODUCTION_BACKGROUND_COVER);
	}

	public List<String> setProductionBackgroundLeft(GroupId group, Id background) {
		getLeftBackgroundArea(group, true).setBackground(background);
		return Collections.singletonList(getLeftBackgroundAreaId(group));
	}

	public List<String> setProductionBackgroundRight(GroupId group, Id background) {
		getRightBackgroundArea(group, true).setBackground(background);
		return Collections.singletonList(getRightBackgroundAreaId(group));
	}

	/**
	 * Gives a text area the first text rule of the design style for its page side. Areas of other
	 * kinds and books without a style are left as they are.
	 *
	 * @param orientation the rules to use, or null for those of the area's page side
	 * @param text        the text rule to use, or null for the first of the rules
	 */
	public void setAreaProperties(Area area, Orientation orientation, Text text) throws InterruptedException, ApplicationException {
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException();
		}
		AreaHtml html = area.getAbstraction(AreaHtml.class);
		DesignStyleV2 style = getDesignStyle();
		if (html == null || style == null) {
			return;
		}
		if (text == null) {
			if (orientation == null) {
				orientation = orientationOf(style, area);
			}
			Texts texts = orientation.getEffectiveRuleset().getTexts();
			if (texts == null || texts.getTexts() == null || texts.getTexts().isEmpty()) {
				return;
			}
			text = texts.getTexts().get(0);
		}
		AreaProperties.applyTextRule(html, text);
	}

	/**
	 * Applies the design style's rules to the empty text areas of the page.
	 */
	public void applyPropertiesToEmptyAreas(GroupId group) throws InterruptedException, ApplicationException {
		for (Area area : getDocument().getGroup(group).getSortedAreas()) {
			AreaHtml html = area.getAbstraction(AreaHtml.class);
			if (html != null && html.isEmpty()) {
				setAreaProperties(area, null, null);
			}
		}
	}

	private Orientation orientationOf(DesignStyleV2 style, Area area) throws ApplicationException {
		GroupId group = area.getParentGroup().getId();
		if (group == GroupId.Cover) {
			return PageProperties.findMatchingOrientation(style, getDocument(), mResources, group, PlaneType.SinglePageBleed);
		}
		RectF left = null;
		try {
			left = getDocument().getPlaneBounds(group, PlaneType.LeftPageBleed);
		} catch (de.brilaro.cewe.wdyppm.v1.ProjectDocument.ValidationException e) {
			// a page without sides
		}
		PlaneType side = left != null && isAreaInMarkedPlane(area, left) ? PlaneType.LeftPageBleed : PlaneType.RightPageBleed;
		return PageProperties.findMatchingOrientation(style, getDocument(), mResources, group, side);
	}
}
