/*
 * Draws the photobook editor's frame around the current double page. On the cover it draws shadow
 * strips on both sides of the spine cut. On inner pages it draws an inner spine in the middle and
 * stacks of narrow page-edge strips to the left and right, more strips on the side that holds more
 * pages. Each strip is filled with a slice of a neighbouring page's background, rendered once into
 * a buffer and kept in a reference-counted cache keyed by background id and side. setGroupId (via
 * the constructor or setProjectGroup) fixes the current group and the border widths before
 * drawing, and prepareBackgroundCache evicts entries that no nearby group still uses.
 */
package de.brilaro.cewe.book.render;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.RuntimeContext;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.UtilCanvas;

import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Id;

public class ArtworkDrawerPhotobook extends ArtworkDrawer {
	/**
	 * Upper bound for strips per side: the count is the book position (or its complement) times
	 * this, rounded, and never below 1.
	 */
	private static final int MAX_COUNT_OF_BORDER_LINES = 5;

	private final BookEditor mBookEditor;

	private int mWidthBorderLeft = 0;
	private int mWidthBorderRight = 0;

	/**
	 * Logical page number of the current group divided by that of the last double page, so about 0
	 * near the front and 1 at the last page; for example 6 of 12 gives 0.5.
	 */
	private float mBookPosition;
	/**
	 * Stays empty (left >= right) until updateSpineRect copies the cover's spine-cut inset into
	 * it.
	 */
	private RectF mRectSpine;

	private IBitmap mBmpPageFoldLeft;
	private IBitmap mBmpPageFoldRight;

	private IBitmap mBmpInnerSpineLeft;
	private IBitmap mBmpInnerSpineRight;

	/**
	 * Scratch rectangles reused by drawInnerSpine on every call, so it allocates nothing per draw.
	 */
	private RectF mRFdst = new RectF();
	private Rect mRsrc = new Rect();

	private UtilCanvas.Tileable mTileable = new UtilCanvas.Tileable();
	/**
	 * Guarded by synchronizing on the list itself; every entry in it holds one reference owned by
	 * the cache.
	 */
	List<BackgroundRenderData> mBackgroundsCache = new ArrayList<BackgroundRenderData>();

	private boolean mIsOnCover;
	private boolean mIsOnFirstPage;
	private boolean mIsOnLastPage;

	/**
	 * One rendered background slice plus the side and background id it was made for; its buffer is
	 * destroyed when the last reference is released.
	 */
	static class BackgroundRenderData {
		private int refcnt;
		boolean rightSide;
		private IBitmap bitmapBuffer;
		private Rect bitmapRect;
		Id backgroundId;

		public Rect getBitmapRect() {
			return bitmapRect;
		}

		public void setBitmapRect(Rect bitmapRect) {
			this.bitmapRect = bitmapRect;
		}

		public IBitmap getBitmapBuffer() {
			return bitmapBuffer;
		}

		public void setBitmapBuffer(IBitmap bitmapBuffer) {
			this.bitmapBuffer = bitmapBuffer;
		}

		synchronized void destroy() {
			if (bitmapBuffer != null) {
				bitmapBuffer.destroy();
			}
		}

		synchronized void addRef() {
			refcnt++;
		}

