/*
 * Renders one group (page) of a workspace project into a preview bitmap, saves it as a PNG in that
 * project's temporary data source, and decodes it again later for display. renderPreview draws the
 * group through PRE_Cewe and records the saved image Id in an insertion-ordered map. That map is
 * keyed by project id, article name and either a group id or an image id. getGroupBitmap and
 * getPrintBitmap add entries, and getNextBitmapWithProjectId walks them in the order they were
 * added. A cache of lightweight per-project models keeps the data source pool, model kind, article
 * ids and temp source, so lookups reload a project only when no model exists for it. destroy
 * deletes the preview folder from every cached project's temp source, and it acts only once.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.util.Pair;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaSVGCalendarium;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.benchmark.StopWatch;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DS;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class PPE_Fulfillment
{
	/**
	 * Folder inside each project's temporary data source that holds the PNG previews; destroy
	 * deletes this folder.
	 */
	private final Path mTmpPreviewPath = Path.create("previewFulfillment");
	/**
	 * Maps each preview key to its stored image Id in insertion order; a null value means a render
	 * began but its PNG was not saved.
	 */
	private LinkedHashMap<PreviewIdentifier, Id> mPreviews;
	private UIController mController;
	private IGraphics mGraphics;
	private int mWidth;
	private int mHeight;
	/**
	 * Created on the first call of getNextBitmapWithProjectId and never reset; a LinkedHashMap key
	 * iterator fails fast when new keys are added, so every preview must be added before that
	 * first call.
	 */
	private Iterator<PreviewIdentifier> mPreviewIterator;
	/**
	 * Filled by getProject and getLightweightModel and emptied by destroy.
	 */
	private Map<String, LightWeightProjectModel> mModelMap;
	private Map<String, String> mPrjIdToArticleName;
	/**
	 * Holds only the most recently loaded project; asking for any other id replaces it.
	 */
	private CWProject<? extends ProjectDocument> mCurrentProject;
	/**
	 * Set by the first destroy, so any later destroy does nothing.
	 */
	private boolean mAlreadyDestroyed;

	public PPE_Fulfillment(UIController controller)
	{
		mController = controller;
		mGraphics = controller.getGraphicsForEngines();
		mPreviews = new LinkedHashMap<>();
		mPrjIdToArticleName = new HashMap<>();
		mModelMap = new HashMap<>();
		recalculateSize();
		mAlreadyDestroyed = false;
	}

	public void recalculateSize()
	{
		// Width is 90 % of the controller width, for example 900 for a width of 1000;
		// UIProperties.pix receives 75, 65 and 40 % of the height, which is 600, 520 and 320 for a
		// height of 800. Call this again after the controller is resized, because every render and
		// decode uses these sizes.
		mWidth = (int) (mController.getWidth() * 0.9f);
		mHeight = UIProperties.pix((int) (mController.getHeight() * 0.75f),
				(int) (mController.getHeight() * 0.65f),
				(int) (mController.getHeight() * 0.4f));
	}

	public int getPreviewHeight()
	{
		return mHeight;
	}

	public int getPreviewWidth()
	{
		return mWidth;
	}

	/**
	 * lazyloads the project from uri and returns it
	 * @param prjId
	 * @return
	 */
	private CWProject<? extends ProjectDocument> getProject(String prjId)
	{
		// The cached project is reused only when its id matches, so switching back and forth
		// between two ids reloads each project every time.
		if(mCurrentProject != null && mCurrentProject.getId().equals(prjId))
		{
			return mCurrentProject;
		}
		else
		{
			mCurrentProject = mController.getWorkspace().load(prjId).get();

			LoggerFactory.getLogger(getClass()).info("Changed current project");

			// Registers a model the first time a project is loaded, so later metadata lookups can
			// be served from mModelMap.
			if(!mModelMap.containsKey(mCurrentProject.getId()))
			{
				mModelMap.put(mCurrentProject.getId(), new LightWeightProjectModel(mCurrentProject.getDSPool(),
						mCurrentProject.getProjectModelKind(), mCurrentProject.getArticleIds(),
						mCurrentProject.getTmp()));
			}
			return mCurrentProject;
		}
	}

	DataSourcePool getProjectDatasourcePool(String prjId)
	{
		// Returns null when no model can be built for the id.
		LightWeightProjectModel model = getLightweightModel(prjId);
		if(model == null)
		{
			return null;
		}
		else
		{
			return model.dsPool;
		}
	}

	private LightWeightProjectModel getLightweightModel(String prjId)
	{
		// On a miss, getProject already registers a model under the loaded project's own id; the
		// put below stores an equal model under prjId exactly as it was given.
		if(mModelMap.get(prjId) == null)
		{
			CWProject<? extends ProjectDocument> prj = getProject(prjId);
			if(prj != null)
			{
				mModelMap.put(prjId, new LightWeightProjectModel(prj.getDSPool(),
						prj.getProjectModelKind(), prj.getArticleIds(),
						prj.getTmp()));
			}
		}
		return mModelMap.get(prjId);
	}

	/**
	 * Draws one group into a new mWidth x mHeight bitmap and stores a PNG copy under a
	 * GroupPreviewIdentifier. The in-memory bitmap is returned even when saving fails.
	 */
	private IBitmap renderPreview(String prjId, GroupId grpId)
	{
		final CWProject<? extends ProjectDocument> project = getProject(prjId);

		GroupPreviewIdentifier id = GroupPreviewIdentifier.from(project.getId(), getArticleName(project.getId()), grpId);

		// preinsert the key to keep the ordering
		mPreviews.put(id, null);

		LoggerFactory.getLogger(PPE_Fulfillment.class).debug("#123 starting to render Preview for {}", grpId);
		StopWatch sw = new StopWatch().start();

		final AreaHelper areaHelper = AreaHelper.CreateWithProject(project);

		// Images are looked up in the global VFS pool merged with the project's own pool.
		final ImageController imageController = ImageController.create(mGraphics, DataSourcePool.merge(mController
						.getGlobalVFSPool(),
				project.getDSPool()));

		final PRE_Cewe preCewe = new PRE_Cewe(mController, imageController, areaHelper, null);
		preCewe.setProject(project);
		// The preview hides empty image placeholders but still draws the borders of empty areas.
		preCewe.setEmptyPlaceholdersEnabled(false);
		preCewe.setEmptyBordersEnabled(true);
		IBitmap bitmap = mGraphics.createBitmap(mWidth, mHeight);
		ICanvas canvas = mGraphics.createCanvas(bitmap);
		Group grp = project.getModel().get().getGroup(grpId);

		// we want to render the images allways in high quality and not use a low
		// res preview!
		Set<String> hqElements = new TreeSet<>();
		List<Area> areas = grp.getSortedAreas();
		// Only areas with an SVG, drawing or calendarium abstraction are added to the
		// high-resolution set by id; all other areas keep the renderer's default path.
		for(Area a : areas)
		{
			if(a.hasAbstraction(AreaSVG.class))
			{
				hqElements.add(a.getId());
			}
			else if(a.hasAbstraction(AreaDrawing.class))
			{
				hqElements.add(a.getId());
			}
			else if(a.hasAbstraction(AreaSVGCalendarium.class))
			{
				hqElements.add(a.getId());
			}
		}
		preCewe.setElementsToDrawInHighRes(hqElements);
		// The model kind decides the layout: cwmobilecase uses a product preview engine, books get
		// side margins, and every other kind draws the group at the full preview size.
		if(project.getProjectModelKind().equals("cwcalendar"))
		{
			preCewe.drawGroupPreview(canvas, grp.getId(), mWidth, mHeight, ProjectSpecifics.createArtworkDrawer(mController, mGraphics, project, grpId), null);
		}
		else if(project.getProjectModelKind().equals("cwmobilecase"))
		{
			// draw a custom preview without product lookandfeel
			ProjectSpecifics.createProductPreviewEngine(mController, preCewe, project).render(canvas, mWidth, mHeight);
		}
		else if(project.getProjectModelKind().equals("cwbook") || project.getProjectModelKind().equals("cwpurebook"))
		{
			// For a width of 900 the margin is (int)(90.0) / 2 = 45, so the group is drawn 810
			// wide and shifted 45 to the right, which leaves 45 on each side.
			int margin = (int) (mWidth * 0.1f) / 2;
			// save and restore keep the translate limited to this drawing.
			canvas.save();
			canvas.translate(margin, 0);
			preCewe.drawGroupPreview(canvas, grp.getId(), mWidth - margin * 2, mHeight, ProjectSpecifics.createArtworkDrawer(mController, mGraphics, project, grpId), null);
			canvas.restore();
		}
		else
		{
			preCewe.drawGroupPreview(canvas, grp.getId(), mWidth, mHeight, ProjectSpecifics.createArtworkDrawer(mController, mGraphics, project, grpId), null);
		}
		// The renderer is destroyed as soon as drawing finishes, before the PNG is encoded.
		preCewe.destroy();

		// create temp file and save the preview there so that GC can destroy the original bitmap
		Path imgPath = Path.createChild(mTmpPreviewPath, UUID.randomUUID().toString() + ".png");

		// If encoding at quality 100 fails, the error is logged and the key keeps its null value.
		if(UtilBitmap.encodeBitmap(bitmap, project.getTmp(), imgPath, IGraphics.IImageFormat.PNG, 100).logErr().isOk())
		{
			// Putting the resolved Id on the existing key replaces the null value without moving
			// the key in the iteration order.
			Id id2 = DS.resolveId(project.getTmp(), imgPath).assertOk().get();
			mPreviews.put(id, id2);
			LoggerFactory.getLogger(PPE_Fulfillment.class).debug("#123 added {} to previews", getArticleName(project.getId()));
			LoggerFactory.getLogger(PPE_Fulfillment.class).debug("#123 finished rendering Preview for {} in {} ms", grpId, sw.stop().getAsMilliseconds());
		}

		return bitmap;
	}

	/**
	 * An absent key triggers a render. A present key is decoded from the project's pool, scaled to
	 * fit inside the preview size, and a failed decode leads to a fresh render.
	 */
	public IBitmap getGroupBitmap(String prjId, GroupId id)
	{
		GroupPreviewIdentifier groupPreviewIdentifier = GroupPreviewIdentifier.from(prjId,
				getArticleName(prjId), id);
		if(!mPreviews.containsKey(groupPreviewIdentifier))
		{
			return renderPreview(prjId, id);
		}
		final Id imageId = mPreviews.get(groupPreviewIdentifier);

		Result<IBitmap, DecErr> result = UtilBitmap
				.decodeBitmap(mGraphics, getProjectDatasourcePool(prjId), imageId,
						Scale.scaleToFitInside(mWidth, mHeight));
		if(result.isOk())
		{
			return result.get();
		}
		else
		{
			// hmm, that should not normally happen! but we are not sure, if previews come from mem or disk
			return renderPreview(prjId, id);
		}
	}

	/**
	 * Decodes an existing project image rather than a rendered group. On success it registers the
	 * image under an ImageIdentifier built from the Id's last segment, and only the first time.
	 * Returns null when the project has no model or decoding fails.
	 */
	public IBitmap getPrintBitmap(final String prjId, Id imageId)
	{
		final DataSourcePool datasourcePool = getProjectDatasourcePool(prjId);
		if(datasourcePool != null)
		{
			Result<IBitmap, DecErr> result = UtilBitmap.decodeBitmap(mGraphics, datasourcePool, imageId,
					Scale.scaleToFitInside(mWidth, mHeight));

			if(result.isOk())
			{
				ImageIdentifier imageIdentifier = ImageIdentifier.from(prjId,
						getArticleName(prjId), imageId.getLastSegment());
				if(!mPreviews.containsKey(imageIdentifier))
				{
					// we didn't have these previews before
					LoggerFactory.getLogger(PPE_Fulfillment.class).debug("#123 added Print Bitmap to previews");
					mPreviews.put(imageIdentifier, imageId);
				}
				return result.get();
			}
		}
		return null;
	}

	/**
	 * Decodes like getPrintBitmap but does not register anything; returns null when there is no
	 * pool or decoding fails.
	 */
	private IBitmap getBitmapFromProject(String prjId, Id id)
	{
		DataSourcePool datasourcePool = getProjectDatasourcePool(prjId);
		if(datasourcePool != null)
		{

			Result<IBitmap, DecErr> decToBitmapResult = UtilBitmap.decodeBitmap(mGraphics, datasourcePool, id,
					Scale.scaleToFitInside(mWidth, mHeight));
			if(decToBitmapResult.isOk())
			{
				return decToBitmapResult.get();
			}
		}
		return null;
	}

	/**
	 * Returns the next preview in insertion order, paired with its article name rather than the
	 * project id. The bitmap is null when no Id was stored or decoding failed, and the whole
	 * result is null once every key has been returned.
	 */
	public Pair<IBitmap, String> getNextBitmapWithProjectId()
	{
		if(mPreviewIterator == null)
		{
			mPreviewIterator = mPreviews.keySet().iterator();
		}
		if(mPreviewIterator.hasNext())
		{
			PreviewIdentifier identifier = mPreviewIterator.next();
			String artName = identifier.artName;
			final Id id = mPreviews.get(identifier);
			IBitmap nextBitmap = id != null ? getBitmapFromProject(identifier.prjId, id) : null;
			LoggerFactory.getLogger(PPE_Fulfillment.class).debug("#1234 returning preview for {} with uri {}", artName, id);
			return new Pair<>(nextBitmap, artName);
		}
		return null;
	}

	public int getPersistedPreviewCount()
	{
		// Counts every entry, including keys whose value is still null.
		return mPreviews.values().size();
	}

	public String getProjectManagerId(String prjId)
	{
		// Returns the project's model kind string, such as "cwbook", or null when no model exists.
		LightWeightProjectModel model = getLightweightModel(prjId);
		if(model != null)
		{
			return model.projectModelKind;
		}

		return null;
	}

	public int getArticleId(String prjId)
	{
		// Returns the first article id, or 0 when there is no model or the list is empty.
		LightWeightProjectModel model = getLightweightModel(prjId);
		if(model != null)
		{
			if(model.getArticleIds().size() > 0)
			{
				return model.getArticleIds().get(0);
			}
		}

		return 0;
	}

	public void destroy()
	{
		// prevent from doing double destroy (only one destroy is allowed)
		if(!mAlreadyDestroyed)
		{
			// Every key is in mModelMap here, so getLightweightModel answers from the cache
			// without loading anything; failed deletes are only logged.
			for(String key : mModelMap.keySet())
			{
				DS.delete(getLightweightModel(key).dsTmp, mTmpPreviewPath).logErr();
			}
			mModelMap.clear();
			mAlreadyDestroyed = true;
		}
	}

	/**
	 * Checks the name cache first. For the kinds cwprintcreative and PHOTO_DESK_XTCI the name is
	 * the app's description of that type; for other kinds it is the editor name of the first
	 * article. Returns null when that article is not found.
	 */
	public String getArticleName(String prjId)
	{
		if(mPrjIdToArticleName.containsKey(prjId))
		{
			return mPrjIdToArticleName.get(prjId);
		}
		else
		{
			String pmo = getProjectManagerId(prjId);
			if(pmo.equals("cwprintcreative") || pmo.equals("PHOTO_DESK_XTCI"))
			{
				return AppLibSpecificsFactory.getAppSpecifics().getDescriptionOfType(pmo, mController.getContext());
			}
			else
			{
				int articleId = getArticleId(prjId);
				try
				{
					CWMResources cwmResources = mController.getCEWE().getModule(CWMResources.class);
					return cwmResources.getFactory().getArticleProvider().getArticleById(articleId).getEditorName();
				}
				catch(EntityNotFoundException e)
				{
					LoggerFactory.getLogger(ViewPrepareProgress.class).debug("failed to retrieve article editor name", e);
				}
			}
		}

		return null;
	}

	public IBitmap getAreaBitmap(String mPrjId, final File sfResFile, final String areaId)
	{
		return null;
	}

	/**
	 * Equality uses project id and article name and also requires the same runtime class, so a
	 * group key and an image key never match each other.
	 */
	private static abstract class PreviewIdentifier
	{
		String prjId;
		String artName;

		@Override
		public boolean equals(Object o)
		{
			if(this == o)
			{
				return true;
			}
			if(o == null || getClass() != o.getClass())
			{
				return false;
			}

			PreviewIdentifier that = (PreviewIdentifier) o;

			if(artName != null ? !artName.equals(that.artName) : that.artName != null)
			{
				return false;
			} else if(prjId != null ? !prjId.equals(that.prjId) : that.prjId != null)
			{
				return false;
			}
			return true;
		}

		@Override
		public int hashCode()
		{
			// With artName null and prjId "p" the hash is 31 * 0 + 112 = 112.
			int result = artName != null ? artName.hashCode() : 0;
			result = 31 * result + (prjId != null ? prjId.hashCode() : 0);
			return result;
		}
	}

	/**
	 * Adds the group id to the base key's equality and hash.
	 */
	private static class GroupPreviewIdentifier extends PreviewIdentifier
	{
		GroupId grpId;

		private GroupPreviewIdentifier()
		{}

		static GroupPreviewIdentifier from(String prjId, String name, GroupId grpId)
		{
			GroupPreviewIdentifier groupIdentifier = new GroupPreviewIdentifier();
			groupIdentifier.prjId = prjId;
			groupIdentifier.artName = name;
			groupIdentifier.grpId = grpId;

			return groupIdentifier;
		}

		@Override
		public boolean equals(Object o)
		{
			if(this == o)
			{
				return true;
			}
			if(!(o instanceof GroupPreviewIdentifier))
			{
				return false;
			}
			if(!super.equals(o))
			{
				return false;
			}

			GroupPreviewIdentifier that = (GroupPreviewIdentifier) o;

			if(grpId != null ? !grpId.equals(that.grpId) : that.grpId != null)
			{
				return false;
			}
			return true;
		}

		@Override
		public int hashCode()
		{
			int result = super.hashCode();
			result = 31 * result + (grpId != null ? grpId.hashCode() : 0);
			return result;
		}
	}

	/**
	 * Adds the image id, the last path segment of the image Id, to the base key's equality and
	 * hash.
	 */
	private static class ImageIdentifier extends PreviewIdentifier
	{
		String imgId;

		private ImageIdentifier()
		{}

		static ImageIdentifier from(String prjId, String name, String imgId)
		{
			ImageIdentifier imageIdentifier = new ImageIdentifier();
			imageIdentifier.prjId = prjId;
			imageIdentifier.artName = name;
			imageIdentifier.imgId = imgId;

			return imageIdentifier;
		}

		@Override
		public boolean equals(Object o)
		{
			if(this == o)
			{
				return true;
			}
			if(!(o instanceof ImageIdentifier))
			{
				return false;
			}
			if(!super.equals(o))
			{
				return false;
			}

			ImageIdentifier that = (ImageIdentifier) o;

			if(imgId != null ? !imgId.equals(that.imgId) : that.imgId != null)
			{
				return false;
			}
			return true;
		}

		@Override
		public int hashCode()
		{
			int result = super.hashCode();
			result = 31 * result + (imgId != null ? imgId.hashCode() : 0);
			return result;
		}
	}

	/**
	 * Holds the project data still needed after the project stops being the cached current one:
	 * the pool for decoding, the model kind and article ids for names, and the temp source for
	 * cleanup in destroy.
	 */
	private class LightWeightProjectModel
	{
		DataSourcePool dsPool;
		String projectModelKind;
		DataSource dsTmp;
		private List<Integer> articleIds;

		LightWeightProjectModel(DataSourcePool dsPool, String projectModelKind, List<Integer> articleIds, DataSource dsTmp)
		{
			this.dsPool = dsPool;
			this.projectModelKind = projectModelKind;
			this.articleIds = articleIds;
			this.dsTmp = dsTmp;
		}

		public List<Integer> getArticleIds()
		{
			return articleIds;
		}
	}
}
