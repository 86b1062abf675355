package de.brilaro.cewe.book;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.book.cluster.model.WizardImageItem;
import de.brilaro.cewe.project.CWProjectDocument;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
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
	 * Starts an empty book of the article: the cover and the double pages for the number of pages.
	 *
	 * @param format the format name of the article
	 */
	public void initEmpty(int articleId, String format, String name, int pages, DesignStyleV2 designStyle) {
		ProjectDocumentBook doc = initDocument(articleId, groups(pages));
		doc.setDesignStyle(designStyle != null ? designStyle.getId() : null);
	}

	private static GroupId[] groups(int pages) {
		int doublePages = Math.max(1, pages / 2);
		GroupId[] groups = new GroupId[doublePages + 1];
		groups[0] = GroupId.Cover;
		for (int i = 0; i < doublePages; i++) {
			groups[i + 1] = GroupId.getDoublePage(i);
		}
		return groups;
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
	 * Makes the book: the cover shows the cover photo, the double pages the photos in order, at
	 * most the given number per page, side by side over the page.
	 */
	public void autoGenerateProduct(AutoGeneratorParams params) {
		ProjectDocumentBook doc = initDocument(params.mIdArticle, groups(params.mPageClaim));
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
		placePhotos(doc, GroupId.Cover, Collections.singletonList(cover));
		List<GroupId> pages = new ArrayList<>();
		for (int i = 0; doc.hasGroup(GroupId.getDoublePage(i)); i++) {
			pages.add(GroupId.getDoublePage(i));
		}
		int perPage = Math.max(1, (photos.size() + pages.size() - 1) / pages.size());
		perPage = Math.min(perPage, 2 * params.mMaxPhotosPerPage);
		for (int p = 0; p < pages.size() && p * perPage < photos.size(); p++) {
			placePhotos(doc, pages.get(p), photos.subList(p * perPage, Math.min(photos.size(), (p + 1) * perPage)));
			if (params.mProgress != null) {
				params.mProgress.notifyProgress((p + 1f) / pages.size());
			}
		}
	}

	/**
	 * One image area per photo, in a row over the page's cut plane (if the page has one).
	 */
	private static void placePhotos(ProjectDocument doc, GroupId page, List<Id> photos) {
		RectF bounds = null;
		try {
			bounds = doc.getPlaneBounds(page, PlaneType.SinglePageCut);
		} catch (ProjectDocument.ValidationException e) {
			// a page without planes: the areas get their place in the editor
		}
		for (int i = 0; i < photos.size(); i++) {
			Area area = doc.addArea(page, SubGroupId.USER(), AreaType.Image);
			area.getAbstraction(AreaImage.class).setImage(photos.get(i));
			if (bounds != null) {
				float w = (bounds.right - bounds.left) / photos.size();
				area.setLeft(bounds.left + i * w);
				area.setTop(bounds.top);
				area.setWidth(w);
				area.setHeight(bounds.bottom - bounds.top);
			}
		}
	}
}
