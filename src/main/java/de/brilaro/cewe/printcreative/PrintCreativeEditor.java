package de.brilaro.cewe.printcreative;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.project.CWDocumentEditor;
import de.brilaro.cewe.project.CWProjectDocument;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroup;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.math.Fraction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The editor of creative prints. Every page is one print: its article fixes the print height (9,
 * 10, 11 or 13 cm), while the width is free between the smallest and the largest width/height
 * fraction. Page sizes are in tenths of a millimetre.
 */
public class PrintCreativeEditor extends CWDocumentEditor<ProjectDocumentCreativePrint> {

	/**
	 * The width/height ratios a print may have, ascending: square up to panorama.
	 */
	static final List<Fraction> FRACTIONS = Collections.unmodifiableList(Arrays.asList(
			new Fraction(1, 1), new Fraction(4, 3), new Fraction(3, 2), new Fraction(2, 1), new Fraction(3, 1)));

	/**
	 * The ratio of a new page.
	 */
	private static final float DEFAULT_FRACTION = 1.5f;

	private static final PlaneType[] PAGE_PLANES = {PlaneType.SinglePageCut, PlaneType.SinglePageBleed, PlaneType.SinglePageSafe};

	private final ArticleProvider mArticleProvider;

	private PrintCreativeEditor(ArticleProvider articleProvider, ProjectDocumentCreativePrint document) {
		super(document);
		mArticleProvider = articleProvider;
	}

	/**
	 * An editor of the document. Pages without an article get the first print height, pages
	 * without a size get the default ratio.
	 */
	public static PrintCreativeEditor edit(CWResourcesFactory factory, ProjectDocumentCreativePrint document) {
		List<GroupId> newPages = new ArrayList<>();
		for (Group g : document.getGroups()) {
			if (document.getPlane(g.getId(), PlaneType.SinglePageCut) == null) {
				newPages.add(g.getId());
			}
		}
		PrintCreativeEditor editor = edit(factory.getArticleProvider(), document);
		// a new print gets the first layout of its article
		for (GroupId page : newPages) {
			try {
				CWProjectDocument.applyFirstLayout(factory, document, page, document.getPageArticleId(page));
			} catch (EntityNotFoundException e) {
				// an article the product data doesn't know has no layout
			}
		}
		return editor;
	}

	static PrintCreativeEditor edit(ArticleProvider articleProvider, ProjectDocumentCreativePrint document) {
		PrintCreativeEditor editor = new PrintCreativeEditor(articleProvider, document);
		editor.setupPages();
		return editor;
	}

	/**
	 * Gives every page an article of the creative prints with the page's print height: articles
	 * that are no creative print (e.g. of another print quality) or no longer offered are
	 * replaced; a page whose height is offered by no article keeps its article.
	 */
	public static void convertPrintQuality(ArticleProvider articleProvider, CWProjectPrintCreative project) {
		if (!project.getModel().isPresent()) {
			return;
		}
		ProjectDocumentCreativePrint doc = project.getModel().get();
		Map<Integer, ArticleCategory> heights = getHeightCategories(articleProvider);
		for (Group g : doc.getGroups()) {
			int articleId = doc.getPageArticleId(g.getId());
			if (heights.containsKey(articleId)) {
				continue;
			}
			ArticleCategory height = getHeightCategory(articleProvider, articleId);
			for (Map.Entry<Integer, ArticleCategory> e : heights.entrySet()) {
				if (e.getValue() == height) {
					doc.setPageArticleId(g.getId(), e.getKey());
					break;
				}
			}
		}
	}

	/**
	 * The creative print articles with their print heights, lowest height first.
	 */
	public Map<Integer, ArticleCategory> getHeightCategories() {
		return getHeightCategories(mArticleProvider);
	}

