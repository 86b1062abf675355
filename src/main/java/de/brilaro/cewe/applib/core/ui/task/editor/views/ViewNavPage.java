package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.List;

/**
 * Horizontal variable sized dotted list that gives visual information about the
 * current state of paging through something
 */
public class ViewNavPage extends View {

	/**
	 * dot - radius in pixel
	 */
	private int mDotRadius;

	/**
	 * distance between two dots
	 */
	private float mDotDistance;

	/**
	 * accumulated width of all dots and spaces between them - NOT including the
	 * spaces outside the first and last dot until window edges
	 */
	private float mWidth;

	/**
	 * index of which dot to highlight as active or highlight as active and draw
	 * as a square
	 */
	private int mDotActive, mDotCover;

	/**
	 * maximum allowed distance between two dots
	 */
	private final int mMaxDotDistance;

	/**
	 * how many dots to display
	 */
	private int mDotCount;

	/**
	 * used to draw the non-selected dots
	 */
	private Paint mPaintPageDot;

	/**
	 * used to draw the selected dots
	 */
	private Paint mPaintPageDotActive;

	private final UIS_Editor.IProjectNavigation mPrjNav;

	public ViewNavPage(final Context context, final UIS_Editor.IProjectNavigation prjNav) {
		super(context);

		setWillNotDraw(false);

		mPrjNav = prjNav;

		mPaintPageDot = new Paint();
		// 192,192,192
		mPaintPageDot.setColor(-4144960);

		mPaintPageDotActive = new Paint();
		mPaintPageDotActive.setColor(Color.WHITE);

		mDotRadius = UIProperties.dipToPix(5);
		mMaxDotDistance = UIProperties.dipToPix(30);
		mDotCount = 0;

	}

	private void setDotCount(final int dotCount) {
		mDotCount = dotCount;

		// Spacing is the width minus one dot diameter, split per dot and capped at
		// mMaxDotDistance. Width 300, radius 5 and 10 dots give (300-10)/10 = 29. With zero dots
		// the float division gives infinity, so the cap applies.
		mDotDistance = Math.min(mMaxDotDistance,
				(((float) getMeasuredWidth() - mDotRadius * 2) / mDotCount));

		mWidth = mDotDistance * mDotCount + mDotRadius * 2;
	}

	public void setGrpId(final GroupId grpId) {
		setDotCount(mPrjNav.getGroupCount());
		mDotActive = getGrpIndex(grpId);

		// -1 matches no loop index, so no dot is drawn as a square.
		mDotCover = -1;
		GroupId gCover = mPrjNav.getGroupIdCover();
		if (gCover != null)
			mDotCover = getGrpIndex(gCover);

		invalidate();
	}

	private int getGrpIndex(final GroupId grpId) {
		// A null or unknown id maps to index 0, which highlights the first dot.
		if (grpId == null)
			return 0;

		List<GroupId> grps = mPrjNav.getGroupIdsOrdered();
		if (grps != null) {
			for (int i = 0; i < grps.size(); i++) {
				// Ids are matched by identity. An equal but distinct GroupId instance falls back
				// to 0.
				if (grps.get(i) == grpId)
					return i;
			}
		}

		return 0;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		// Centres the block of width mWidth, then moves in by the radius plus half a spacing to
		// reach the first dot's centre.
		float x = getMeasuredWidth() / 2 - mWidth / 2.0F + mDotRadius
				+ mDotDistance / 2.0F;
		float y = mDotRadius;

		for (int i = 0; i < mDotCount; i++) {
			if (mDotCover == i) {
				canvas.drawRect(x - mDotRadius, y - mDotRadius, x + mDotRadius,
						y + mDotRadius, (i == mDotActive) ? mPaintPageDotActive
								: mPaintPageDot);
			} else {
				canvas.drawCircle(x, y, mDotRadius, (i == mDotActive) ? mPaintPageDotActive
						: mPaintPageDot);
			}
			x += mDotDistance;
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		// Height is always one dot diameter, whatever the parent offers.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				(mDotRadius * 2));
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw,
			final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Spacing depends on the measured width, so it is recomputed whenever the size changes.
		setDotCount(mPrjNav.getGroupCount());
	}

	public int getSolidHeight() {
		return (mDotRadius * 2);
	}
}
