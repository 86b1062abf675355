/*
 * Builds drag-and-drop transferables from the file picker's scroll list. createTransferable takes
 * the pressed view, or else the last pressed one, and refreshes a shared drag preview view from
 * it. It then reads the item's view type and content from the adapter and wraps the DTO as an
 * image or video transferable. The inner view class keeps a bitmap snapshot of a draggable view,
 * sizes itself to it and shrinks it away for states 3 and 4. canExport accepts every pair of
 * source and target.
 */
package de.brilaro.android.filepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

import com.brilaro.wdg.bitmap.VideoCreatorQueue;
import com.brilaro.wdg.bitmap.VideoFrameDTO;

import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.core.ui.dnd.DnDTransferableImage;
import de.brilaro.android.core.ui.dnd.DnDTransferableVideo;
import de.brilaro.android.core.ui.dnd.DnDView;
import de.brilaro.android.core.ui.dnd.DnDViewSimple;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.views.ViewSlideShow;
import de.brilaro.core.log.Log;

import std.datasource.DTO;

public class DnD_EH_FilePicker extends ExportHandler {


	/**
	 * Shows a cached bitmap snapshot of a draggable view as the drag image.
	 */
	private class DnDViewAlbumsPhotos extends DnDView {

		/**
		 * Size of the last drawn view; the cache can be larger because it only grows.
		 */
		private int mWidth;
		private int mHeight;
		private Bitmap mCache;


		public DnDViewAlbumsPhotos(Context context, DnDAbleView ableView) {
			super(context);
			setDnDAble(ableView);
			// Starts in state 1, so a later switch from 1 to 2 runs no animation.
			mState = 1;

			// onDraw must be called to paint the cached bitmap
			this.setWillNotDraw(false);
			this.setBackgroundResource(R.drawable.shadow_rect);
		}


		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Draws the snapshot inside the padding, which is the space the background shadow
			// uses.
			canvas.drawBitmap(mCache, this.getPaddingLeft(), this.getPaddingTop(), null);
		}