	private static Map<Integer, ArticleCategory> getHeightCategories(ArticleProvider articleProvider) {
		List<Map.Entry<Integer, ArticleCategory>> list = new ArrayList<>();
		for (Integer id : articleProvider.getArticles(ArticleCategory.PrintCreative)) {
			ArticleCategory height = getHeightCategory(articleProvider, id);
			if (height != null) {
				list.add(new java.util.AbstractMap.SimpleEntry<>(id, height));
			}
		}
		Collections.sort(list, (a, b) -> Integer.compare(ArticleCategory.getPrintHeightInMM(a.getValue()),
				ArticleCategory.getPrintHeightInMM(b.getValue())));
		Map<Integer, ArticleCategory> res = new LinkedHashMap<>();
		for (Map.Entry<Integer, ArticleCategory> e : list) {
			res.put(e.getKey(), e.getValue());
		}
		return res;
	}

	private static ArticleCategory getHeightCategory(ArticleProvider articleProvider, int articleId) {
		try {
			for (ArticleCategory c : articleProvider.getArticleCategories(articleId)) {
				if (ArticleCategory.isPrintHeight(c)) {
					return c;
				}
			}
		} catch (EntityNotFoundException e) {
			// an unknown article has no height
		}
		return null;
	}

	/**
	 * Makes the editor work on the document after an undo or redo replaced it.
	 */
	public void invalidate(ProjectDocumentCreativePrint document) {
		setModel(document);
	}

	// ----- pages

	private void setupPages() {
		for (Group g : getDocument().getGroups()) {
			setupPage(g.getId(), 0);
		}
	}

	/**
	 * Gives the page an article (the given one, else the first height) and a size if it lacks them.
	 */
	private void setupPage(GroupId page, int articleId) {
		ProjectDocumentCreativePrint doc = getDocument();
		if (doc.getPageArticleId(page) == 0) {
			if (articleId == 0) {
				Map<Integer, ArticleCategory> heights = getHeightCategories();
				if (heights.isEmpty()) {
					return;
				}
				articleId = heights.keySet().iterator().next();
			}
			doc.setPageArticleId(page, articleId);
		}
		if (doc.getPlane(page, PlaneType.SinglePageCut) == null) {
			float height = getArticleHeight(doc.getPageArticleId(page));
			setSize(page, height * DEFAULT_FRACTION, height);
		}
	}

	/**
	 * The print height of the article in tenths of a millimetre (0 for an article without one).
	 */
	private float getArticleHeight(int articleId) {
		ArticleCategory height = getHeightCategory(mArticleProvider, articleId);
		return height == null ? 0 : ArticleCategory.getPrintHeightInMM(height) * 10f;
	}

	private void setSize(GroupId page, float width, float height) {
		for (PlaneType type : PAGE_PLANES) {
			getDocument().putPlane(page, type, new Plane(new RectF(0, 0, width, height)));
		}
	}

	public float getRight(GroupId page) {
		return getDocument().getPlaneBounds(page, PlaneType.SinglePageCut).right;
	}

	public float getBottom(GroupId page) {
		return getDocument().getPlaneBounds(page, PlaneType.SinglePageCut).bottom;
	}

	/**
	 * The width/height ratios the page may have, ascending.
	 */
	public List<Fraction> getFractions(GroupId page) {
		return FRACTIONS;
	}

	/**
	 * Sets the width of the page, kept within its fractions of the height; the areas are
	 * stretched horizontally with the page.
	 */
	public void setWidth(GroupId page, float width) {
		float height = getBottom(page);
		List<Fraction> fractions = getFractions(page);
		width = Math.max(fractions.get(0).floatValue() * height,
				Math.min(fractions.get(fractions.size() - 1).floatValue() * height, width));
		float oldWidth = getRight(page);
		setSize(page, width, height);
		float scale = width / oldWidth;
		for (Area a : getDocument().getGroup(page).getSortedAreas()) {
			a.setLeft(a.getLeft() * scale);
			a.setWidth(a.getWidth() * scale);
		}
	}

	public int getArticleId(GroupId page) {
		return getDocument().getPageArticleId(page);
	}

