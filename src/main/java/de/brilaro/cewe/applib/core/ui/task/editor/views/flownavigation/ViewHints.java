/*
 * Draws the drag-and-drop help overlay: a dark background, a delete line, a detach line and
 * centred texts marking where a dragged page is deleted or re-sorted. The four public show and
 * hide methods move a HintState machine and start AlphaAnimations. onDraw samples those animations
 * on each frame and keeps invalidating until both have finished. Nothing is drawn while the state
 * is HIDDEN or while the provider declines storyboard hints.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views.flownavigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

public class ViewHints extends View {

	ViewFlowNavigation.ViewFlowNavigationProvider mProvider;
	private Context mContext;
	private Paint mPaint;
	private Rect bounds;

	private HintState internalState = HintState.HIDDEN;
	/**
	 * Both flags are true when no animation is running. The animation listeners flip them, and
	 * onDraw keeps redrawing while either is false.
	 */
	private boolean finishedAnimationFadeIn = true;
	private boolean finishedAnimationFadeLineOut = true;
	private Transformation mTransformationFadeBackgroundIn;
	private Transformation mTransformationFadeLines;

	public interface ListenerViewHints {
		void showHintWithAllHelpLines();
		void showHintWithDeleteLineOnly();
		void showOnlyDarkBackground();
		void hideHints();
	}

	private enum HintState {
		ALL_LINES_SHOWN,
		DELETE_LINE_ONLY,
		ONLY_DARK_BACKGROUND,
		HIDDEN;
	}

	private AlphaAnimation mAnimationFadeBackgroundIn;
	private AlphaAnimation mAnimationFadeLines;

	public ViewHints(Context context, ViewFlowNavigation.ViewFlowNavigationProvider provider) {
		super(context);
		mContext = context;
		mProvider = provider;

		// The animated alpha is fed straight into Paint.setAlpha on the 0..255 scale, so the
		// background fades from transparent to 150.
		mAnimationFadeBackgroundIn = new AlphaAnimation(0, 150);
		mAnimationFadeBackgroundIn.setDuration(UIProperties.GetAnimationDuration());
		mAnimationFadeBackgroundIn.setInterpolator(new AccelerateInterpolator());
		setupAnimationListener();
		mTransformationFadeBackgroundIn = new Transformation();

		// Builds an unstarted line animation so that mAnimationFadeLines is never null in
		// hideHints or onDraw.
		createLineFadeAnimation(255, 0, false);
		mTransformationFadeLines = new Transformation();

    mPaint = new Paint();
		mPaint.setAntiAlias(true);
		bounds = new Rect();
	}

	protected void setupAnimationListener() {
		mAnimationFadeBackgroundIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				finishedAnimationFadeIn = false;

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				finishedAnimationFadeIn = true;
			}

			@Override public void onAnimationRepeat(Animation animation) {

			}
		});
	}

	/**
	 * Cancels any running line fade and replaces the field, then returns the new animation so
	 * callers can start it. An accelerating curve is used for fade-in, a decelerating one for
	 * fade-out.
	 */
	private Animation createLineFadeAnimation(int from, int to, boolean fadeIn) {
		if (mAnimationFadeLines != null) {
			mAnimationFadeLines.cancel();
		}
		this.mAnimationFadeLines = new AlphaAnimation(from, to);
		mAnimationFadeLines.setDuration(UIProperties.GetAnimationDuration());
		if (fadeIn) {
			mAnimationFadeLines.setInterpolator(new AccelerateInterpolator());
		} else {
			mAnimationFadeLines.setInterpolator(new DecelerateInterpolator());
		}
		mAnimationFadeLines.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				finishedAnimationFadeLineOut = false;

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				finishedAnimationFadeLineOut = true;
			}

			@Override public void onAnimationRepeat(Animation animation) {

			}
		});
		return mAnimationFadeLines;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (internalState != HintState.HIDDEN && mProvider.shouldShowStoryboardHints()) {
			mPaint.setColor(Color.BLACK);
			mAnimationFadeBackgroundIn.getTransformation(
				AnimationUtils.currentAnimationTimeMillis(),
				mTransformationFadeBackgroundIn);
			mPaint.setAlpha((int) mTransformationFadeBackgroundIn.getAlpha());
			canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mPaint);

			if (internalState != HintState.HIDDEN) {
				mPaint.setColor(Color.LTGRAY);
				// setColor resets alpha to opaque. In DELETE_LINE_ONLY the delete line therefore
				// stays solid, while in other states it follows the line fade sampled on the
				// previous frame.
				if (internalState != HintState.DELETE_LINE_ONLY) {
					mPaint.setAlpha((int) mTransformationFadeLines.getAlpha());
				}
				mPaint.setStrokeWidth(UIProperties.dipToPix(3));
				canvas.drawLine(0, getDeleteThreshold(), getMeasuredWidth(), getDeleteThreshold(),
					mPaint);

				// fetch the current phase of the line fade animation
				mAnimationFadeLines
					.getTransformation(AnimationUtils.currentAnimationTimeMillis(),
						mTransformationFadeLines);
				// The detach line always follows the line fade, so in DELETE_LINE_ONLY it fades
				// 255→0 while the delete line stays.
				mPaint.setAlpha((int) mTransformationFadeLines.getAlpha());
				canvas.drawLine(0, getDetachThreshold(), getMeasuredWidth(), getDetachThreshold(),
					mPaint);

				mPaint.setTextSize(UIProperties.dipToPix(15));
				mPaint.setColor(Color.WHITE);
				if (internalState != HintState.DELETE_LINE_ONLY) {
					mPaint.setAlpha((int) mTransformationFadeLines.getAlpha());
				}

				int x = getMeasuredWidth() / 2;
				// Example: height 430 gives a delete threshold of 200, so the delete text baseline
				// sits at 160, above the delete line.
				int y = (int) (getDeleteThreshold() / 1.25);

				drawText(canvas, mContext.getString(R.string.move_page_to_delete), x, y, bounds);

				// if its a double paged project and the new page should only be added after removing a page,
				// we have to add a somewhat longer text with an explanation of that behaviour and draw it
				// with an lighter text color than the main text
				if (mProvider != null && mProvider.isEmptyDoublePageAppendedAfterPageDelete()) {
					// Moves down 1.5 heights of the previously drawn text, e.g. 40 px bounds gives
					// 60 px.
					y += bounds.height() * 1.5;
					mPaint.setColor(Color.LTGRAY);
					if (internalState != HintState.DELETE_LINE_ONLY) {
						mPaint.setAlpha((int) mTransformationFadeLines.getAlpha());
					}
					drawText(canvas, mContext.getString(R.string.add_double_page), x, y, bounds);
				}

				// Example: height 430 gives thresholds 318.5 and 200, so the sort text baseline
				// sits at 259, between the two lines.
				y = (int) ((getDetachThreshold() + getDeleteThreshold())/2);

				mPaint.setColor(Color.WHITE);
				if (internalState != HintState.DELETE_LINE_ONLY) {
					mPaint.setAlpha((int) mTransformationFadeLines.getAlpha());
				}

				drawText(canvas, mContext.getString(R.string.move_page_to_sort), x, y, bounds);
			}

			// Schedules another frame while either fade is still running.
			if (!finishedAnimationFadeIn || !finishedAnimationFadeLineOut) {
				invalidate();
			}

		}
	}

	private void drawText(Canvas canvas, String text, int x, int y, Rect bounds) {
		mPaint.getTextBounds(text, 0, text.length(), bounds);
		// Centres the text on x using the measured bounds, and y is the baseline. Example: x 540
		// with bounds 2..202 draws at 438. The caller reuses bounds afterwards.
		float centeredX = x - bounds.left - ((bounds.right - bounds.left) / 2.0f);
		canvas.drawText(text, centeredX, y, mPaint);
	}

	protected float getDetachThreshold() {
		// The detach line sits at about 74% of the height, below the delete line at about 46.5%.
		return getMeasuredHeight() / 1.35f;
	}

	protected float getDeleteThreshold() {
		return getMeasuredHeight() / 2.15f;
	}

	/**
	 * From HIDDEN the background fades in and the lines appear at full alpha at once (255→255).
	 * From another state only the lines fade in. Repeated calls in this state do nothing.
	 */
	public void showHintWithAllHelpLines() {
		if (internalState != HintState.ALL_LINES_SHOWN) {
			if (internalState == HintState.HIDDEN) {
				mAnimationFadeBackgroundIn.start();
				createLineFadeAnimation(255, 255, true).start();
			} else {
				createLineFadeAnimation(0, 255, true).start();
			}
			internalState = HintState.ALL_LINES_SHOWN;
			setVisibility(VISIBLE);
			invalidate();
		}
	}

	public void showHintWithDeleteLineOnly() {
		if (internalState != HintState.DELETE_LINE_ONLY) {
			internalState = HintState.DELETE_LINE_ONLY;
			// Only the line fade restarts; the background animation is left as it is.
			createLineFadeAnimation(255, 0, false).start();
			setVisibility(VISIBLE);
			invalidate();
		}
	}

	public void hideHints() {
		// Unconditional: cancels both fades and hides the view even when it is already HIDDEN.
		internalState = HintState.HIDDEN;
		mAnimationFadeBackgroundIn.cancel();
		mAnimationFadeLines.cancel();
		setVisibility(GONE);
		invalidate();
	}

	public void showOnlyDarkBackground() {
		if (internalState != HintState.ONLY_DARK_BACKGROUND) {
			// From HIDDEN the lines stay at 0 while the background fades in. Otherwise the visible
			// lines fade out.
			if (internalState == HintState.HIDDEN) {
				createLineFadeAnimation(0, 0, false).start();
				mAnimationFadeBackgroundIn.start();
			} else {
				createLineFadeAnimation(255, 0, false).start();
			}
			internalState = HintState.ONLY_DARK_BACKGROUND;
			setVisibility(VISIBLE);
			invalidate();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Re-adds the background listener that onDetachedFromWindow removes. The line fade
		// listeners are not touched by either method.
		setupAnimationListener();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mAnimationFadeBackgroundIn.setAnimationListener(null);
	}
}
