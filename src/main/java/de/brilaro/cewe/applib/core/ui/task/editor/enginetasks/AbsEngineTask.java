package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks;

import android.os.Handler;
import android.os.Looper;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IAbsProjectEngineTask;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

import org.jetbrains.annotations.NotNull;

import std.datasource.DataSourcePool;

/**
 * The internal abstract class which take care behind scene for all external tasks for modifying different issues
 */
public abstract class AbsEngineTask implements IAbsProjectEngineTask<GroupId> {

	protected IGraphics mGraphics;

	//set during #setProject
	//the underlying project
	protected CWProject<? extends ProjectDocument> mProject;

	private boolean mIsInitialized;

	/**
	 * The currently set viewport width.
	 */
	protected int mViewPortWidth;
	/**
	 * The currently set viewport height.
	 */
	protected int mViewPortHeight;

	/**
	 * The view matrix. x translation, y translation and scale
	 */
	protected IMatrix mViewMatrix;
	protected float mViewMatrixS;
	protected float mViewMatrixX;
	protected float mViewMatrixY;


	/**
	 * Scratch buffer shared by every call. mTmpMatrix is also shared, and each method sets it
	 * fully before use, so results are only valid until the next call.
	 */
	protected final float[] mTmpMatrixValuesA = new float[9];

	private IMatrix mTmpMatrix;

	protected final Handler mHandler;

	//the group id which is currently rendered
	protected GroupId mPrjGroupId;


	private Group mPrjGroup;

	private UtilWDYPPM.Orientation mPrjOrientation = UtilWDYPPM.Orientation.DEFAULT;

	//canvas bounds
	private com.brilaro.wdg.RectF mFullRectBleed;
	private com.brilaro.wdg.RectF mFullRectCut;
	private com.brilaro.wdg.RectF mFullRectSafe;


	public AbsEngineTask(IGraphics graphics) {
		mGraphics = graphics;
		mIsInitialized = false;
		// Bound to the main looper whatever thread constructs the task, so onInitialized always
		// runs there.
		mHandler = new Handler(Looper.getMainLooper());
		mTmpMatrix = mGraphics.createMatrix();

	}

	@Override
	public void setViewPort(int w, int h) {
		mViewPortWidth = w;
		mViewPortHeight = h;
		isInitialized();
	}

	@Override
	public void setProjectGroupId(GroupId id) {
		// This is a reference comparison, so an equal but distinct GroupId still resets the group
		// and selection.
		if (id == mPrjGroupId) return;

		GroupId oldId = mPrjGroupId;
		mPrjGroupId = id;
		// Drops the cached group so getGroup loads the group for the new id.
		mPrjGroup = null;

		// Bounds are recomputed for the new group before clearSelection and the subclass hook run.
		invalidate();

		clearSelection();

		onSetProjectGroupId(oldId, mPrjGroupId);
	}

	protected void onSetProjectGroupId(GroupId oldGrp, GroupId newGrp) {

	}

	@Override
	public void invalidate() {
		invalidateBounds();
	}

	@Override
	public void invalidateBounds() {
		mFullRectBleed = null;
		mFullRectCut = null;
		mFullRectSafe = null;
		// Fills the caches right away. If a ValidationException is thrown, the remaining rects
		// stay null and are retried lazily by their getters.
		try {
			getFullRectBleed();
			getFullRectCut();
			getFullRectSafe();
		} catch (ProjectDocument.ValidationException e) { // do not invalidate
		}
	}

	@NotNull
	protected Group getGroup() {
		// Fails early, before the lookup would dereference a null project or query a null id.
		if (mProject == null || mPrjGroupId == null) {
			throw new NullPointerException();
		}
		if (mPrjGroup == null) {
			mPrjGroup = getData().getGroup(mPrjGroupId);
		}

		return mPrjGroup;
	}

	protected final RectF getFullRectSafe() {
		if (mFullRectSafe == null) {
			// Takes the first plane matching SAFE and FULL and fails if the group has none. It
			// always uses the current group id.
			mFullRectSafe = getData().getGroup(mPrjGroupId).filterPlanes(new AbsBarController.CategoryAndCond(PlaneCategory.SAFE, PlaneCategory.FULL)).get(0).getInset().asRectF();
		}
		return mFullRectSafe;
	}

	protected final RectF getFullRectCut() {
		if (mFullRectCut == null) {
			mFullRectCut = getFullRectCut(mPrjGroupId);
		}
		return mFullRectCut;
	}

	public final RectF getFullRectCut(GroupId grpId) {
		return getData().getGroup(grpId).filterPlanes(new AbsBarController.CategoryAndCond(PlaneCategory.CUT, PlaneCategory.FULL)).get(0).getInset().asRectF();
	}

	public final RectF getFullRectBleed() {
		if (mFullRectBleed == null) {
			mFullRectBleed = getFullRectBleed(mPrjGroupId);
		}

		return mFullRectBleed;
	}

	public final RectF getFullRectBleed(GroupId grpId) {
		return getData().getGroup(grpId).filterPlanes(new AbsBarController.CategoryAndCond(PlaneCategory.BLEED, PlaneCategory.FULL)).get(0).getInset().asRectF();
	}


	@Override
	public void setViewMatrix(IMatrix matrix) {
		mViewMatrix = matrix;
		// Reads an Android-style 3x3 row-major matrix: index 0 is x scale, 2 is x translation, 5
		// is y translation. The y scale (index 4) and any skew are ignored, so the view matrix
		// must use uniform scale and no rotation.
		matrix.getValues(mTmpMatrixValuesA);
		mViewMatrixS = mTmpMatrixValuesA[0];
		mViewMatrixX = mTmpMatrixValuesA[2];
		mViewMatrixY = mTmpMatrixValuesA[5];
	}


