/*
 * Starts the editor or selection flow for a chosen photo product and lists the print heights
 * offered for a category. The navigation methods hand UIController a callback that, when run,
 * creates a project in the workspace, reports the creation to analytics and returns the next
 * screen. Instant prints also save the chosen store into the new project before the screen opens.
 * getAvailableHeights collects height categories from the article ids of a category.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.content.Context;
import android.support.annotation.Nullable;

import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.utils.UtilArticles;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings.UIS_SettingsForAllPrints;
import de.brilaro.cewe.applib.print.util.UtilXtciPrintArticles;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_DFMPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_XTCIPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.WallDecoSelection;
import de.brilaro.cewe.cewefotowelt.ui.task.util.UtilProject;
import de.brilaro.cewe.poster.CWProjectPoster;
import de.brilaro.cewe.printcreative.CWProjectPrintCreative;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.CWProjectOMSPrints;
import de.brilaro.cewe.prints.CWProjectXTCIPrints;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

/**
 * Ein paar relevante Methoden
 */
public class UtilPhoto {

	/**
	 * Dispatches on the category; any category other than Photoprint, PrintCreative and
	 * PosterPanorama does nothing.
	 */
	public static void goToEditor(Context context, ArticleCategory articleCatPhotos, @Nullable WallDecoSelection wallDecoSelection) {
		switch(articleCatPhotos) {
			case Photoprint:
				goToPhotodesk(context);
				break;
			case PrintCreative:
				UtilProject.goToEditor(CWProjectPrintCreative.class, context, "clicking on CREATIVE", (prj, ctx) -> prj.initEmpty(ctx));
				break;
			case PosterPanorama:
				// The panorama poster starts from the article id in wallDecoSelection, so this
				// case needs a non-null selection.
				UtilProject.goToEditor(CWProjectPoster.class, context, "clicking on PANORAMA", (prj, ctx) -> prj.initEmpty(wallDecoSelection.getArticleId(), ctx, UtilWDYPPM.Orientation.DEFAULT));
				break;
		}
	}

	/**
	 * Creates an XTCI prints project and opens photo selection with the standard XTCI print
	 * format.
	 */
	private static void goToPhotodesk(Context ctx) {
		UIController uiController = UIController.getInstance(ctx);
		uiController.setGoingForward(() -> {
			CWProjectAbstractPrints project = uiController.getWorkspace().create(CWProjectXTCIPrints.class,
					 UtilProject.getProjectName(ctx), DTProjectStatus.ProjectStatus.Normal).get();

			CWMResources resourceModule = uiController.getCEWE().getModule(CWMResources.class);
			CWResourcesFactory resourcesFactory = resourceModule.getFactory();

			CWMAnalytics analyticsModule = uiController.getCEWE().getModule(CWMAnalytics.class);
			analyticsModule.getAnalytics().eventCreateProject(resourcesFactory, project);

			return new UIS_Photoselection<>(uiController, "coming from ScreenPhotos", UIS_SettingsForAllPrints.class, project, UIS_XTCIPrintList.getStandardFormat(ctx));
		});
	}

	/**
	 * Builds an OMS prints project tied to the selected store and opens photo selection with the
	 * standard DFM print format.
	 */
	public static void goToInstantPrintPhotoselection(Context context, StoreLocation selectedStore){
		UIController uiController = UIController.getInstance(context);
		uiController.setGoingForward(() -> {
			//create new standard fotoproject with info of selected Store
			CWProjectAbstractPrints project = uiController.getWorkspace().create(CWProjectOMSPrints.class, UtilProject.getProjectName(context), DTProjectStatus.ProjectStatus.Normal).get();

			CWMAnalytics analyticsModule = uiController.getCEWE().getModule(CWMAnalytics.class);
			CWMResources resourceModule = uiController.getCEWE().getModule(CWMResources.class);
			CWResourcesFactory resourcesFactory = resourceModule.getFactory();
			analyticsModule.getAnalytics().eventCreateProject(resourcesFactory, project);

			try {
				project.initEmpty(UtilProject.getProjectName(context), new ArrayList<>(), UIS_DFMPrintList.getStandardFormat(context));
				// The save runs a transaction that writes the store location into the project
				// index, so the store is stored with the project.
				Result<None, DSErr> result = project.save(CWProject.SafeKind.Auto, (DataSourceTransaction transaction) -> {
					CWProjectIndex.writeStoreLocation(transaction, selectedStore);
				});
				if(result.hasErr()) {
					DSErr err = result.getErr();
					throw err.asException();
				}
			}
			catch (Exception ex){
				// Both a save error and any exception from initialisation end as a
				// RuntimeException thrown from the callback.
				throw new RuntimeException(ex);
			}

			return new UIS_Photoselection<>(uiController, "coming from ScreenPhotos", UIS_SettingsForAllPrints.class, project, UIS_DFMPrintList.getStandardFormat(context));
		});
	}

	/**
	 * Photo prints use the supported XTCI print articles and other categories their own articles;
	 * every category of those articles that marks a print height is collected.
	 */
	public static List<ArticleCategory> getAvailableHeights(Context ctx,ArticleCategory cat){
		List<Integer> articlesForCategory;
		if (cat == ArticleCategory.Photoprint){
			articlesForCategory = UtilXtciPrintArticles.getSupportedPrintArticles(ctx);
		}
		else{
			articlesForCategory = UtilArticles.getArticles(ctx, cat);
		}
		// Sorted by print height in millimetres; categories with the same height compare equal, so
		// only the first one found is kept and the list comes out ascending and free of repeats.
		Set<ArticleCategory> heightForCategory = new TreeSet<>((ac1, ac2) -> Integer.compare(ArticleCategory.getPrintHeightInMM(ac1),  ArticleCategory.getPrintHeightInMM(ac2)));
		for (int articleId : articlesForCategory){
			for (ArticleCategory articleCat : UtilArticles.getArticleCategories(ctx, articleId)){
				if (ArticleCategory.isPrintHeight(articleCat)){
					heightForCategory.add(articleCat);
				}
			}
		}
		return new ArrayList<>(heightForCategory);
	}

}
