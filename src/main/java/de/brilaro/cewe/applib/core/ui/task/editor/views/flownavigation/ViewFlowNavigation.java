/*
 * Hosts the page navigation strip: a previous and a next button, a ViewFlowVectorNavPage and a
 * ViewHints overlay. Button clicks first ask the ListenerNavBar to step by subgroup, and fall back
 * to a whole-group switch when that is refused. dispatchTouchEvent decides which touches this view
 * keeps. Whenever that decision changes, it tells mListenerStoryboard to bring the storyboard in
 * front of or behind the editor tools. show() only sets a flag, and the inner page's show() then
 * runs in the next onMeasure. The nav page drives the overlay through the ListenerViewHints bridge
 * set up in the constructor.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views.flownavigation;

import android.graphics.Rect;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brilaro.wdg.RectF;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IGroupPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.views.IViewNavigation;
import de.brilaro.cewe.wdyppm.v1.GroupId;

public class ViewFlowNavigation extends ViewGroup implements IViewNavigation {

	public interface ViewFlowNavigationProvider {
		boolean shouldShowStoryboardHints();
		boolean isEmptyDoublePageAppendedAfterPageDelete();
		boolean isTouchEventHandledByViewEngine(MotionEvent ev, int startOfViewTools);
	}

	/**
	 * Set by show() and consumed once in onMeasure, so mViewNavPage.show() runs only after the
	 * page has been measured in that pass.
	 */
	private boolean mShowNavOnNextMeasure = false;

	private final ViewFlowNavigationProvider mProvider;

	private int mBtnSize;
	/**
	 * The y position handed to the provider on every ACTION_DOWN; it stays 0 until
	 * setStartOfViewTools is called.
	 */
	private int mStartOfViewTools = 0;

	private ViewAbsFlowNavPage mViewNavPage;
	private ViewHints mViewHints;
	private Button mBtnPrev;
	private Button mBtnNext;

	private OnTouchListener mTouchListener;

	private boolean mRespectInLayout = true;

	/**
	 * Holds the last value reported to mListenerStoryboard, so the listener is called only when
	 * the handled state flips.
	 */
	private boolean shouldBeInFrontOfEditorTools = false;

	ListenerStoryboard mListenerStoryboard;

	public ViewFlowNavigation(UIController uiController,
		UIS_Editor.IProjectNavigation navProvider,
		ViewFlowNavigationProvider mProvider, ListenerStoryboard listener) {
		super(uiController.getContext());


		this.mProvider = mProvider;
		this.mListenerStoryboard = listener;

		final AppCompatActivity context = uiController.getContext();

		// Side length of both square buttons, applied as an EXACTLY spec in onMeasure.
		mBtnSize = UIProperties.dipToPix(40);

		mViewHints = new ViewHints(uiController.getContext(), mProvider);
		addView(mViewHints);
		setFocusableInTouchMode(false);
		// The overlay starts GONE; its own show methods make it visible when the nav page triggers
		// them.
		mViewHints.setVisibility(View.GONE);

		{
			mBtnPrev = new Button(context);
			mBtnPrev.setBackgroundResource(R.drawable.btn_prev);
			// mViewNavPage is assigned further down in this constructor and is only read when a
			// click arrives. With no ListenerNavBar, or when it refuses the subgroup step, the two
			// forward subgroup calls run first, then the group switch.
			mBtnPrev.setOnClickListener(v -> {
				if (mViewNavPage.getListenerNavBar() == null
					|| !mViewNavPage.getListenerNavBar().trySwitchToPrevSubgroup(true, false)) {

					//hack that we advance the inner mViewNavPage scroll view to the right subgroup.
					// then we will advance to the desired previous group
					if (mViewNavPage.getListenerNavBar() != null) {
						mViewNavPage.getListenerNavBar().trySwitchToNextSubgroup(false, false);
						mViewNavPage.getListenerNavBar().trySwitchToNextSubgroup(false, true);
					}
					mViewNavPage.switchToPreviousGroup();
				}
			});

			addView(mBtnPrev);
		}

		{
			mBtnNext = new Button(context);
			mBtnNext.setBackgroundResource(R.drawable.btn_next);
			// Mirror of the previous button: a backward subgroup step is tried first, and
			// switchToNextGroup is the fallback.
			mBtnNext.setOnClickListener(v -> {
				if (mViewNavPage.getListenerNavBar() == null
					|| !mViewNavPage.getListenerNavBar().trySwitchToNextSubgroup(true, false)) {
					//hack that we advance the inner mViewNavPage scroll view to the right subgroup.
					// then we will advance to the desired next group
					if (mViewNavPage.getListenerNavBar() != null) {
						mViewNavPage.getListenerNavBar().trySwitchToPrevSubgroup(false, false);
						mViewNavPage.getListenerNavBar().trySwitchToPrevSubgroup(false, true);
					}
					mViewNavPage.switchToNextGroup();
				}
			});
			addView(mBtnNext);
		}

		mViewNavPage = new ViewFlowVectorNavPage(uiController, navProvider);
		addView(mViewNavPage);
		setFocusableInTouchMode(false);


		// The whole strip stays hidden until show() is called.
		setVisibility(View.GONE);

		// Each callback forwards unchanged to the ViewHints method of the same name, so the nav
		// page never holds the overlay directly.
		mViewNavPage.setListenerViewHints(new ViewHints.ListenerViewHints() {
			@Override
			public void showHintWithAllHelpLines() {
				mViewHints.showHintWithAllHelpLines();
			}

			@Override
			public void showHintWithDeleteLineOnly() {
				mViewHints.showHintWithDeleteLineOnly();
			}

			@Override
			public void showOnlyDarkBackground() {
				mViewHints.showOnlyDarkBackground();
			}

			@Override
			public void hideHints() {
				mViewHints.hideHints();
			}
		});

	}

	@Override
	public void setStartOfViewTools(int y) {
		mStartOfViewTools = y;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A DOWN outside the nav page, or one claimed by the provider's view engine, returns false
		// so this group does not take the gesture. If the storyboard was in front, the flag is
		// reset and the listener is notified through post, so the notification runs after the
		// current dispatch.
		if (ev.getAction() == MotionEvent.ACTION_DOWN &&
			(!mViewNavPage.isHit(ev)
				|| mProvider.isTouchEventHandledByViewEngine(ev, mStartOfViewTools))) {
			if (shouldBeInFrontOfEditorTools) {
				shouldBeInFrontOfEditorTools = false;
				post(() -> mListenerStoryboard.moveStoryboardToForeground(shouldBeInFrontOfEditorTools));
			}
			return false;
		}

		// Hit rects are in this view's coordinates, matching ev. Only events other than DOWN and
		// UP over a button (e.g. MOVE) count as handled here. DOWN and UP still reach the buttons
		// through super.dispatchTouchEvent below.
		Rect btnNextHitRect = new Rect();
		mBtnNext.getHitRect(btnNextHitRect);
		Rect btnPrevHitRect = new Rect();
		mBtnPrev.getHitRect(btnPrevHitRect);

		boolean eventHandled =
			(btnNextHitRect.contains((int) ev.getX(), (int) ev.getY())
				&& ev.getAction() != MotionEvent.ACTION_DOWN
				&& ev.getAction() != MotionEvent.ACTION_UP)
				|
				(btnPrevHitRect.contains((int) ev.getX(), (int) ev.getY())
					&& ev.getAction() != MotionEvent.ACTION_DOWN
					&& ev.getAction() != MotionEvent.ACTION_UP);

		// The nav page only sees touches while it is VISIBLE; setPageDotsVisible(false) turns this
		// off.
		if (!eventHandled && mViewNavPage.getVisibility() == VISIBLE) {
			eventHandled = mViewNavPage.onTouch(ev);
		}

		// Example: a MOVE handled by the nav page flips false to true and calls the listener once.
		// Further handled events do not call it again.
		if (eventHandled != shouldBeInFrontOfEditorTools) {
			shouldBeInFrontOfEditorTools = eventHandled;
			mListenerStoryboard.moveStoryboardToForeground(shouldBeInFrontOfEditorTools);
		}

		// The outside listener is called here because setOnTouchListener only stores it. super
		// still dispatches to the children, and its result is OR-ed in.
		eventHandled |= mTouchListener != null && mTouchListener.onTouch(this, ev);
		return super.dispatchTouchEvent(ev) | eventHandled;
	}

	/**
	 * Stores the listener instead of registering it with View. dispatchTouchEvent then calls it
	 * for every event that passes the early DOWN check.
	 */
	@Override
	public void setOnTouchListener(OnTouchListener l) {
		mTouchListener = l;
	}

	@Override
	public void setListener(ListenerNavBar list) {
		mViewNavPage.setListenerNavBar(list);
	}

	@Override
	public synchronized void setGroupId(GroupId grpId) {
		mViewNavPage.setGrpId(grpId);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int ownWidth = getMeasuredWidth();
		int ownHeight = getMeasuredHeight();

		int paddingCounter = UIProperties.GetPadding();

		//Nav Buttons
		int arrowTop = ownHeight - mBtnPrev.getMeasuredHeight() - UIProperties.GetPadding();
		// Both buttons sit on the bottom padding line. Example: height 500, button 120, padding 24
		// gives arrowTop 376. Prev starts at the left padding; next ends at the right padding.
		mBtnPrev.layout(paddingCounter, arrowTop, paddingCounter + mBtnPrev.getMeasuredWidth(),
			arrowTop + mBtnNext.getMeasuredHeight());
		paddingCounter = ownWidth - UIProperties.GetPadding() - mBtnNext.getMeasuredWidth();
		mBtnNext.layout(paddingCounter, arrowTop, paddingCounter + mBtnNext.getMeasuredWidth(),
			arrowTop + mBtnNext.getMeasuredHeight());

		// offset for the storyboard flow layout, so that its first item starts after the previous button
		paddingCounter = UIProperties.GetPadding() + mBtnPrev.getMeasuredWidth() + UIProperties.GetMargin();
		// Example: padding 24, button 120, margin 16 gives an offset of 160 for the first
		// storyboard item.
		mViewNavPage.setStoryboardLeftOffset(paddingCounter);


		int paddingCounterVertical =
			ownHeight - mViewNavPage.getMeasuredHeight() - UIProperties.GetPadding();
		// The nav page spans the full width from the top down to ownHeight minus the padding. The
		// overlay then covers the bottom strip of the nav page's height. Example: height 500, page
		// 200, padding 24: page 0..476, hints 300..500.
		mViewNavPage.layout(0, 0, ownWidth, paddingCounterVertical + mViewNavPage.getMeasuredHeight());
		paddingCounterVertical += UIProperties.GetPadding();
		mViewHints.layout(0, paddingCounterVertical,
			ownWidth,
			paddingCounterVertical + mViewNavPage.getMeasuredHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

		{
			int squareSize = MeasureSpec.makeMeasureSpec(mBtnSize, MeasureSpec.EXACTLY);
			// Both buttons are forced to exact mBtnSize squares, whatever the spec allows.
			mBtnPrev.measure(squareSize, squareSize);
			mBtnNext.measure(squareSize, squareSize);
		}

		// Example: spec width 1080, no padding, buttons 120, margin 16 gives 1080-120-16-16-120 =
		// 808 for the nav page.
		int width = measuredWidth
			- getPaddingLeft()
			- mBtnPrev.getMeasuredWidth()
			- UIProperties.GetMargin()
			- UIProperties.GetMargin()
			- mBtnNext.getMeasuredWidth() -
			getPaddingRight();

		int storyboardSpecWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int storyboardSpecHeight = MeasureSpec.makeMeasureSpec(measuredHeight
				- mViewNavPage.getPaddingBottom(), MeasureSpec.AT_MOST);
		mViewNavPage.measure(storyboardSpecWidth, storyboardSpecHeight);

		// The reported height is the raw spec size plus vertical padding, whatever the spec mode
		// is.
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec)
			+ getPaddingTop() + getPaddingBottom();

		// the view hints to mark the drop zones to detach the page
		// from the storyboard or to delete a page
		// the part above the border must have the same height like the part
		// underneath, so assure that this view has the same size
		mViewHints.measure(widthMeasureSpec, heightMeasureSpec);

		setMeasuredDimension(measuredWidth, measuredHeight);

		// Runs at most once per show() call, after mViewNavPage has been measured above.
		if (mShowNavOnNextMeasure && mViewNavPage != null) {
			mShowNavOnNextMeasure = false;
			mViewNavPage.show();
		}
	}

	@Override
	public int getSolidHeight() {
		return getPaddingTop() + getPaddingBottom() + mViewNavPage.getSolidHeight();
	}

	@Override
	public void enableDnDMode() {
		mViewNavPage.enableDnDMode();
	}

	@Override
	public void disableDnDMode() {
		mViewNavPage.disableDnDMode();
	}

	@Override
	public void show() {
		// setVisibility(VISIBLE) leads to a new measure pass, and that pass then shows the inner
		// page through mShowNavOnNextMeasure.
		mShowNavOnNextMeasure = true;
		setVisibility(View.VISIBLE);
	}

	@Override
	public void hide() {
		// Hiding is immediate; unlike show(), nothing waits for a measure.
		setVisibility(View.GONE);
		mViewNavPage.hide();
	}

	@Override
	public boolean isVisible() {
		return getVisibility() == View.VISIBLE;
	}

	@Override
	public void updateGroupState(GroupId grpId) {
		mViewNavPage.updateGroupState(grpId);
	}

	@Override
	public void updateAllGroupStates() {
		mViewNavPage.updateAllGroupStates();
	}

	@Override
	public void onGroupAdded(GroupId grpId) {
		mViewNavPage.onGroupAdded(grpId);
	}

	@Override
	public void onGroupRemoved(GroupId grpId) {
		mViewNavPage.onGroupRemoved(grpId);
	}

	@Override
	public RectF getViewRectOfNavElement(GroupId grpId) {
		return mViewNavPage.getViewRectOfNavElement(grpId);
	}

	@Override
	public void destroy() {
		// Only detaches the preview engine from the nav page; the views themselves stay attached.
		mViewNavPage.setPreviewEngine(null);
	}

	@Override
	public void setPreviewEngine(IGroupPreviewEngine engine) {
		mViewNavPage.setPreviewEngine(engine);
	}

	@Override
	public boolean getRespectInLayout() {
		return mRespectInLayout;
	}

	@Override
	public void setRespectInLayout(boolean respectInLayout) {
		// Only stored here and returned by getRespectInLayout; the default is true.
		mRespectInLayout = respectInLayout;
	}

	@Override
	public void setPageDotsVisible(boolean showPageDots) {
		// While the page is GONE, dispatchTouchEvent stops forwarding touches to it.
		if (!showPageDots) {
			mViewNavPage.setVisibility(GONE);
		} else {
			mViewNavPage.setVisibility(VISIBLE);
		}
	}

	@Override
	public View getView() {
		return this;
	}
}
