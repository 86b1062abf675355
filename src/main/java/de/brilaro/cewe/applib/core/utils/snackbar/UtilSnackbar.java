/*
 * Shows snackbars in a window of their own instead of inside the caller's view hierarchy. make
 * creates a frame window tied to the given view's window token, adds a content layout, and
 * schedules automatic dismissal. The frame runs a small state machine: the first layout slides the
 * content in, dismiss slides it out only once it is fully shown, and the end of the slide-out
 * removes the window. The animation and dismiss callbacks run through the view and
 * main.runDelayed, so they expect the main thread.
 */
package de.brilaro.cewe.applib.core.utils.snackbar;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import de.brilaro.android.core.concurrent.main;

public class UtilSnackbar {

	public static SnackbarFrameView createSnackbarFrame(final Context context, IBinder token) {
		SnackbarFrameView view = new SnackbarFrameView(context);
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// An attached-dialog window needs the token of an existing window. The view passed to make
		// must already be attached, otherwise its token is null and adding the window fails.
		WindowManager.LayoutParams windowLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
		windowLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Landscape wraps the content and portrait spans the full width, matching
		// generateDefaultLayoutParams for the child.
		windowLayoutParams.width = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? WindowManager.LayoutParams.WRAP_CONTENT : WindowManager.LayoutParams.MATCH_PARENT;
		windowLayoutParams.format = PixelFormat.TRANSLUCENT;
		windowLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		// NOT_TOUCH_MODAL lets touches outside the snackbar reach the window beneath.
		// NOT_FOCUSABLE keeps key input and focus with that window.
		windowLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		windowLayoutParams.memoryType = WindowManager.LayoutParams.MEMORY_TYPE_NORMAL;
		windowLayoutParams.token = token;
		// Adding the view leads to a layout pass, which starts the slide-in through onLayout.
		windowManager.addView(view, windowLayoutParams);
		return view;
	}

	public static void destroySnackbarFrame(SnackbarFrameView view) {
		WindowManager windowManager = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
		// Called at the end of the slide-out. After this the frame is detached and cannot be shown
		// again.
		windowManager.removeView(view);
	}

	public static SnackbarContentLayout make(final View view, @StringRes final int resId, int duration) {
		final Context context = view.getContext();
		final String text = context.getResources().getString(resId);
		SnackbarFrameView frameView = createSnackbarFrame(context, view.getWindowToken());
		SnackbarContentLayout snackbarContentLayout = new SnackbarContentLayout(frameView);
		// No layout params are passed, so generateDefaultLayoutParams decides the content's width
		// and gravity.
		frameView.addView(snackbarContentLayout);
		snackbarContentLayout.setText(text);
		// -1: short, 0: long, any other value stays until dismissed
		switch (duration) {
			case -1:
				// Short duration is 1500 ms. This is longer than the 250 ms slide-in, so the timed
				// dismiss finds the frame ON_SCREEN.
				main.runDelayed(snackbarContentLayout::dismiss, 1500);
				break;
			case 0:
				// Long duration is 2750 ms.
				main.runDelayed(snackbarContentLayout::dismiss, 2750);
				break;
			default:
				break;
		}

		return snackbarContentLayout;
	}

	public static class SnackbarFrameView extends FrameLayout {
		/**
		 * Slide duration in milliseconds, used for both directions.
		 */
		private static final int ANIM_DURATION = 250;
		/**
		 * Transitions: OFF_SCREEN goes to ANIMATING_IN on layout, to ON_SCREEN when the slide-in
		 * ends, to ANIMATING_OUT on dismiss, and back to OFF_SCREEN when the slide-out ends and
		 * the window is removed.
		 */
		enum State {
			OFF_SCREEN,
			ANIMATING_IN,
			ON_SCREEN,
			ANIMATING_OUT
		}

		private State mState = State.OFF_SCREEN;
		private boolean mAttached = false;

		public SnackbarFrameView(Context context) {
			super(context);
			// Stays invisible until slideIn, so the content is not seen at its final position
			// before the animation runs.
			setVisibility(View.INVISIBLE);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			return super.dispatchTouchEvent(ev);
		}

		@Override
		public void onAttachedToWindow() {
			super.onAttachedToWindow();
			mAttached = true;
		}

		@Override
		public void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			mAttached = false;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			// onLayout can run many times. The state check means only the first layout starts a
			// slide-in.
			if(mState == State.OFF_SCREEN) {
				slideIn();
				mState = State.ANIMATING_IN;
			}
		}

		public void dismiss(){
			// Calls in any other state are ignored. A dismiss during the slide-in, or a second
			// dismiss during the slide-out, does nothing.
			if(mState == State.ON_SCREEN){
				slideOut();
				mState = State.ANIMATING_OUT;
			}
		}

		private void slideIn(){
			// Animates the "top" of the first child from the frame's measured height to 0, moving
			// it up from the bottom edge. Only child 0 moves, which is the content layout added by
			// make.
			ObjectAnimator animator = ObjectAnimator.ofInt(getChildAt(0), "top", new int[]{getMeasuredHeight(), 0});
			animator.setDuration(ANIM_DURATION);
			animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {

				}

				@Override
				public void onAnimationEnd(Animator animator) {
					// Only now does dismiss become effective.
					mState = State.ON_SCREEN;
				}

				@Override
				public void onAnimationCancel(Animator animator) {

				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}
			});
			animator.start();
			setVisibility(View.VISIBLE);
		}

		private void slideOut(){
			// The reverse movement pushes the child's top from 0 down to the frame height, out of
			// view.
			ObjectAnimator animator = ObjectAnimator.ofInt(getChildAt(0), "top", new int[]{0, getMeasuredHeight()});
			animator.setDuration(ANIM_DURATION);
			animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {

				}

				@Override
				public void onAnimationEnd(Animator animator) {
					mState = State.OFF_SCREEN;
					setVisibility(View.INVISIBLE);
					// Removing the window here makes the frame single-use: a new snackbar needs a
					// new frame from make.
					destroySnackbarFrame(SnackbarFrameView.this);
				}

				@Override
				public void onAnimationCancel(Animator animator) {

				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}
			});
			animator.start();
		}

		@Override
		protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
			// Used when make adds the content without params. Landscape centers wrapped content at
			// the bottom, and portrait fills the width anchored bottom-left.
			if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// fit content
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
				return params;
			} else {
				// fit parent
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.LEFT|Gravity.BOTTOM;
				return params;
			}
		}
	}
}