		public void setDnDAble(DnDAbleView ableView) {
			//test if cache is set correctly
			if (mCache == null) {
				int viewWidth = ableView.getDnDWidth();
				int viewHeight = ableView.getDnDHeight();
				// With no usable size no cache is made, and onMeasure then reports 0 by 0.
				if (viewWidth < 1 || viewHeight < 1) return;

				mCache = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
				if (mCache == null) {
					return;
				}
			}

			//test if new dndAble is larger than cache
			if (mCache.getWidth() < ableView.getDnDWidth() || mCache.getHeight() < ableView.getDnDHeight()) {
				// Grows each dimension to the larger of the two, e.g. a 100x50 cache and an 80x120
				// view give 100x120.
				mCache = Bitmap.createBitmap(Math.max(mCache.getWidth(), ableView.getDnDWidth()), Math.max(mCache.getHeight(), ableView.getDnDHeight()), Bitmap.Config.ARGB_8888);
				if (mCache == null) return;
			}

			// delete all old memory
			mCache.eraseColor(0);
			Canvas canvas = new Canvas(mCache);
			// Paints the draggable view onto the cleared cache.
			ableView.drawDnD(canvas);

			int viewWidth = ableView.getDnDWidth();
			int viewHeight = ableView.getDnDHeight();
			// A new layout is requested only when the size changes, so onMeasure picks up the new
			// size.
			if (mWidth != viewWidth || mHeight != viewHeight) {
				mWidth = viewWidth;
				mHeight = viewHeight;
				forceLayout();
			}
		}


		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			if (mCache == null) {
				setMeasuredDimension(0, 0);
				return;
			}
			// The measured size is the view's content size plus all four paddings.
			setMeasuredDimension(mWidth + getPaddingLeft() + getPaddingRight(), mHeight + getPaddingTop() + getPaddingBottom());
		}


		@Override
		public void switchState(int state, boolean jumpTo) {
			if (mState == state) return;
			if (jumpTo) {
				mState = state;
				// Jumping sets the state without any animation and drops a running one.
				setAnimation(null);
				return;
			}
			if ((mState == 1 && state == 2)
					|| (mState == 2 && state == 1)) {
				// no animation between these two states
			} else if (state == 3 || state == 4) {
				// Shrinks from full size to nothing around the centre over 250 ms; fill-after
				// keeps the view hidden once the animation ends.
				ScaleAnimation anim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, getWidth() / 2, getHeight() / 2);
				anim.setDuration(250);
				anim.setFillAfter(true);
				anim.setInterpolator(new DecelerateInterpolator());
				startAnimation(anim);
			} else {
				// Every other transition removes any shrink animation, so the view shows again.
				clearAnimation();
			}
			mState = state;
		}

	}


	/**
	 * Cast to ImplFilePickerBasic in createTransferable to reach its scroll list.
	 */
	private IFilePicker mFilePicker;
	/**
	 * Created on the first drag and reused for later drags.
	 */
	private DnDViewSimple mDnDViewAlbumsPhotos;


	public DnD_EH_FilePicker(Context context, IFilePicker picker) {
		super(context);
		this.mFilePicker = picker;
	}


	/**
	 * Returns null for no view; otherwise it looks up the adapter position by the view's id.
	 */
	private Integer getPressedViewPosition(MVW_BasicScrollList scollList, View pressedView) {
		if (pressedView == null) return null;
		return scollList.getModview().getViewPositionByItemId(pressedView.getId());
	}


	@Override
	public Transferable createTransferable(DragSource dragSource) {
		MVW_BasicScrollList scrollList = ((ImplFilePickerBasic) mFilePicker).getScrollListForDnD();
		View pressedView = scrollList.getPressedView();
		Integer pressedViewPosition = getPressedViewPosition(scrollList, pressedView);
		// Falls back to the last pressed view when no view is pressed now.
		if (pressedView == null) {
			pressedView = scrollList.getLastPressedView();
			pressedViewPosition = getPressedViewPosition(scrollList, pressedView);
		}
		if (pressedView == null) {
			Log.d(getClass(),"yeah no view to create thumbnail of, take more care!");
			return null;
		}

		if (pressedView instanceof DnDAbleView) {
			// The preview is built once and then only pointed at the new view.
			if (mDnDViewAlbumsPhotos == null){
				mDnDViewAlbumsPhotos = new DnDViewSimple(mContext,(DnDAbleView)pressedView);
			} else {
				mDnDViewAlbumsPhotos.setDnDAble((DnDAbleView)pressedView);
			}
		}

		int type = scrollList.getAdapter().getItemViewType(pressedViewPosition);
		final Object item = scrollList.getAdapter().getItem(pressedViewPosition);

		Object content = item;
		// A slideshow drags the frame it currently shows instead of the adapter item.
		if(pressedView instanceof ViewSlideShow){
			content= ((ViewSlideShow)pressedView).getCurrentFrameDTO();
		}

		if (!(content instanceof DTO)) {
			throw new InternalError("dragging a non-vdo FilePicker item is not possible: "+content);
		}

		final DTO dto = (DTO) content;
		// The adapter's view type is compared with the ordinals of the view getter's ViewType
		// values.
		if (type == IDataSourceViewGetter.ViewType.Image.ordinal()) {
			DnDTransferableImage transfer = new DnDTransferableImage();
			transfer.set(dto, mDnDViewAlbumsPhotos);
			return transfer;

		} else if (type == IDataSourceViewGetter.ViewType.Video.ordinal()) {
			VideoCreatorQueue.VideoFrameIndex frameIndex = VideoFrameDTO.extractFrameIndex(dto);
			double video_time_stamp = 0.0;
			// The frame index fraction becomes the video timestamp; without an index the drag
			// starts at 0.0.
			if(frameIndex != null) video_time_stamp = frameIndex.getFraction();
			DnDTransferableVideo transfer = new DnDTransferableVideo();
			transfer.set(dto, mDnDViewAlbumsPhotos, (float) video_time_stamp);
			return transfer;
		} else {
			DnDTransferableImage transfer = new DnDTransferableImage();
			transfer.set(dto, mDnDViewAlbumsPhotos);
			return transfer;
		}
	}



	@Override
	public boolean canExport(DragSource source, DropTarget target) {
		return true;
	}
}