	@Override
	public void setProject(CWProject project) {
		mPrjGroup = null;
		mProject = project;
		isInitialized();
		if (mPrjGroupId != null) {
			invalidate();
			clearSelection();
		}
	}

	protected final boolean isInitialized() {
		if (mIsInitialized) {
			return true;
		}
		if (mPrjGroupId == null) {
			return false;
		}
		if (mProject == null) {
			return false;
		}
		if (mViewMatrix == null) {
			return false;
		}
		// A viewport under 10 pixels in either dimension counts as not ready yet.
		if (mViewPortWidth < 10 || mViewPortHeight < 10) {
			return false;
		}

		mIsInitialized = true;

		// Posting defers onInitialized until after the current call returns, even on the main
		// thread. It runs once, because mIsInitialized is never reset.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onInitialized();
			}
		});
		return true;
	}

	@Override
	public final GroupId getProjectGroupId() {
		return mPrjGroupId;
	}

	protected final DataSourcePool getVFSPool() {
		return mProject.getDSPool();
	}

	@Override
	public final ProjectDocument getData() {
		return (ProjectDocument) mProject.getModel().get();
	}

	public final CWProject<?> getProject() {
		return mProject;
	}

	@Override
	public boolean needMoreInvalidate() {
		return false;
	}

	/**
	 * converts a canvas x value into a viewport x value
	 */
	protected final float convertWindowXToViewX(float x) {
		// Inverse of the view matrix. With scale 2 and x translation 100, window x 300 maps to
		// (300 - 100) / 2 = 100.
		return (x - mViewMatrixX) / mViewMatrixS;
	}

	/**
	 * converts a canvas y value into a viewport y value
	 */
	protected final float convertWindowYToViewY(float y) {
		return (y - mViewMatrixY) / mViewMatrixS;
	}

	/**
	 * converts the given points in place from screens to rotation viewport coords.
	 *
	 * @param xy +0: x, +1 y, +2 x' and so on
	 */
	protected final void convertRotWindowToView(float[] xy) {
		for (int i = 0; i + 1 < xy.length; i += 2) {
			xy[i] = (xy[i] - mViewMatrixX) / mViewMatrixS;
			xy[i + 1] = (xy[i + 1] - mViewMatrixY) / mViewMatrixS;
		}


		//now rotate the coord backwards, see getMapPointsToWnd for more details
		mTmpMatrix.setRotate(-getProjectRotation(), getFullRectCut().centerX(), getFullRectCut().centerY());
		mTmpMatrix.mapPoints(xy);


	}

	protected int getViewportWidth() {
		return mViewPortWidth;
	}

	protected int getViewportHeight() {
		return mViewPortHeight;
	}

	@Override
	public void destroy() {
	}

	@Override
	public final void setProjectOrientation(UtilWDYPPM.Orientation orientation) {
		if (mPrjOrientation != orientation) {
			// Subclasses are notified only when the orientation actually changes.
			mPrjOrientation = orientation;
			onProjectOrientationChanged(orientation);
		}
	}

	protected final UtilWDYPPM.Orientation getProjectOrientation() {
		return mPrjOrientation;
	}

	public final boolean hasProjectRotation() {
		return UtilWDYPPM.Orientation.hasRotation(mPrjOrientation);
	}

	public final int getProjectRotation() {
		return UtilWDYPPM.Orientation.getRotation(mPrjOrientation);
	}

	protected final boolean isProjectWidthHeightSwapped() {
		return UtilWDYPPM.Orientation.isWidthHeightSwapped(mPrjOrientation);
	}

	protected void onProjectOrientationChanged(UtilWDYPPM.Orientation newO) {

	}




	//=== Project Coordinates But in "WND" Bounds


	public final RectF getBounds(Area area) {
		// Rotates the area around its own center. mapRect then yields the axis-aligned box around
		// the result, so a 100x50 area at 90 degrees gives a 50x100 box with the same center.
		mTmpMatrix.setRotate(area.getRotation(), area.getLeft() + area.getWidth() / 2.0F, area.getTop() + area.getHeight() / 2.0F);
		RectF rect = new RectF(area.getLeft(), area.getTop(), area.getLeft() + area.getWidth(), area.getTop() + area.getHeight());
		mTmpMatrix.mapRect(rect);
		return rect;
	}

	/**
	 * Return the bounds for a given area in WND Coords
	 */
	protected final RectF getBoundsWnd(Area area) {
		RectF rc = getBounds(area);
		// The project rotation is applied around the cut-rect center before the view matrix.
		// Swapping the two would rotate around a point in window coordinates.
		mTmpMatrix.setRotate(getProjectRotation(), getFullRectCut().centerX(), getFullRectCut().centerY());
		mTmpMatrix.mapRect(rc);
		mViewMatrix.mapRect(rc);

		return rc;
	}

	/**
	 * converts the points from project to wnd coordinates
	 *
	 * @param xy +0: x, +1 y, +2 x' and so on
	 */
	protected final void getMapPointsToWnd(float[] xy) {
		//rotate
		mTmpMatrix.setRotate(getProjectRotation(), getFullRectCut().centerX(), getFullRectCut().centerY());
		mTmpMatrix.mapPoints(xy);

		//move
		mViewMatrix.mapPoints(xy);
	}

	//=== end project coordinates but in project rotation bounds


	/**
	 * This method will be called as soon as we have entered a valid viewport and project to work with
	 */
	protected void onInitialized() {

	}

	/**
	 * the minimal size of an area
	 */
	protected final float getAreaMinSize() {
		return 50.0F;
	}
}
