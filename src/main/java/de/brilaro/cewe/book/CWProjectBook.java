package de.brilaro.cewe.book;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.book.cluster.model.WizardImageItem;
import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectDocument;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.layout.FilterEnum;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.core.lang.ProgressCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Id;

/**
 * A photo book project: a cover and double pages. The book assistant fills a new book with the
 * user's photos ({@link #autoGenerateProduct}).
 */
public class CWProjectBook extends CWProjectDocument<ProjectDocumentBook> {

	/**
	 * What the book assistant makes a book of.
	 */
	public static class AutoGeneratorParams {
		private String                          mTitle;
		private String                          mName;
		private ArticleCategory                 mCategory;
		private int                             mIdArticle;
		private int                             mMaxPhotosPerPage = 1;
		private int                             mPageClaim;
		private int                             mSinglePages;
		private List<Id>                        mUsersPhotos = new ArrayList<>();
		private List<Id>                        mPotentialCoverPhotos;
		private TreeMap<String, BookAssistent.PhotoEntry> mMetaMap;
		private List<WizardImageItem>           mWizardImageItems;
		private ProgressCallback<Float>         mProgress;
		private DesignStyleV2                   mDesignStyle;

		public AutoGeneratorParams setTitle(String title) {
			mTitle = title;
			return this;
		}

		public AutoGeneratorParams setName(String name) {
			mName = name;
			return this;
		}

		public AutoGeneratorParams setCategory(ArticleCategory category) {
			mCategory = category;
			return this;
		}

		public AutoGeneratorParams setIdArticle(int idArticle) {
			mIdArticle = idArticle;
			return this;
		}

		public AutoGeneratorParams setMaxPhotosPerPage(int maxPhotosPerPage) {
			mMaxPhotosPerPage = Math.max(1, maxPhotosPerPage);
			return this;
		}

		public AutoGeneratorParams setPageClaim(int pageClaim) {
			mPageClaim = pageClaim;
			return this;
		}

		public AutoGeneratorParams setSinglePages(int singlePages) {
			mSinglePages = singlePages;
			return this;
		}

		public AutoGeneratorParams setUsersPhotos(List<Id> usersPhotos) {
			mUsersPhotos = usersPhotos;
			return this;
		}

		/**
		 * The photos to choose the cover photo from; null for the first photo of the book.
		 */
		public AutoGeneratorParams setPotentialCoverPhotos(List<Id> potentialCoverPhotos) {
			mPotentialCoverPhotos = potentialCoverPhotos;
			return this;
		}

		public AutoGeneratorParams setMetaMap(TreeMap<String, BookAssistent.PhotoEntry> metaMap) {
			mMetaMap = metaMap;
			return this;
		}

		public AutoGeneratorParams setWizardImageItems(List<WizardImageItem> wizardImageItems) {
			mWizardImageItems = wizardImageItems;
			return this;
		}

		public AutoGeneratorParams setProgress(ProgressCallback<Float> progress) {
			mProgress = progress;
			return this;
		}

		public AutoGeneratorParams setDesignStyle(DesignStyleV2 designStyle) {
			mDesignStyle = designStyle;
			return this;
		}
	}

	@Override
	public String getProjectModelKind() {
		return "cwbook";
	}

	@Override
	public Class<ProjectDocumentBook> getProjectModelType() {
		return ProjectDocumentBook.class;
	}

	/**
	 * One position of the book count times; its pages above the article's fewest are its part, the
	 * article's add-on of its page step, once per extra page step.
	 */
	@Override
	public XTCIConverter createXTCIConverter() {
		return new XTCIConverter() {
			@Override
			public List<OrderPosition> convert(CWProject<?> project, int count) throws EntityNotFoundException {
				ArticleProvider articles = getCWResources().getArticleProvider();
				int articleId = getModel().get().getArticleIdAsInt();
				Article article = articles.getArticleById(articleId);
				int pagesAdd = BookEditor.edit(getCWResources(), CWProjectBook.this).getSinglePages() - article.getMinPages();
				List<OrderPositionPart> parts = new ArrayList<>();
				if (pagesAdd > 0) {
					parts.add(new OrderPositionPart(articles.getAddOnsByArticle(articleId, articles.getAdditionalPagesAddonCategory(articleId)).get(0).getId(),
							pagesAdd / article.getPageStep(), null));
				}
				return new ArrayList<>(Collections.singletonList(new OrderPosition(1, articleId, count, parts)));
			}
		};
	}

