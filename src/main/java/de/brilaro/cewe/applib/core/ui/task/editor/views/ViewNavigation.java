package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brilaro.wdg.RectF;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IGroupPreviewEngine;
import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * Bottom bar with previous/next buttons at the edges and page dots between them. The group-related
 * IViewNavigation methods do nothing here.
 */
public class ViewNavigation extends ViewGroup implements
		IViewNavigation {

	/** button next */
	private Button mBtnNext;

	/** button previous */
	private Button mBtnPrev;

	/** graphical page indicator dots */
	private ViewNavPage mViewNavPage;

	/** size of the buttons in pixel */
	private int mBtnSize;

	/** to handle clicks on the "Next" and "Previous" buttons */
	private ListenerNavBar mListener;

	/**
	 * we intercept touches in dispatchTouch - if you wont to know what the user
	 * is doing with our view let us know with this
	 */
	private OnTouchListener mTouchListener;

	/**
	 * whether or not the position of the specialized buttons should take the
	 * position of the tools view into account
	 */
	private boolean mRespectInLayout = true;

	/**
	 * whether or not to display the page dots
	 */
	private boolean mPageDotsVisible = true;

	public ViewNavigation(final Context context, final UIS_Editor.IProjectNavigation prjNav) {
		super(context);

		int mBorder = UIProperties.GetPadding();
		setPadding(mBorder, mBorder, mBorder, mBorder);

		// buttons
		mBtnSize = UIProperties.dipToPix(40);

		mBtnPrev = new Button(context);
		mBtnPrev.setBackgroundResource(R.drawable.btn_prev);
		// Clicks go to whatever listener is set at click time. With a null listener the buttons do
		// nothing.
		mBtnPrev.setOnClickListener(v -> {

			if (mListener != null) {
				mListener.onPrev();
			}

		});
		addView(mBtnPrev);

		mBtnNext = new Button(context);
		mBtnNext.setBackgroundResource(R.drawable.btn_next);
		mBtnNext.setOnClickListener(v -> {

			if (mListener != null) {
				mListener.onNext();
			}

		});
		addView(mBtnNext);

		// page dots
		mViewNavPage = new ViewNavPage(context, prjNav);
		addView(mViewNavPage);

		setFocusableInTouchMode(false);
		// Starts hidden; it only appears after show().
		setVisibility(GONE);
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {

		// if we have a user-specific-hook we use it and skip default
		// behaviour
		// in case it returns true
		if (mTouchListener != null
				&& mTouchListener.onTouch(this, ev)) {
			return true;
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Replaces the standard listener handling. The listener is only consulted in
	 * dispatchTouchEvent, not passed to super.
	 */
	@Override
	public void setOnTouchListener(final OnTouchListener listener) {
		mTouchListener = listener;
	}

	/**
	 * lets you define what shall happen when any button is clicked
	 * 
	 * @param listener
	 *            null to disable
	 */
	@Override
	public void setListener(final ListenerNavBar listener) {
		mListener = listener;
	}

	/**
	 * which dot in the page indicator shall be highlighted
	 * 
	 * @param grpId
	 */
	@Override
	public void setGroupId(final GroupId grpId) {
		mViewNavPage.setGrpId(grpId);
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t,
			final int r, final int b) {
		final int width = getMeasuredWidth();
		final int height = getMeasuredHeight();

		int TESTdrawLeft = getPaddingLeft();

		// Both buttons are measured to the same exact size, so using mBtnNext's height for
		// mBtnPrev's bottom gives the same edge.
		int TESTdrawTop = height - mBtnPrev.getMeasuredHeight()
				- getPaddingBottom();
		mBtnPrev.layout(TESTdrawLeft, TESTdrawTop, TESTdrawLeft
				+ mBtnPrev.getMeasuredWidth(), TESTdrawTop
				+ mBtnNext.getMeasuredHeight());

		TESTdrawLeft = width - getPaddingRight() - mBtnNext.getMeasuredWidth();
		mBtnNext.layout(TESTdrawLeft, TESTdrawTop, TESTdrawLeft
				+ mBtnNext.getMeasuredWidth(), TESTdrawTop
				+ mBtnNext.getMeasuredHeight());

		// The dots start one margin right of the previous button. onMeasure leaves one margin on
		// each side, so they end one margin before the next button.
		TESTdrawLeft = getPaddingLeft() + mBtnPrev.getMeasuredWidth()
				+ UIProperties.GetMargin();
		/*
		 * allign page dots center and to the bottom - maybe not the full height
		 * because tools may occupy same space as button or be beyond screen
		 */
		TESTdrawTop = height - mViewNavPage.getMeasuredHeight()
				- getPaddingBottom();
		mViewNavPage.layout(TESTdrawLeft, TESTdrawTop, TESTdrawLeft
				+ mViewNavPage.getMeasuredWidth(), TESTdrawTop
				+ mViewNavPage.getMeasuredHeight());
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int wcontent = MeasureSpec.getSize(widthMeasureSpec);

		// the page indicator wants to be centered between two buttons

		int conTest = MeasureSpec.makeMeasureSpec(mBtnSize,
				MeasureSpec.EXACTLY);

		mBtnPrev.measure(conTest, conTest);
		mBtnNext.measure(conTest, conTest);
		// Dot width is the total minus both paddings, both buttons and two margins. For 480 px,
		// padding 8, buttons 40 and margin 8 this is 368.
		conTest = MeasureSpec
				.makeMeasureSpec(
						wcontent
								- getPaddingLeft()
									- mBtnPrev
											.getMeasuredWidth()
									- UIProperties.GetMargin()
									- UIProperties.GetMargin()
									- mBtnNext
											.getMeasuredWidth()
									- getPaddingRight(),
						MeasureSpec.EXACTLY);

		// ViewNavPage ignores this height spec and uses its dot diameter.
		mViewNavPage.measure(conTest, heightMeasureSpec);

		// The bar's height is the button height plus vertical padding. The dots are bottom-aligned
		// within it.
		setMeasuredDimension(wcontent, mBtnPrev.getMeasuredHeight()
				+ getPaddingTop() + getPaddingBottom());
	}

	@Override
	public int getSolidHeight() {
		return getPaddingTop() + getPaddingBottom()
				+ mViewNavPage.getSolidHeight();
	}

	@Override
	public void setVisibility(final int visibility) {
		super.setVisibility(visibility);
	}

	@Override
	public void show() {
		setVisibility(VISIBLE);
	}

	@Override
	public void hide() {
		setVisibility(GONE);
	}

	@Override
	public boolean isVisible() {
		return (getVisibility() == VISIBLE);
	}

	@Override
	public void destroy() {

	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public RectF getViewRectOfNavElement(GroupId grpId) {
		// Always null here; callers must handle that.
		return null;
	}

	@Override
	public void onGroupAdded(GroupId grpId) {

	}

	@Override
	public void onGroupRemoved(GroupId grpId) {

	}

	@Override
	public void enableDnDMode() {

	}

	@Override
	public void disableDnDMode() {

	}

	@Override
	public void setPreviewEngine(IGroupPreviewEngine engine) {

	}

	@Override
	public void setStartOfViewTools(int yStart) {

	}

	@Override
	public void updateAllGroupStates() {

	}

	@Override
	public void updateGroupState(GroupId grpId) {

	}

	@Override
	public boolean getRespectInLayout() {
		return mRespectInLayout;
	}

	@Override
	public void setRespectInLayout(boolean respect) {
		mRespectInLayout = respect;
	}

	/**
	 * GONE only stops drawing. onMeasure and onLayout here still size and place the dots.
	 */
	@Override
	public void setPageDotsVisible(boolean visible) {
		if (!visible) {
			mViewNavPage.setVisibility(GONE);

		} else {
			mViewNavPage.setVisibility(VISIBLE);
		}
	}

}