	/**
	 * Changes the print height of the page: the page keeps its ratio and its areas are scaled with
	 * it.
	 */
	public void setArticleId(GroupId page, int articleId) {
		float height = getArticleHeight(articleId);
		getDocument().setPageArticleId(page, articleId);
		if (height <= 0) {
			return;
		}
		float scale = height / getBottom(page);
		setSize(page, getRight(page) * scale, height);
		for (Area a : getDocument().getGroup(page).getSortedAreas()) {
			a.setLeft(a.getLeft() * scale);
			a.setTop(a.getTop() * scale);
			a.setWidth(a.getWidth() * scale);
			a.setHeight(a.getHeight() * scale);
		}
	}

	public int getPrintQuantity(GroupId page) {
		return getDocument().getPageQuantity(page);
	}

	public void changePrintQuantity(GroupId page, int quantity) {
		if (quantity < 1) {
			throw new IllegalArgumentException("quantity " + quantity);
		}
		getDocument().setPageQuantity(page, quantity);
	}

	/**
	 * How many prints of each print height the document orders, lowest height first.
	 */
	public Map<ArticleCategory, Integer> getArticleQuantites() {
		Map<ArticleCategory, Integer> res = new EnumMap<>(ArticleCategory.class);
		for (Group g : getDocument().getGroups()) {
			ArticleCategory height = getHeightCategory(mArticleProvider, getArticleId(g.getId()));
			if (height != null) {
				Integer q = res.get(height);
				res.put(height, (q == null ? 0 : q) + getPrintQuantity(g.getId()));
			}
		}
		return res;
	}

	/**
	 * Adds an empty page after the last one, with the article and size of the given page.
	 *
	 * @return the new page
	 */
	public GroupId addPage(GroupId likePage) {
		GroupId page = nextPageId();
		getDocument().addGroup(page);
		getDocument().setPageArticleId(page, getArticleId(likePage));
		setSize(page, getRight(likePage), getBottom(likePage));
		return page;
	}

	/**
	 * Adds a copy of the page (size, article, quantity and areas) after the last one.
	 *
	 * @return the new page
	 */
	public GroupId copyPage(GroupId source) {
		GroupId page = nextPageId();
		copyPageTo(source, page);
		return page;
	}

	private void copyPageTo(GroupId source, GroupId page) {
		ProjectDocumentCreativePrint doc = getDocument();
		doc.addGroup(page);
		doc.setPageArticleId(page, getArticleId(source));
		doc.setPageQuantity(page, getPrintQuantity(source));
		setSize(page, getRight(source), getBottom(source));
		for (SubGroup sg : doc.getGroup(source)) {
			doc.addSubGroup(page, sg.getId());
			for (Area a : sg.getSortedAreas()) {
				doc.addArea(page, sg.getId(), a.getType()).set(a);
			}
		}
	}

	/**
	 * Moves the page to the position of the target page; the pages between shift by one. The
	 * pages keep their ids in page order (Page0, Page1, ...).
	 */
	public void movePage(GroupId source, GroupId target) {
		List<GroupId> order = new ArrayList<>();
		for (Group g : getGroups()) {
			order.add(g.getId());
		}
		int to = order.indexOf(target);
		if (!order.remove(source) || to < 0) {
			throw new IllegalArgumentException("no page " + source + " or " + target);
		}
		order.add(to, source);
		int base = nextPageId().getLogicalPageNumber();
		for (int i = 0; i < order.size(); i++) {
			copyPageTo(order.get(i), GroupId.getPage(base + i));
		}
		for (GroupId old : order) {
			removePage(old);
		}
		for (int i = 0; i < order.size(); i++) {
			GroupId tmp = GroupId.getPage(base + i);
			copyPageTo(tmp, GroupId.getPage(i));
			removePage(tmp);
		}
	}

	public void removePage(GroupId page) {
		getDocument().removeGroup(page);
		getDocument().removePageSettings(page);
	}

	private GroupId nextPageId() {
		int max = -1;
		for (Group g : getDocument().getGroups()) {
			max = Math.max(max, g.getId().getLogicalPageNumber());
		}
		return GroupId.getPage(max + 1);
	}
}
