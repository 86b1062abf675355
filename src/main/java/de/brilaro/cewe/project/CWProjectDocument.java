package de.brilaro.cewe.project;

import de.brilaro.android.core.ui.dialogs.ProgressWithTextCallback;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.layout.FilterEnum;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.print.ConstructionManualPrint;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

/**
 * A project whose document is a page document ({@link ProjectDocument}: books, calendars, cards,
 * posters...). The document is kept as XML in {@link #DOCUMENT}; the check runs the page, image,
 * video and (where there is an address) address checks of {@link UtilCheck}.
 */
public abstract class CWProjectDocument<D extends ProjectDocument> extends CWProject<D> {

	public static final Path DOCUMENT = Path.create("project.ppm");

	/**
	 * The main article of the document, if it has one.
	 */
	@Override
	public List<Integer> getArticleIds() {
		if (!getModel().isPresent() || getModel().get().getArticleIdAsInt() <= 0) {
			return new ArrayList<>();
		}
		return new ArrayList<>(Collections.singletonList(getModel().get().getArticleIdAsInt()));
	}

	/**
	 * Makes the document of a new project for the article, with the given pages, and makes it
	 * the project's document.
	 */
	protected D initDocument(int articleId, GroupId... groups) {
		D doc;
		try {
			doc = getProjectModelType().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot make a " + getProjectModelType().getName(), e);
		}
		doc.setArticleId(String.valueOf(articleId));
		for (GroupId group : groups) {
			doc.addGroup(group);
		}
		setModel(doc);
		return doc;
	}

	/**
	 * Like {@link #initDocument(int, GroupId...)}, for an article whose pages all have the format
	 * of its construction manual: the manual's planes (bleed, cut, safe) become the document's
	 * common planes, which every page falls back to.
	 *
	 * @throws EntityNotFoundException if the product data has no construction manual for the article
	 */
	protected D initDocument(CWResources resources, int articleId, GroupId... groups) throws EntityNotFoundException {
		ConstructionManualPrint manual = resources.getConstructionManualsProvider().getConstructionManualPrint(articleId);
		D doc = initDocument(articleId, groups);
		for (PlaneType type : manual.getPlaneTypes()) {
			doc.putPlane(null, type, new Plane(manual.getBounds(type)));
		}
		return doc;
	}

	/**
	 * Gives a new page of the document the first layout that the product data has for the
	 * article's categories (none when it has none): the layout fills the page's cut, its edges on
	 * the layout's border reach into the bleed and the others keep within the safe plane.
	 */
	protected void applyFirstLayout(CWResources resources, D doc, GroupId group) throws EntityNotFoundException {
		applyFirstLayout(resources, doc, group, doc.getArticleIdAsInt());
	}

	/**
	 * Gives the new page the first layout that the product data has for the categories of the
	 * given article (pages with an article of their own, e.g. creative prints).
	 */
	public static void applyFirstLayout(CWResources resources, ProjectDocument doc, GroupId group, int articleId) throws EntityNotFoundException {
		List<String> categories = new ArrayList<>();
		for (ArticleCategory c : resources.getArticleProvider().getArticleCategories(articleId)) {
			categories.add(String.valueOf(c.getId()));
		}
		List<Template> templates = resources.getLayoutProvider().getTemplatesByFilter(new ArrayList<>(
				Collections.singletonList(new LayoutProvider.FilterOR(FilterEnum.ArticleCategory, categories))));
		if (!templates.isEmpty()) {
			doc.addSubGroup(group, SubGroupId.USER());
			UtilEditor.setTemplate(doc, group, null, templates.get(0), null, (area, plane) -> true,
					doc.getPlaneBounds(group, PlaneType.SinglePageCut), doc.getPlaneBounds(group, PlaneType.SinglePageSafe),
					doc.getPlaneBounds(group, PlaneType.SinglePageBleed), UtilWDYPPM.Orientation.DEFAULT, false, null);
		}
	}

	@Override
	protected Result<D, DSErr> readModel(DataSourceTransaction t) {
		Result<Boolean, DSErr> exists = DS.exists(t, DOCUMENT);
		if (exists.hasErr()) {
			return Result.castErr(exists);
		}
		if (!exists.get()) {
			return Result.ok(null);
		}
		return DS.read(t, DOCUMENT, in -> Result.ok(ProjectDocument.read(in, getProjectModelType())));
	}

	@Override
	protected Result<None, DSErr> writeModel(DataSourceTransaction t, D model) {
		return DS.write(t, DOCUMENT, out -> {
			model.write(out);
			return Result.none();
		});
	}

	@Override
	protected List<Issue> checkModel(D model, ProgressWithTextCallback callback, ConstructionManualsProvider manuals) {
		List<CWProjectScrubResult<CWPrjCheckResult>> results = new ArrayList<>();
		if (model.hasArea(UID.ARTWORK_ADDRESS)) {
			results.addAll(UtilCheck.checkAndRepairAddress(model));
		}
		results.addAll(UtilCheck.checkPages(model));
		if (callback != null) {
			callback.notifyProgress(0.2f);
		}
		results.addAll(UtilCheck.checkImages(getDSPool(), model, manuals, progress -> {
			if (callback != null) {
				callback.notifyProgress(0.2f + progress * 0.6f);
			}
		}));
		results.addAll(UtilCheck.checkVideos(getDSPool(), model));
		results.addAll(UtilCheck.checkImageMatrices(this));
		if (callback != null) {
			callback.notifyProgress(1f);
		}
		List<Issue> issues = new ArrayList<>();
		for (CWProjectScrubResult<CWPrjCheckResult> r : results) {
			issues.add(r.getResult());
		}
		return issues;
	}
}