	/**
	 * Starts an empty book of the article: the cover and the double pages for the number of pages.
	 *
	 * @param format the format name of the article
	 * @throws EntityNotFoundException if the product data has no construction manual for the article
	 */
	public void initEmpty(int articleId, String format, String name, int pages, DesignStyleV2 designStyle) throws EntityNotFoundException {
		ProjectDocumentBook doc = initBook(articleId, pages);
		doc.setDesignStyle(designStyle != null ? designStyle.getId() : null);
		// the front cover and the printed sides get the first layout with photos of the style's collections
		// (the shipped default ones where it names none), whose photo areas the editor's layouts bar matches
		LayoutProvider layouts = getCWResources().getLayoutProvider();
		LayoutProvider.LayoutFilterRef ref = layouts.loadLayoutFilters(designStyle != null ? designStyle.gatherRequiredLayoutCollections(null) : null);
		List<Template> templates = layouts.getTemplatesByFilter(new ArrayList<>(Collections.singletonList(
				new LayoutProvider.FilterBetween(FilterEnum.ImageAreas, 1, 99))), ref);
		if (ref != null) {
			ref.drop();
		}
		List<GroupId> sides = new ArrayList<>(Collections.singletonList(GroupId.Cover));
		List<PlaneType> planes = new ArrayList<>(Collections.singletonList(PlaneType.RightPageCut));
		printedSides(doc, sides, planes);
		for (int p = 0; p < sides.size() && !templates.isEmpty(); p++) {
			RectF cut = doc.getPlaneBounds(sides.get(p), planes.get(p));
			UtilEditor.setTemplate(doc, sides.get(p), null, templates.get(0), null, BookEditor::isAreaInMarkedPlane, cut, cut,
					doc.getPlaneBounds(sides.get(p), planes.get(p) == PlaneType.LeftPageCut ? PlaneType.LeftPageBleed : PlaneType.RightPageBleed),
					UtilWDYPPM.Orientation.DEFAULT, false, null);
		}
	}

	/**
	 * The document of a new book: the cover and as many double pages as the printed single pages
	 * need (the inside of the front and of the back cover are not printed), each with its sub
	 * groups, and the planes of the book's construction manual.
	 */
	private ProjectDocumentBook initBook(int articleId, int pages) throws EntityNotFoundException {
		int doublePages = Math.max(1, pages / 2 + 1);
		GroupId[] groups = new GroupId[doublePages + 1];
		groups[0] = GroupId.Cover;
		for (int i = 0; i < doublePages; i++) {
			groups[i + 1] = GroupId.getDoublePage(i);
		}
		ProjectDocumentBook doc = initDocument(articleId, groups);
		for (GroupId group : groups) {
			for (SubGroupId sub : SubGroupId.values()) {
				doc.addSubGroup(group, sub);
			}
		}
		BookEditor editor = BookEditor.edit(getCWResources(), this);
		editor.updatePlanes(editor.getSinglePages(), doc.getGroup(GroupId.Cover), true);
		// the cover's background area, with no background chosen yet (the order's mcf file takes the cover's from it)
		editor.getLeftBackgroundArea(GroupId.Cover, true);
		return doc;
	}