		synchronized void release() {
			refcnt--;
			// A count of zero or below destroys the buffer, so a release without a matching addRef
			// frees it while others may still draw it.
			if (refcnt <= 0) {
				destroy();
			}
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof BackgroundRenderData) {
				BackgroundRenderData that = (BackgroundRenderData) obj;
				if (rightSide != that.rightSide) {
					return false;
				}
				if (backgroundId.equals(that.backgroundId)) {
					return true;
				}
				return false;
			}
			return false;
		}
	}

	private GroupId mCurrentGroup;

	protected IPaint mBackgroundBitmapPaint;

	protected IPaint mPageBackgroundPaint;

	public ArtworkDrawerPhotobook(IGraphics graphics, CWResources resources, BookEditor bookEditor, float devicePixelDensity) {
		super(graphics, resources, devicePixelDensity);
		mBookEditor = bookEditor;

		mRectSpine = new RectF();

		// Must run before setGroupId, which reads the widths of the page-fold bitmaps.
		initBitmaps(resources, devicePixelDensity);
		setGroupId(mBookEditor.getDocument().getEditorSettings().getActiveGroup());
	}

	private void initBitmaps(CWResources resources, float devicePixelDensity) {
		RuntimeContext.Screen screen = RuntimeContext.getInstance().getScreens().get(0);

		// Width in pixels of one page-edge strip, which is also the width of each strip drawn in
		// the borders.
		int widthBorderLine = (int) (screen.dipToPix(2) / devicePixelDensity); // das hier ist unser Shadow
		IBitmap shadow = decode("prj_shadow_pagefold_left.png");
		// Scales the decoded shadow to strip width and 200 dip height; the source is destroyed
		// only when a new bitmap was returned, since otherwise it is the strip itself.
		mBmpPageFoldLeft = UtilBitmap.createBitmap(shadow, widthBorderLine, screen.dipToPix(200), true);
		if (mBmpPageFoldLeft != shadow) {
			shadow.destroy();
		}

		shadow = decode("prj_shadow_pagefold_right.png");
		mBmpPageFoldRight = UtilBitmap.createBitmap(shadow, widthBorderLine, screen.dipToPix(200), true);
		if (mBmpPageFoldRight != shadow) {
			shadow.destroy();
		}

		mBmpInnerSpineLeft = decode("photobook_pagefold_left.png");
		mBmpInnerSpineRight = decode("photobook_pagefold_right.png");
	}

	@Override
	public void drawBackground(ICanvas canvas, RectF sizeRangeRect, RectF clipRect, float offsetX, float offsetY,
		float zoomFactorX, float zoomFactorY) {
		// This runs only while the rectangle is empty, so later spine changes take effect only
		// through an explicit updateSpineRect call.
		if (mRectSpine.left >= mRectSpine.right) {
			// dann ist der Spine Rect noch nicht gesetzt
			updateSpineRect();
		}

		super.drawBackground(canvas, sizeRangeRect, clipRect, offsetX, offsetY, zoomFactorX, zoomFactorY);
	}

	public void updateSpineRect() {
		de.brilaro.cewe.wdyppm.v1.Rect rect = mBookEditor.getDocument()
			.getPlane(GroupId.Cover, PlaneType.CoverSpineCut).getInset();
		mRectSpine.set(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom());
	}

	@Override
	public void drawForeground(ICanvas canvas, RectF sizeRangeRect, RectF clipRect, float offsetX, float offsetY, float zoomFactorX, float zoomFactorY) {
		drawClipping(canvas, clipRect, offsetX, offsetY, zoomFactorX, zoomFactorY);

		// The widths are recomputed from what is actually drawn, and getPaddingLeft and
		// getPaddingRight read them afterwards.
		mWidthBorderLeft = 0;
		mWidthBorderRight = 0;

		if (mIsOnCover) {
			// The left shadow ends at the spine's left edge and the right one starts at its right
			// edge, both running from the top down to the clip bottom.
			int width = mBmpShadowLeft_Center.getWidth();
			int right = (int) mRectSpine.left;
			int top = 0;
			int left = right - width;
			int bottom = (int) clipRect.bottom;

			mTileable.stretchHorTileVerExactly(mBmpShadowLeft_Center, canvas, left, top, right, bottom, null);

			width = mBmpShadowRight_Center.getWidth();
			left = (int) mRectSpine.right;
			top = 0;
			right = left + width;
			bottom = (int) clipRect.bottom;

			mTileable.stretchHorTileVerExactly(mBmpShadowRight_Center, canvas, left, top, right, bottom, null);
		} else {
			int height = (int) clipRect.height();

			float innerSpineWidth = mBookPosition;
			// The spine sits at half the clip width, and the left bitmap is used while the book
			// position is below one half.
			drawInnerSpine(canvas, (int) (clipRect.width() / 2f), 0, height, innerSpineWidth < 0.5f);

			////////////////////////////// left page
			if (!mIsOnFirstPage) {
				// For example, position 0.1 gives round(0.5)=1 strip on the left and round(4.5)=5
				// on the right; position 0.5 gives 3 on each side.
				int countOfBorderLinesForLeftPage = Math.max(Math.round(mBookPosition * MAX_COUNT_OF_BORDER_LINES), 1);

				// The first double page has no earlier pages, so it gets no left stack; likewise
				// the last gets no right stack.
				mWidthBorderLeft = drawOpenBookBorderLeft(canvas, 0, 0, height, countOfBorderLinesForLeftPage);
			}

			/////////////////////////////// right page
			if (!mIsOnLastPage) {
				int countOfBorderLinesForRightPage = Math.max(Math.round((1f - mBookPosition) * MAX_COUNT_OF_BORDER_LINES), 1);

				mWidthBorderRight = drawOpenBookBorderRight(canvas, (int) clipRect.width(), 0, height, countOfBorderLinesForRightPage);
			}
		}
		// Shadows are drawn outside the border stacks, so they need the widths computed just
		// above.
		drawShadows(canvas, mWidthBorderLeft, mWidthBorderRight, (int) clipRect.left, (int) clipRect.top, (int) clipRect.right, (int) clipRect
			.bottom);
	}

	@Override
	public int getPaddingLeft() {
		// Space reserved outside the page equals the border stack plus the shadow.
		return mWidthBorderLeft + mBmpShadowLeft_Center.getWidth();
	}

	@Override
	public int getPaddingRight() {
		return mWidthBorderRight + mBmpShadowRight_Center.getWidth();
	}

	public int getWidthBorderRight() {
		return mWidthBorderRight;
	}

	public void setGroupId(GroupId groupId) {
		mIsOnCover = groupId == GroupId.Cover;
		mIsOnFirstPage = groupId == mBookEditor.getFirstDoublePage();
		mIsOnLastPage = groupId == mBookEditor.getLastDoublePage();

		// A last double page with logical number 0 would make this division produce NaN or
		// infinity.
		mBookPosition = (float) groupId.getLogicalPageNumber() / (float) mBookEditor.getLastDoublePage()
			.getLogicalPageNumber();

		mWidthBorderLeft = 0;
		mWidthBorderRight = 0;
		// Mirrors the strip-count formulas in drawForeground so the padding is correct before the
		// first draw; the two must change together.
		if (!mIsOnCover && !mIsOnFirstPage) {
			int countOfBorderLinesForLeftPage = Math.max(Math.round(mBookPosition * MAX_COUNT_OF_BORDER_LINES), 1);
			mWidthBorderLeft = countOfBorderLinesForLeftPage * mBmpPageFoldLeft.getWidth();
		}

		if (!mIsOnCover && !mIsOnLastPage) {
			int countOfBorderLinesForRightPage = Math.max(Math.round((1f - mBookPosition) * MAX_COUNT_OF_BORDER_LINES), 1);
			mWidthBorderRight = countOfBorderLinesForRightPage * mBmpPageFoldRight.getWidth();
		}

		mCurrentGroup = groupId;
	}

	/**
	 * Renders the outer edge of a neighbour's background into a buffer the size of pDocumentRect.
	 * Returns null when the side has no background area, the area has no background id, or
	 * anything throws (which is logged).
	 */
	protected BackgroundRenderData generateBackgroundRenderData(ICanvas pCanvas, GroupId pGroupId, boolean pRightSide, RectF pDocumentRect) {
		BackgroundRenderData data = new BackgroundRenderData();
		AreaProductionBackground area = null;
		if (pRightSide) {
			area = mBookEditor.getRightBackgroundArea(pGroupId, false);
		} else {
			area = mBookEditor.getLeftBackgroundArea(pGroupId, false);
		}
		if (area == null) {
			return null;
		}
		try {
			data.rightSide = pRightSide;
			data.backgroundId = area.getBackground();

			// later required to build the source in the background image coordinate system
			float docRectWidth = pDocumentRect.width();
			
			RectF docRect = null;
			// The slice is the last docRectWidth of the right page cut, or the first docRectWidth
			// of the left page cut from x=0, in page coordinates.
			if(pRightSide) {
				PlaneType planetype = PlaneType.RightPageCut;
				RectF dstBoundingRect = mBookEditor.getDocument().getPlaneBounds(pGroupId, planetype);
				docRect = new RectF(dstBoundingRect.right - docRectWidth, 0, dstBoundingRect.right, dstBoundingRect
					.bottom);
			} else {
				PlaneType planetype = PlaneType.LeftPageCut;
				RectF dstBoundingRect = mBookEditor.getDocument().getPlaneBounds(pGroupId, planetype);
				docRect = new RectF(0, 0, docRectWidth, dstBoundingRect
					.bottom);
			}

			// der Hintergrund kann rotiert sein, wir mappen daher die Dokument-Koordinaten
			// (eigentlich unsere Zielkoordinate ausgehend vom PBackground)
			// in die Koordinatensysterm des bereits unrotierten, jpg-gecanvasten Hintergrunds (also den Hintergrund mit aktuell veraendertem Bildausschnitt)
			// So erhalten wir bei folgendem Programmcode den Quell-Rect-Ausschnitt im Backgroundbild
			// und koennen so auch aus dem unbeschnittenen DS-Image performant einen Ausschnitt fuer die editor-Canvas uebertragen
			IMatrix m1 = pCanvas.getGraphics().createMatrix();
			m1.setTranslate(area.getArea().getLeft(), area.getArea().getTop());
			
			float[] f = area.getAlignment().getInnerMatrix(mBookEditor.getDSPool(), area);
			
			IMatrix m2 = pCanvas.getGraphics().createMatrix();
			m2.setValues(f);	
			
			IMatrix p = pCanvas.getGraphics().createMatrix();
			// p applies the alignment matrix first and then the translation to the area's origin;
			// its inverse maps page coordinates back into the pixels of the background image.
			p.preConcat(m1);
			p.preConcat(m2);

			IMatrix invert = pCanvas.getGraphics().createMatrix();
			p.invert(invert);
			
			RectF tmpSrc = new RectF(docRect);
			invert.mapRect(tmpSrc);
			// Truncating left and top and rounding right and bottom up keeps partial pixels inside
			// the source rectangle.
			Rect rsource = new Rect((int) tmpSrc.left, (int) tmpSrc.top, (int) Math.ceil(tmpSrc.right), (int) Math.ceil(tmpSrc.bottom));
			
			Id background = area.getBackground();
			if (background == null) {
				return null;
			}

			IBitmap bitmap = UtilBitmap.decodeBitmap(pCanvas.getGraphics(), mBookEditor.getDSPool(), background, Scale.none()).get();
			
			IPaint paint = pCanvas.getGraphics().createPaint(); // avoid synchronization issues here
			paint.setFilterBitmap(true);

			// Translating by the rectangle's top-left corner makes pDocumentRect land at the
			// buffer's origin.
			IBitmap tmp = pCanvas.getGraphics().createBitmap((int) pDocumentRect.width(), (int) pDocumentRect.height());
			ICanvas tmpcanvas = tmp.getGraphics().createCanvas(tmp);
			tmpcanvas.translate(-pDocumentRect.left, -pDocumentRect.top);
			
			tmpcanvas.drawBitmap(bitmap, rsource, pDocumentRect, paint);
			
			data.setBitmapBuffer(tmp);
			// The source rectangle covers the whole buffer, because the buffer holds exactly the
			// slice.
			data.setBitmapRect(new Rect(0,0,tmp.getWidth(),tmp.getHeight()));
			return data;
		} catch (Throwable e) {
			Log.e(getClass(), e);
		}
		return null;
	}

	protected void addBackgroundCache(BackgroundRenderData pData) {
		synchronized (mBackgroundsCache) {
			// This reference belongs to the cache and is given up only by prepareBackgroundCache.
			pData.addRef();
			mBackgroundsCache.add(pData);
		}
	}

	/**
	 * Linear search by side and background id; on a hit it adds a reference for the caller, who
	 * must release it.
	 */
	protected BackgroundRenderData refBackgroundCache(Id pBackgroundId, boolean pRightSide) {
		synchronized (mBackgroundsCache) {
			for (BackgroundRenderData data : mBackgroundsCache) {
				if (data.rightSide == pRightSide) {
					if (data.backgroundId.equals(pBackgroundId)) {
						data.addRef();
						return data;
					}
				}
			}

		}
		return null;
	}

	/**
	 * Returns an entry holding one reference for the caller. A new entry ends with a count of 2,
	 * one for the caller and one for the cache. The key ignores the group and the rectangle, so
	 * pages with the same background on the same side share one buffer.
	 */
	protected BackgroundRenderData getBackgroundCache(ICanvas pCanvas, GroupId pGroupId, boolean pRightSide, RectF pDocumentRect) {
		AreaProductionBackground area = null;
		if (pRightSide) {
			area = mBookEditor.getRightBackgroundArea(pGroupId, false);
		} else {
			area = mBookEditor.getLeftBackgroundArea(pGroupId, false);
		}
		if (area == null) {
			return null;
		}

		BackgroundRenderData cache = refBackgroundCache(area.getBackground(), pRightSide);
		if (cache != null) {
			return cache;
		}

		BackgroundRenderData data = generateBackgroundRenderData(pCanvas, pGroupId, pRightSide, pDocumentRect);
		if (data == null) {
			return null;
		}
		data.addRef();
		addBackgroundCache(data);
		return data;
	}

	/**
	 * Only evicts and never renders: it builds keys for the groups at offsets -5 through 4 and
	 * drops every cached entry that matches none of them.
	 */
	protected void prepareBackgroundCache() {
		List<BackgroundRenderData> datas = new ArrayList<BackgroundRenderData>(16);
		for (int d = -5; d < 5; d++) {

			GroupId groupId = getNeighbourGroup(d);

			if (groupId == null) {
				continue;
			}

			// Negative offsets are earlier pages shown in the left stack; zero and positive
			// offsets use the right-hand background.
			boolean isRightSide = d < 0 ? false : true;

			AreaProductionBackground area = null;
			if (isRightSide) {
				area = mBookEditor.getRightBackgroundArea(groupId, false);
			} else {
				area = mBookEditor.getLeftBackgroundArea(groupId, false);
			}
			if (area == null) {
				continue;
			}

			BackgroundRenderData data = new BackgroundRenderData();
			data.rightSide = isRightSide;
			data.backgroundId = area.getBackground();
			datas.add(data);
		}

		synchronized (mBackgroundsCache) {
			for (int i = mBackgroundsCache.size() - 1; i >= 0; i--) {
				BackgroundRenderData compareData = mBackgroundsCache.get(i);
				if (!datas.contains(compareData)) {
					mBackgroundsCache.remove(i);
					// Drops the cache's reference, so the buffer survives until any drawing caller
					// has released its own.
					compareData.release();
				}
			}
		}
	}

	protected void drawOpenPageBackground(ICanvas pCanvas, GroupId pGroupId, boolean pRightSide, RectF pDocumentRect) {
		// A null group means the offset runs past the book's ends; that strip, like a failed
		// render, is filled with white.
		boolean fillWithWhite = pGroupId == null;

		if (!fillWithWhite) {
			BackgroundRenderData cache = getBackgroundCache(pCanvas, pGroupId, pRightSide, pDocumentRect);
			if (cache == null) {
				fillWithWhite = true;				
			} else {
				try {
					IPaint paint;
					// Only the lazy creation of the shared paint is locked; drawing with it
					// happens outside the lock.
					synchronized (this) {
						if (mBackgroundBitmapPaint == null) {
							mBackgroundBitmapPaint = pCanvas.getGraphics().createPaint();
							mBackgroundBitmapPaint.setFilterBitmap(true);
						}
						paint = mBackgroundBitmapPaint;
					}
	
					pCanvas.drawBitmap(cache.getBitmapBuffer(), cache.getBitmapRect(), pDocumentRect, paint);
				} finally {
					// Releases the caller's reference from getBackgroundCache even when drawing
					// throws.
					cache.release();
				}
			}
		} 

		if (fillWithWhite) {
			IPaint paint;
			synchronized (this) {
				if (mPageBackgroundPaint == null) {
					mPageBackgroundPaint = pCanvas.getGraphics().createPaint();
				}
				paint = mPageBackgroundPaint;
			}
			// The paint is shared, so color and style are set again on every call.
			paint.setColor(0xFFFFFFFF);
			paint.setStyle(IPaint.Style.FILL);

			pCanvas.drawRect(pDocumentRect, paint);
		}
	}

	/**
	 * For creating background sections: gets the group id at the given offset from the current page.
	 */
	GroupId getNeighbourGroup(int pOffset) {
		List<GroupId> groupIDs = mBookEditor.getGroupIDs();
		// Returns null when the current group is missing from the list or the offset leaves it;
		// for example index 2 with offset -3 gives -1 and so null.
		int startIndex = groupIDs.indexOf(mCurrentGroup);
		if (startIndex < 0) {
			return null;
		}
		startIndex = startIndex + pOffset;
		if (startIndex < 0 || startIndex >= groupIDs.size()) {
			return null;
		}

		return groupIDs.get(startIndex);
	}

	public int drawOpenBookBorderLeft(ICanvas pCanvas, int pLeft, int pTop, int pBottom, int pCountOfBMPs) {
		int bookBorderTotalWidth = 0;
		int widthFrame = mBmpPageFoldLeft.getWidth();
		// Strips grow leftward from pLeft: with strip width w, the first covers [pLeft-w, pLeft]
		// and the second [pLeft-2w, pLeft-w].
		int left = pLeft - widthFrame;

		int width = 0;
		int top = pTop;
		int right = 0;
		int bottom = pBottom;

		for (int i = 0; i < pCountOfBMPs; i++) {
			left = left - width;
			width = widthFrame;
			right = left + width;

			// Strip i shows the left background of the group i+1 places earlier, so the strip
			// nearest the page is the previous page.
			GroupId groupID = getNeighbourGroup(-1 -i);
			drawOpenPageBackground(pCanvas, groupID, false, new RectF(left, pTop, right, bottom));
			
			mTileable.stretchHorTileVerExactly(mBmpPageFoldLeft, pCanvas, left, top, right, pBottom, null);
			bookBorderTotalWidth += width;
		}

		// Returns the count times the strip width, which drawForeground stores as the left border
		// width.
		return bookBorderTotalWidth;
	}

	public int drawOpenBookBorderRight(ICanvas pCanvas, int pLeft, int pTop, int pBottom, int pCountOfBMPs) {
		int bookBorderTotalWidth = 0;
		int width = mBmpPageFoldRight.getWidth();
		int left = pLeft;
		int top = pTop;
		int right = 0;
		int bottom = pBottom;

		// Strips run rightward from pLeft, and strip i shows the right background of the group i+1
		// places later.
		for (int i = 0; i < pCountOfBMPs; i++) {
			right = left + width;

			GroupId groupID = getNeighbourGroup(i + 1);
			drawOpenPageBackground(pCanvas, groupID, true, new RectF(left, pTop, right, bottom));

			mTileable.stretchHorTileVerExactly(mBmpPageFoldRight, pCanvas, left, top, right, pBottom, null);
			left = right;
			bookBorderTotalWidth += width;
		}

		return bookBorderTotalWidth;
	}

	public void drawInnerSpine(ICanvas pCanvas, float pCenter, float pTop, float pBottom, boolean pLeft) {
		IBitmap bmp = pLeft ? mBmpInnerSpineLeft : mBmpInnerSpineRight;

		// we want to have the spine fading from left to right (or other way around)
		// => scale the whole image horizontal according to the book position
		float bookPosition = mBookPosition;
		// Half-width of the spine is a sixth of the center times the share of pages on the far
		// side; for example center 600, position 0.25 and the left bitmap give 100 × 0.75 = 75,
		// drawn from 525 to 675.
		float width = (pCenter / 6f) * (pLeft ? (1f - bookPosition) : bookPosition);

		mRsrc.set(0, 0, bmp.getWidth(), bmp.getHeight());
		mRFdst.set(pCenter - width, pTop, pCenter + width, pBottom);

		pCanvas.drawBitmap(bmp, mRsrc, mRFdst, null);
	}

	@Override
	public void setProjectGroup(GroupId groupId, int ppi) {
		// The new group must be set first because prepareBackgroundCache finds neighbours relative
		// to mCurrentGroup.
		setGroupId(groupId);

		prepareBackgroundCache();
	}
}
