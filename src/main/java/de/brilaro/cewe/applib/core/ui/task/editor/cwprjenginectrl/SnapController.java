/*
 * Snaps an area that is being dragged or resized in a page editor onto guide lines, then writes
 * the snapped coordinates back into the caller's RefFloat pair. Each gesture builds one list of
 * vertical and horizontal guide lines from the group's cut plane and from other user image or HTML
 * areas, then caches and reuses it on later calls. moveToSnap, scaleSideToSnap and
 * scaleCornerToSnap each find the closest line per axis within a scale-adjusted threshold. They
 * keep the result as an ActiveSnap per axis, with a hysteresis rule, so a snap is not replaced
 * while the same position keeps matching. Callers read the current snaps through getActiveSnapX/Y
 * and call clearSnaps between gestures so the cached lines are rebuilt.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl;

import android.view.animation.AnimationUtils;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController.SnapLineType.Type;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.core.lang.RefFloat;
import de.brilaro.core.math.UtilMath;
import de.brilaro.core.math.Vec2f;

import java.util.ArrayList;
import java.util.List;

public class SnapController
{


	/**
	 * Snap radius in density-independent pixels; the constructor converts it to screen pixels
	 * once.
	 */
	private static final float SNAPPING_DISTANCE_DIP = 6f;
	private final int mSnapDistance;
	/**
	 * Scratch matrix and rect shared by the snap-line builders and moveToSnap, so their use must
	 * not overlap within one call.
	 */
	private final IMatrix mTmpMatrix1;
	private final RectF mTmpRectF = new RectF();
	private ProjectDocument mProject;
	private ActiveSnap mActiveSnapX;
	private ActiveSnap mActiveSnapY;
	private boolean mEnabled = true;
	/**
	 * Guide lines built on the first snap call of a gesture and reused until clearSnaps; moving
	 * and scaling build different lists but share this cache.
	 */
	private List<SnapLineType> mCachedTestingSnaps;


	public SnapController(ProjectDocument project,IGraphics graphics)
	{
		this.mProject = project;
		mSnapDistance = UIProperties.dipToPix(SNAPPING_DISTANCE_DIP);
		mTmpMatrix1 = graphics.createMatrix();
	}

	/**
	 * Only swaps the document; lines already cached for the old document stay until clearSnaps.
	 */
	public void setProject (ProjectDocument project)
	{
		this.mProject = project;
	}

	/**
	 * Ends a gesture: drops both axis snaps and the cached lines, so the next snap call rebuilds
	 * lines from the current document.
	 */
	public void clearSnaps ()
	{
		mActiveSnapX = null;
		mActiveSnapY = null;
		mCachedTestingSnaps = null;
	}

	/**
	 * Returns the last found snap, or null if snapping is disabled
	 */
	public ActiveSnap getActiveSnapX ()
	{
		if (mActiveSnapX == null)
			return null;

		// The stored snap is kept while disabled, so re-enabling makes it visible again without a
		// new search.
		if (!mEnabled)
			return null;

		return mActiveSnapX;
	}

	/**
	 * Returns the last found snap, or null if snapping is disabled
	 */
	public ActiveSnap getActiveSnapY ()
	{
		if (mActiveSnapY == null)
			return null;

		if (!mEnabled)
			return null;

		return mActiveSnapY;
	}

	/**
	 * Snaps a corner whose position is projected onto the line from start to end; the snapped position is written
	 * back into newX and newY
	 */
	public void scaleCornerToSnap (GroupId currentGroupId, String currentAreaId, float scale, Vec2f start, Vec2f end,
								   RefFloat newX, RefFloat newY)
	{

		if (!mEnabled)
			return;

		// The cursor is first projected onto the line through start and end, so snapping tests a
		// point that keeps the corner on the resize diagonal.
		Vec2f pCursor = new Vec2f(newX.get(), newY.get());
		Vec2f perpFoot = UtilMath.closestPointOnLine(pCursor, start, end);

		float perpX = perpFoot.x;
		float perpY = perpFoot.y;

		// Converts the pixel radius into document units; for example, if dipToPix yields 12 px and
		// scale is 2, lines within 6 units match.
		float pixThres = mSnapDistance / scale;

		RefFloat thresX = new RefFloat(pixThres);
		RefFloat thresY = new RefFloat(pixThres);

		ActiveSnap newSnapX = null;
		ActiveSnap newSnapY = null;

		// Scaling uses edge lines only; the list is built on the first call and ignores the
		// current area via currentAreaId.
		List<SnapLineType> snaps = mCachedTestingSnaps;
		if (snaps == null)
		{
			snaps = getSnapsScale(currentGroupId, currentAreaId);
			mCachedTestingSnaps = snaps;
		}

		for (SnapLineType sl : snaps)
		{
			if (sl instanceof SnapLineVer)
			{

				SnapLineVer vl = (SnapLineVer) sl;

				// checkSnapX lowers thresX to each match's distance, so after the loop newSnapX
				// holds the closest vertical line and, on a tie, the earlier one.
				Float snapped = checkSnapX(vl.posX - perpX, thresX, perpX);
				if (snapped != null)
				{
					newSnapX = new ActiveSnap(perpX, perpY, snapped, vl.posX, vl.mark, vl.type);
				}

			}
			else if (sl instanceof SnapLineHor)
			{
				SnapLineHor hl = (SnapLineHor) sl;

				Float snapped = checkSnapY(hl.posY - perpY, thresY, perpY);
				if (snapped != null)
				{
					newSnapY = new ActiveSnap(perpX, perpY, snapped, hl.posY, hl.mark, hl.type);
				}
			}

		}

		// Hysteresis radius of three thresholds; with pixThres 6 an active snap is dropped once
		// the projected cursor is more than 18 units from where it started.
		float hysInPix = pixThres * 3;

		if (newSnapX != null)
		{
			// An existing snap at the same position is kept rather than replaced, so its
			// origNewPosX/Y still mark where the snap first engaged.
			if (mActiveSnapX == null || mActiveSnapX.posArea != newSnapX.posArea)
			{
				mActiveSnapX = newSnapX;
			}
		}
		else
		{
			// With no match this pass, an active snap is released at once.
			if (mActiveSnapX != null && mActiveSnapX.isActive())
			{
				mActiveSnapX = null;
			}
		}

		if (mActiveSnapX != null)
		{
			// Measured from the snap's original cursor position, not from the last call.
			if (Math.abs(mActiveSnapX.origNewPosX - perpX) > hysInPix || Math.abs(mActiveSnapX.origNewPosY - perpY) > hysInPix)
				mActiveSnapX = null;
		}

		if (newSnapY != null)
		{
			if (mActiveSnapY == null || mActiveSnapY.posArea != newSnapY.posArea)
			{
				mActiveSnapY = newSnapY;
			}
		}
		else
		{
			if (mActiveSnapY != null && mActiveSnapY.isActive())
			{
				mActiveSnapY = null;
			}
		}

		if (mActiveSnapY != null)
		{
			if (Math.abs(mActiveSnapY.origNewPosX - perpX) > hysInPix || Math.abs(mActiveSnapY.origNewPosY - perpY) > hysInPix)
				mActiveSnapY = null;
		}

		// A corner can follow only one axis along the diagonal; the axis whose snapped value lies
		// nearer to the end point's coordinate wins, and the other is dropped.
		if (mActiveSnapX != null && mActiveSnapX.isActive() && mActiveSnapY != null && mActiveSnapY.isActive())
		{
			float distX = Math.abs(mActiveSnapX.posArea - end.x);
			float distY = Math.abs(mActiveSnapY.posArea - end.y);
			if (distX < distY)
			{
				mActiveSnapY = null;
			}
			else
			{
				mActiveSnapX = null;
			}
		}

		//calc x-y to map the vector-lines
		if (mActiveSnapX != null && mActiveSnapX.isActive())
		{
			// Slides along the start-end line to the snapped x; e.g. start (0,0), end (100,50),
			// snap at x 120 gives offset 0.5 × 20 = 10, so y becomes 60.
			float offset = (end.y - start.y) / (end.x - start.x) * (mActiveSnapX.posArea - end.x);
			newX.set(mActiveSnapX.posArea);
			newY.set(end.y + offset);
		}
		else if (mActiveSnapY != null && mActiveSnapY.isActive())
		{
			float offset = (end.x - start.x) / (end.y - start.y) * (mActiveSnapY.posArea - end.y);
			newX.set(end.x + offset);
			newY.set(mActiveSnapY.posArea);
		}

	}

	/**
	 * Snaps a side position; the snapped position is written back into newX and newY
	 */
	public void scaleSideToSnap (GroupId currentGroupId, String currentAreaId, float scale, RefFloat newX, RefFloat newY)
	{
		if (!mEnabled)
			return;

		// Unlike the corner case, the raw cursor is tested and each axis is snapped on its own, so
		// both x and y may change.
		float pnX = newX.get();
		float pnY = newY.get();

		float pixThres = mSnapDistance / scale;

		RefFloat thresX = new RefFloat(pixThres);
		RefFloat thresY = new RefFloat(pixThres);

		ActiveSnap newSnapX = null;
		ActiveSnap newSnapY = null;

		List<SnapLineType> snaps = mCachedTestingSnaps;
		if (snaps == null)
		{
			snaps = getSnapsScale(currentGroupId, currentAreaId);
			mCachedTestingSnaps = snaps;
		}

		for (SnapLineType sl : snaps)
		{
			if (sl instanceof SnapLineVer)
			{

				SnapLineVer vl = (SnapLineVer) sl;

				Float snapped = checkSnapX(vl.posX - pnX, thresX, pnX);
				if (snapped != null)
				{
					newSnapX = new ActiveSnap(pnX, pnY, snapped, vl.posX, vl.mark, vl.type);
				}

			}
			else if (sl instanceof SnapLineHor)
			{
				SnapLineHor hl = (SnapLineHor) sl;

				Float snapped = checkSnapY(hl.posY - pnY, thresY, pnY);
				if (snapped != null)
				{
					newSnapY = new ActiveSnap(pnX, pnY, snapped, hl.posY, hl.mark, hl.type);
				}
			}

		}
		float hysInPix = pixThres*3;

		if (newSnapX != null)
		{
			if (mActiveSnapX == null || mActiveSnapX.posArea != newSnapX.posArea)
			{
				mActiveSnapX = newSnapX;
			}
		}
		else
		{
			if (mActiveSnapX != null && mActiveSnapX.isActive())
			{
				mActiveSnapX = null;
			}
		}

		if (mActiveSnapX != null)
		{
			if (Math.abs(mActiveSnapX.origNewPosX - pnX) > hysInPix || Math.abs(mActiveSnapX.origNewPosY - pnY) > hysInPix)
				mActiveSnapX = null;
		}

		if (newSnapY != null)
		{
			if (mActiveSnapY == null || mActiveSnapY.posArea != newSnapY.posArea)
			{
				mActiveSnapY = newSnapY;
			}
		}
		else
		{
			if (mActiveSnapY != null && mActiveSnapY.isActive())
			{
				mActiveSnapY = null;
			}
		}

		if (mActiveSnapY != null)
		{
			if (Math.abs(mActiveSnapY.origNewPosX - pnX) > hysInPix || Math.abs(mActiveSnapY.origNewPosY - pnY) > hysInPix)
				mActiveSnapY = null;
		}

		// Both axes may apply together here, since a side position is not bound to a diagonal.
		if (mActiveSnapX != null && mActiveSnapX.isActive())
		{
			newX.set(mActiveSnapX.posArea);
		}

		if (mActiveSnapY != null && mActiveSnapY.isActive())
		{
			newY.set(mActiveSnapY.posArea);
		}

	}

	/**
	 * Snaps the top-left position of a moving area by testing its rotated bounds and center against the snap lines;
	 * the snapped position is written back into newX and newY
	 */
	public void moveToSnap (GroupId currentGroupId, float scale, Area movingArea, RefFloat newX, RefFloat newY)
	{

		if (!mEnabled)
			return;

		float pnX = newX.get();
		float pnY = newY.get();

		float pixThres = mSnapDistance / scale;

		RefFloat thresX = new RefFloat(pixThres);
		RefFloat thresY = new RefFloat(pixThres);

		ActiveSnap newSnapX = null;
		ActiveSnap newSnapY = null;

		// The lines must be built before mTmpRectF is filled below, because getSnapsMove reuses
		// the same scratch matrix and rect for every other area.
		List<SnapLineType> snaps = mCachedTestingSnaps;
		if (snaps == null)
		{
			snaps = getSnapsMove(currentGroupId, movingArea.getId());
			mCachedTestingSnaps = snaps;
		}

		// Places the area at the candidate top-left, rotated about its own center; mapRect then
		// yields the axis-aligned bounds of the rotated area in mTmpRectF.
		mTmpMatrix1.setTranslate(pnX, pnY);
		mTmpMatrix1.postRotate(movingArea.getRotation(), pnX + movingArea.getWidth() / 2f, pnY + movingArea.getHeight() / 2f);
		mTmpRectF.set(0, 0, movingArea.getWidth(), movingArea.getHeight());
		mTmpMatrix1.mapRect(mTmpRectF);

		for (SnapLineType sl : snaps)
		{
			if (sl instanceof SnapLineVer)
			{
				SnapLineVer vl = (SnapLineVer) sl;

				if (vl.type == Type.BOUNDS || vl.type == Type.BOTH)
				{
					Float snapped = checkSnapX(vl.posX - mTmpRectF.left, thresX, pnX);
					if (snapped != null)
					{
						newSnapX = new ActiveSnap(pnX, pnY, snapped, vl.posX, vl.mark, vl.type);
					}

					// The right edge is tested after the left one against the lowered threshold,
					// so it only wins if strictly closer.
					snapped = checkSnapX(vl.posX - (mTmpRectF.left + mTmpRectF.width()), thresX, pnX);

					if (snapped != null)
					{
						newSnapX = new ActiveSnap(pnX, pnY, snapped, vl.posX, vl.mark, vl.type);
					}
				}

				// CENTER lines match only the area's center, BOUNDS lines only its edges, and BOTH
				// lines match all three.
				if (vl.type == Type.CENTER || vl.type == Type.BOTH)
				{
					Float snapped = checkSnapX(vl.posX - (mTmpRectF.left + mTmpRectF.width() / 2f), thresX, pnX);
					if (snapped != null)
					{
						newSnapX = new ActiveSnap(pnX, pnY, snapped, vl.posX, vl.mark, vl.type);
					}
				}
			}
			else if (sl instanceof SnapLineHor)
			{

				SnapLineHor hl = (SnapLineHor) sl;

				if (hl.type == Type.BOUNDS || hl.type == Type.BOTH)
				{
					Float snapped = checkSnapY(hl.posY - mTmpRectF.top, thresY, pnY);
					if (snapped != null)
					{
						newSnapY = new ActiveSnap(pnX, pnY, snapped, hl.posY, hl.mark, hl.type);
					}

					snapped = checkSnapY(hl.posY - (mTmpRectF.top + mTmpRectF.height()), thresY, pnY);
					// Keeps the earlier candidate when the bottom edge misses, like the if-blocks
					// used elsewhere.
					newSnapY = snapped == null ? newSnapY : new ActiveSnap(pnX, pnY, snapped.floatValue(), hl.posY, hl.mark, hl.type);
				}

				if (hl.type == Type.CENTER || hl.type == Type.BOTH)
				{
					Float snapped = checkSnapY(hl.posY - (mTmpRectF.top + mTmpRectF.height() / 2f), thresY, pnY);
					if (snapped != null)
					{
						newSnapY = new ActiveSnap(pnX, pnY, snapped, hl.posY, hl.mark, hl.type);
					}
				}
			}
		}
		float hysInPix = pixThres * 3;

		if (newSnapX != null)
		{
			if (mActiveSnapX == null || mActiveSnapX.posArea != newSnapX.posArea)
			{
				mActiveSnapX = newSnapX;
			}
		}
		else
		{
			if (mActiveSnapX != null && mActiveSnapX.isActive())
			{
				mActiveSnapX = null;
			}
		}

		if (mActiveSnapX != null)
		{
			if (Math.abs(mActiveSnapX.origNewPosX - pnX) > hysInPix || Math.abs(mActiveSnapX.origNewPosY - pnY) > hysInPix)
				mActiveSnapX = null;
		}

		if (newSnapY != null)
		{
			if (mActiveSnapY == null || mActiveSnapY.posArea != newSnapY.posArea)
			{
				mActiveSnapY = newSnapY;
			}
		}
		else
		{
			if (mActiveSnapY != null && mActiveSnapY.isActive())
			{
				mActiveSnapY = null;
			}
		}

		if (mActiveSnapY != null)
		{
			if (Math.abs(mActiveSnapY.origNewPosX - pnX) > hysInPix || Math.abs(mActiveSnapY.origNewPosY - pnY) > hysInPix)
				mActiveSnapY = null;
		}

		// Writes back the top-left, not the edge or center that matched, because the snapped value
		// already includes the edge offset.
		if (mActiveSnapX != null && mActiveSnapX.isActive())
		{
			newX.set(mActiveSnapX.posArea);
		}

		if (mActiveSnapY != null && mActiveSnapY.isActive())
		{
			newY.set(mActiveSnapY.posArea);
		}


	}

	/**
	 * Returns the snapped x as pnX plus diff when |diff| is under the current threshold, else
	 * null; a hit also tightens the threshold so later lines must be closer.
	 */
	private Float checkSnapX (float diff, RefFloat thres, float pnX)
	{
		float absDiff = Math.abs(diff);
		if (absDiff < thres.get())
		{
			thres.set(absDiff);
			float snapped;
			if (diff < 0)
				snapped = pnX - absDiff;
			else
				snapped = pnX + absDiff;

			// Since isActive in the shown ActiveSnap returns true, a matching position still
			// returns the snapped value.
			if (mActiveSnapX != null)
			{
				if (mActiveSnapX.posArea == snapped)
				{
					if (mActiveSnapX.isActive())
						return snapped;
					else
						return null;
				}
				else
					return snapped;
			}
			else
			{
				return snapped;
			}
		}
		return null;
	}

	/**
	 * Same rule as checkSnapX for the y axis, comparing against mActiveSnapY.
	 */
	private Float checkSnapY (float diff, RefFloat thres, float pnY)
	{
		float absDiff = Math.abs(diff);
		if (absDiff < thres.get())
		{
			thres.set(absDiff);
			float snapped;
			if (diff < 0)
				snapped = pnY - absDiff;
			else
				snapped = pnY + absDiff;

			if (mActiveSnapY != null)
			{
				if (mActiveSnapY.posArea == snapped)
				{
					if (mActiveSnapY.isActive())
						return snapped;
					else
						return null;
				}
				else
					return snapped;
			}
			else
			{
				return snapped;
			}
		}
		return null;
	}

	/**
	 * Builds move guides: cut-plane centers, quarter lines of its halves, and the edges and
	 * centers of other user image or HTML areas that lie inside the safe plane.
	 */
	private List<SnapLineType> getSnapsMove (GroupId currentGroupId, String currentAreaId)
	{
		List<SnapLineType> map = new ArrayList<SnapLineType>();
		Group group = mProject.getGroup(currentGroupId);
		// Uses the first plane matched by each category condition, so the group needs at least one
		// cut and one safe plane or get(0) throws.
		Plane cutPlane = group.filterPlanes(new AbsBarController.CategoryAndCond(PlaneCategory.CUT, PlaneCategory.FULL)).get(0);
		Plane safePlane = group.filterPlanes(new AbsBarController.CategoryAndCond(PlaneCategory.SAFE, PlaneCategory.FULL)).get(0);

		RectF cutRect = cutPlane.getInset().asRectF();
		RectF safeRect = safePlane.getInset().asRectF();

		List<Vec2f> tmpMarks;
		tmpMarks = getLines(cutRect);
		//vertical center of the cut plane
		map.add(new SnapLineVer(tmpMarks, Type.BOTH, cutRect.centerX()));

		RectF rtmp = new RectF(cutRect);
		//vertical line at the center of the left half
		rtmp.right = cutRect.centerX();
		map.add(new SnapLineVer(getLines(rtmp), Type.CENTER, rtmp.centerX()));
		//vertical line at the center of the right half
		rtmp = new RectF(cutRect);
		rtmp.left = cutRect.centerX();
		map.add(new SnapLineVer(getLines(rtmp), Type.CENTER, rtmp.centerX()));
		//horizontal center of the cut plane
		map.add(new SnapLineHor(tmpMarks, Type.BOTH, cutRect.centerY()));

		// Areas are visited in getSortedAreas order; only this order sets which line wins a tie.
		for (Area area : group.getSubGroup(SubGroupId.USER()).getSortedAreas())
		{
			//skip self
			if (currentAreaId != null && area.getId().equals(currentAreaId))
				continue;

			// Only image or HTML areas produce guides.
			if (!area.hasAbstraction(AreaImage.class) && !area.hasAbstraction(AreaHtml.class))
				continue;

			// Areas with a fixed top-left or fixed size are left out as guide sources.
			if (area.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_TOP_LEFT) || area.getMarkerHelper().getRestrictions()
					.has(Markers.AreaRestrictionFlag.FIXED_WIDTH_HEIGHT))
				continue;

			// Uses the axis-aligned bounds of the rotated area, so the guides for a rotated area
			// follow its bounding box, not its tilted edges.
			mTmpMatrix1.setTranslate(area.getLeft(), area.getTop());
			mTmpMatrix1.postRotate(area.getRotation(), area.getLeft() + area.getWidth() / 2f, area.getTop() + area.getHeight() / 2f);

			mTmpRectF.set(0, 0, area.getWidth(), area.getHeight());
			mTmpMatrix1.mapRect(mTmpRectF);

			tmpMarks = getLines(mTmpRectF);
			addSnapLineVer(safeRect, map, tmpMarks, Type.BOUNDS, mTmpRectF.left);
			//add vertical center
			addSnapLineVer(safeRect, map, tmpMarks, Type.CENTER, mTmpRectF.left + mTmpRectF.width() / 2f);
			addSnapLineVer(safeRect, map, tmpMarks, Type.BOUNDS, mTmpRectF.left + mTmpRectF.width());

			addSnapLineHor(safeRect, map, tmpMarks, Type.BOUNDS, mTmpRectF.top);
			//add horizontal center
			addSnapLineHor(safeRect, map, tmpMarks, Type.CENTER, mTmpRectF.top + mTmpRectF.height() / 2f);
			addSnapLineHor(safeRect, map, tmpMarks, Type.BOUNDS, mTmpRectF.top + mTmpRectF.height());

		}

		return map;
	}

	/**
	 * Drops a line whose x lies outside the safe rect; the edges count as inside.
	 */
	private void addSnapLineVer (RectF safeRect, List<SnapLineType> list, List<Vec2f> marks, Type fromBounds, float posPix)
	{
		//ensure that marks are within safe plane only
		if ((posPix < safeRect.left) || (posPix > safeRect.right))
			return;
		list.add(new SnapLineVer(marks, fromBounds, posPix));
	}

	private void addSnapLineHor (RectF safeRect, List<SnapLineType> list, List<Vec2f> marks, Type fromBounds, float posPix)
	{
		//ensure that marks are within safe plane only
		if ((posPix < safeRect.top) || (posPix > safeRect.bottom))
			return;
		list.add(new SnapLineHor(marks, fromBounds, posPix));
	}

	/**
	 * Builds scale guides: only the two cut-plane centers plus the outer edges of the same
	 * filtered areas as for moving, with no area centers.
	 */
	private List<SnapLineType> getSnapsScale (GroupId currentGroupId, String currentAreaId)
	{
		List<SnapLineType> map = new ArrayList<SnapLineType>();
		Group group = mProject.getGroup(currentGroupId);
		Plane cutPlane = group.filterPlanes(new AbsBarController.CategoryAndCond(PlaneCategory.CUT, PlaneCategory.FULL)).get(0);
		Plane safePlane = group.filterPlanes(new AbsBarController.CategoryAndCond(PlaneCategory.SAFE, PlaneCategory.FULL)).get(0);

		RectF cutRect = cutPlane.getInset().asRectF();
		RectF safeRect = safePlane.getInset().asRectF();

		List<Vec2f> tmpMarks;
		tmpMarks = getLines(cutRect);
		map.add(new SnapLineVer(tmpMarks, Type.BOTH, cutRect.centerX()));
		map.add(new SnapLineHor(tmpMarks, Type.BOTH, cutRect.centerY()));

		for (Area area : group.getSubGroup(SubGroupId.USER()).getSortedAreas())
		{
			//skip self
			if (currentAreaId != null && area.getId().equals(currentAreaId))
				continue;

			if (!area.hasAbstraction(AreaImage.class) && !area.hasAbstraction(AreaHtml.class))
				continue;

			if (area.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_TOP_LEFT) || area.getMarkerHelper().getRestrictions()
					.has(Markers.AreaRestrictionFlag.FIXED_WIDTH_HEIGHT))
				continue;

			mTmpMatrix1.setTranslate(area.getLeft(), area.getTop());
			mTmpMatrix1.postRotate(area.getRotation(), area.getLeft() + area.getWidth() / 2f, area.getTop() + area.getHeight() / 2f);

			mTmpRectF.set(0, 0, area.getWidth(), area.getHeight());

			mTmpMatrix1.mapRect(mTmpRectF);
			tmpMarks = getLines(mTmpRectF);
			addSnapLineVer(safeRect, map, tmpMarks, Type.BOUNDS, mTmpRectF.left);
			addSnapLineVer(safeRect, map, tmpMarks, Type.BOUNDS, mTmpRectF.left + mTmpRectF.width());

			addSnapLineHor(safeRect, map, tmpMarks, Type.BOUNDS, mTmpRectF.top);
			addSnapLineHor(safeRect, map, tmpMarks, Type.BOUNDS, mTmpRectF.top + mTmpRectF.height());

		}

		return map;
	}

	/**
	 * Returns eight points as four segments given by endpoint pairs, top, right, bottom and left
	 * edge; an ActiveSnap exposes them via getMark.
	 */
	private List<Vec2f> getLines (RectF rect)
	{
		List<Vec2f> res = new ArrayList<Vec2f>();
		res.add(new Vec2f(rect.left, rect.top));
		res.add(new Vec2f(rect.left + rect.width(), rect.top));
		res.add(new Vec2f(rect.left + rect.width(), rect.top));
		res.add(new Vec2f(rect.left + rect.width(), rect.top + rect.height()));
		res.add(new Vec2f(rect.left + rect.width(), rect.top + rect.height()));
		res.add(new Vec2f(rect.left, rect.top + rect.height()));
		res.add(new Vec2f(rect.left, rect.top + rect.height()));
		res.add(new Vec2f(rect.left, rect.top));

		return res;
	}

	public boolean isEnabled ()
	{
		return mEnabled;
	}

	/**
	 * While disabled the snap methods leave newX and newY unchanged and the getters return null.
	 */
	public void setEnabled (boolean enabled)
	{
		mEnabled = enabled;
	}

	public interface SnapLineType
	{

		/**
		 * Says which part of the moving area a line may match in moveToSnap; the scale methods
		 * ignore it.
		 */
		public enum Type
		{
			CENTER, BOUNDS, BOTH, UNSPECIFIED;
		}
	}

	/**
	 * One engaged snap on one axis, holding the cursor position where it engaged, the snapped area
	 * coordinate and the line it aligns with.
	 */
	public class ActiveSnap
	{
		/**
		 * Start time read from the animation clock.
		 */
		final long started;
		final float origNewPosX;
		final float origNewPosY;
		/**
		 * posArea is the value written back into newX or newY; posSnap is the line position, which
		 * differs from it when an edge or center matched.
		 */
		final float posArea;
		final float posSnap;
		final List<Vec2f> mark;
		final SnapLineType.Type type;

		ActiveSnap (float origNewPosX, float origNewPosY, float posArea, float posSnap, List<Vec2f> mark,
				SnapLineType.Type type)
		{
			this.started = AnimationUtils.currentAnimationTimeMillis();
			this.origNewPosX = origNewPosX;
			this.origNewPosY = origNewPosY;
			this.posArea = posArea;
			this.posSnap = posSnap;
			this.mark = mark;
			this.type = type;
		}

		public float getPosSnap ()
		{
			return posSnap;
		}

		public List<Vec2f> getMark ()
		{
			return mark;
		}

		public Type getType ()
		{
			return type;
		}

		/**
		 * Progress is fixed at 1 and isActive at true, so every stored snap counts as fully
		 * engaged.
		 */
		public float getProgress ()
		{
			return 1;
		}

		public boolean isActive ()
		{
			return true;
		}
	}

	/**
	 * Base for guide lines that holds the outline segments of the rect that produced the line.
	 */
	private abstract class AbsSnap
	{
		final List<Vec2f> mark;

		public AbsSnap (List<Vec2f> mark)
		{
			this.mark = mark;
		}
	}

	/**
	 * A vertical line at posX; SnapLineHor below is its horizontal twin at posY.
	 */
	private class SnapLineVer extends AbsSnap implements SnapLineType
	{
		final Type type;
		final float posX;

		public SnapLineVer (List<Vec2f> mark, Type type, float pos)
		{
			super(mark);
			this.type = type;
			this.posX = pos;
		}
	}

	private class SnapLineHor extends AbsSnap implements SnapLineType
	{
		final Type type;
		final float posY;

		public SnapLineHor (List<Vec2f> mark, Type type, float pos)
		{
			super(mark);
			this.type = type;
			this.posY = pos;
		}
	}
}