	/**
	 * The photos for the assistant, in the order they were taken (unknown times last, in the given
	 * order); each is entered into the map by its id.
	 */
	public List<WizardImageItem> getWizardItems(int articleId, String title, int pages, DesignStyleV2 designStyle,
			DataSourcePool pool, List<Id> photos, int singlePages, int maxPhotosPerPage, ProgressCallback<Float> progress,
			TreeMap<String, BookAssistent.PhotoEntry> map) throws InterruptedException {
		List<WizardImageItem> items = new ArrayList<>(photos.size());
		for (int i = 0; i < photos.size(); i++) {
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}
			Id id = photos.get(i);
			Result<DTO, DSErr> dto = DS.get(pool, id);
			long takenAt = dto.isOk() ? dto.get().get(DTTakenAt.class, Long.MAX_VALUE) : Long.MAX_VALUE;
			items.add(new WizardImageItem(id, takenAt));
			map.put(id.toString(), new BookAssistent.PhotoEntry(id, takenAt));
			if (progress != null) {
				progress.notifyProgress((i + 1f) / photos.size());
			}
		}
		Collections.sort(items);
		return items;
	}

	/**
	 * Makes the book: the front cover shows the cover photo, the printed page sides the photos in
	 * order, as many per side as spread them over all sides (at most the given number), side by
	 * side over the side's cut.
	 *
	 * @throws EntityNotFoundException if the product data has no construction manual for the article
	 */
	public void autoGenerateProduct(AutoGeneratorParams params) throws EntityNotFoundException {
		ProjectDocumentBook doc = initBook(params.mIdArticle, params.mPageClaim);
		doc.setDesignStyle(params.mDesignStyle != null ? params.mDesignStyle.getId() : null);
		List<Id> photos = new ArrayList<>();
		if (params.mWizardImageItems != null) {
			for (WizardImageItem item : params.mWizardImageItems) {
				photos.add(item.getId());
			}
		} else {
			photos.addAll(params.mUsersPhotos);
		}
		if (photos.isEmpty()) {
			return;
		}
		Id cover = params.mPotentialCoverPhotos != null && !params.mPotentialCoverPhotos.isEmpty()
				? params.mPotentialCoverPhotos.get(0) : photos.get(0);
		placePhotos(doc, getDSPool(), GroupId.Cover, PlaneType.RightPageCut, Collections.singletonList(cover));
		List<GroupId> sides = new ArrayList<>();
		List<PlaneType> planes = new ArrayList<>();
		printedSides(doc, sides, planes);
		// every side one photo while there are enough, the rest one more each on the first sides
		int next = 0;
		for (int p = 0; p < sides.size() && next < photos.size(); p++) {
			int count = Math.min(params.mMaxPhotosPerPage, photos.size() / sides.size() + (p < photos.size() % sides.size() ? 1 : 0));
			placePhotos(doc, getDSPool(), sides.get(p), planes.get(p), photos.subList(next, next + count));
			next += count;
			if (params.mProgress != null) {
				params.mProgress.notifyProgress((p + 1f) / sides.size());
			}
		}
	}

	/**
	 * The printed page sides in page order: the first double page's left side and the last one's
	 * right side are the insides of the cover.
	 */
	private static void printedSides(ProjectDocument doc, List<GroupId> sides, List<PlaneType> planes) {
		for (int i = 0; doc.hasGroup(GroupId.getDoublePage(i)); i++) {
			if (i > 0) {
				sides.add(GroupId.getDoublePage(i));
				planes.add(PlaneType.LeftPageCut);
			}
			if (doc.hasGroup(GroupId.getDoublePage(i + 1))) {
				sides.add(GroupId.getDoublePage(i));
				planes.add(PlaneType.RightPageCut);
			}
		}
	}

	/**
	 * One image area per photo, in a row over the plane of the page, each photo covering its area.
	 */
	private static void placePhotos(ProjectDocument doc, DataSourcePool pool, GroupId page, PlaneType plane, List<Id> photos) {
		RectF bounds = doc.getPlaneBounds(page, plane);
		float w = (bounds.right - bounds.left) / photos.size();
		for (int i = 0; i < photos.size(); i++) {
			Area area = doc.addArea(page, SubGroupId.USER(), AreaType.Image);
			area.getAbstraction(AreaImage.class).setImage(photos.get(i));
			area.setLeft(bounds.left + i * w);
			area.setTop(bounds.top);
			area.setWidth(w);
			area.setHeight(bounds.bottom - bounds.top);
			Result<Dimension, DecErr> size = UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(), pool, photos.get(i), VFS.getCache(), false);
			if (size.isOk()) {
				UtilWDYPPM.scale_cropCenter(size.get(), area.getAbstraction(AreaImage.class));
			}
		}
	}
}
