/*
 * Draws an icon bitmap centred above a single child TextView pinned to the bottom of the view. The
 * text is measured at most mMaxTextWidth wide and exactly (mMaxTextLines + 0.2) line heights tall.
 * The view's size is the icon plus padding plus that text. Touch events and setPressed both go
 * through setPressedState, which swaps the text colour and, on release, starts an alpha fade that
 * onDraw advances frame by frame. For drag and drop it hands out the enabled icon, reports itself
 * not draggable, and skips drawing the icon while dragging is shown.
 */
package de.brilaro.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDAbleView;

/**
 * This view shows an icon and a corresponding text (below the icon).
 */
@Deprecated
public class ViewIconTextFixedWidth extends ViewGroup implements DnDAbleView {
	private final int mMaxTextWidth;
	private TextView mText;

	protected Bitmap mIconEnabled;
	protected Bitmap mIconPressed;

	private int mMinimumWidth;

	private final int mPaddingInner;
	private boolean mShowDragging = false;
	private Paint mPaintPressed;
	private AlphaAnimation mAnimPressed;
	private int mMaxTextLines = 1;
	private int mTextColorEnabled = Color.BLACK;
	private int mTextColorPressed = 0xffbd0000;
	private boolean mPressed = false;
	private boolean mKeepPressed = false;
	private Transformation mTransformation;

	/**
	 * Just constructs this view
	 */
	public ViewIconTextFixedWidth(Context context, Bitmap iconEnabled, Bitmap iconPressed, int maxTextWidth,
			int maxTextLines) {
		super(context);

		mIconEnabled = iconEnabled;
		mIconPressed = iconPressed;
		mMaxTextWidth = maxTextWidth;
		mPaddingInner = UIProperties.dipToPix(2.f);
		mMaxTextLines = maxTextLines;

		// ViewGroup skips onDraw by default, so without this neither icon would be painted.
		this.setWillNotDraw(false);
		mText = new TextView(context);
		mText.setTextSize(12.f);
		mText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		mText.setTextColor(mTextColorEnabled);
		mText.setMaxLines(maxTextLines);

		addView(mText);

		mTransformation = new Transformation();
		mPaintPressed = new Paint();

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!isEnabled()) {
			return false;
		}
		// Only down, up and cancel change the pressed state; moves and other actions leave it as
		// it is.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			setPressedState(true);
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			setPressedState(false);
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Delegates to the given TextView#setTextSize(float size).
	 */
	public void setTextSize(float size) {
		mText.setTextSize(size);
	}

	/**
	 * Delegates to the underlying internal TextView#setText().
	 */
	public void setText(String str) {
		mText.setText(str);
	}

	/**
	 * Delegates to the underlying internal TextView#setText().
	 */
	public void setText(int resId) {
		mText.setText(resId);
	}

	public void setIcon(Bitmap iconEnabled, Bitmap iconPressed) {
		mIconEnabled = iconEnabled;
		mIconPressed = iconPressed;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final int w = this.getWidth();
		final int h = this.getHeight();

		final int offsetX = w / 2;
		// The icon's bottom edge sits one inner padding above the text: with h=60, text height 20
		// and padding 2, the icon ends at y=38.
		final int offsetY = h - mText.getMeasuredHeight() - mPaddingInner;
		if (!mShowDragging) {
			canvas.drawBitmap(mIconEnabled, offsetX - mIconEnabled.getWidth() / 2, offsetY - mIconEnabled.getHeight(),
					null);

			if (this.isPressed() || mKeepPressed) {
				canvas.drawBitmap(mIconPressed, offsetX - mIconPressed.getWidth() / 2, offsetY - mIconPressed.getHeight(),
						null);
			} else {
				// draw fade over
				if (mAnimPressed != null && !mAnimPressed.hasEnded()) {
					mAnimPressed.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation);
					// The animation runs from 255 to 0 rather than 0 to 1, so getAlpha already
					// yields a Paint alpha in 0–255 and the cast only truncates the fraction.
					mPaintPressed.setAlpha((int) mTransformation.getAlpha());
					canvas.drawBitmap(mIconPressed, offsetX - mIconPressed.getWidth() / 2, offsetY - mIconPressed.getHeight(),
							mPaintPressed);
					// Requests another frame so the fade keeps advancing until the animation
					// reports it has ended.
					invalidate();
				}

			}
		}
	}

	/**
	 * Locks the icon when pressing. Default is false.
	 */
	public void setKeepPressed(boolean status) {
		mKeepPressed = status;
	}

	private void setPressedState(boolean isPressed) {
		if (!isPressed) {
			// The fade starts only on a change from pressed to released, so repeated releases do
			// not restart it.
			if (mPressed) {
				// issue a fade out
				if (mAnimPressed == null) {
					// The animation is created once and reused; reset and startNow restart it from
					// full opacity on each release.
					mAnimPressed = new AlphaAnimation(255.f, 0.0f);
					mAnimPressed.setDuration(250);
				}
				mAnimPressed.reset();
				mAnimPressed.startNow();

			}
			mText.setTextColor(mTextColorEnabled);
			mPressed = false;

		} else {
			mText.setTextColor(mTextColorPressed);
			mPressed = true;
		}
		invalidate();
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		setPressedState(pressed);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// relocate text so that it is centered below the icon
		final int offsetY = getHeight();

		// Centres the text horizontally and aligns its bottom with the bottom of this view.
		final int offsetX = this.getWidth() / 2 - mText.getMeasuredWidth() / 2;
		mText.layout(offsetX, offsetY - mText.getMeasuredHeight(), offsetX + mText.getMeasuredWidth(), offsetY);
	}

	/**
	 * The text height is fixed at a fraction over the allowed lines: a line height of 16 with 2
	 * lines gives 16 × 2.2 = 35.2, cast to an exact 35.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// just measure the text view, we have a fix widths there
		mText.measure(MeasureSpec.makeMeasureSpec(mMaxTextWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec((int) ((float) mText.getLineHeight() * (mMaxTextLines + 0.2f)),
						MeasureSpec.EXACTLY));

		// Width is the largest of text, icon and stored minimum width; the parent's measure specs
		// are not consulted.
		setMeasuredDimension(Math.max(Math.max(mText.getMeasuredWidth(), mIconEnabled.getWidth()), mMinimumWidth),
				mIconEnabled.getHeight() + mPaddingInner + mText.getMeasuredHeight());
	}

	@Override
	public void setMinimumWidth(int width) {
		// Kept locally because onMeasure reads this field instead of the View's own minimum.
		mMinimumWidth = width;
		super.setMinimumWidth(width);
	}

	@Override
	public void drawDnD(Canvas dndCanvas) {
		dndCanvas.drawBitmap(mIconEnabled, 0, 0, null);
	}

	@Override
	public int getDnDWidth() {
		return mIconEnabled.getWidth();
	}

	@Override
	public int getDnDHeight() {
		return mIconEnabled.getHeight();
	}

	@Override
	public boolean isDragable() {
		// Drag images and sizes are supplied, yet the view declares itself not draggable.
		return false;
	}

	public void setTextColor(int colorEnabled, int colorPressed) {
		mText.setTextColor(colorEnabled);
		mTextColorEnabled = colorEnabled;
		mTextColorPressed = colorPressed;
	}

	@Override
	public void setDraggingVisible(boolean status) {
		// Returns early on an unchanged flag to avoid a needless redraw.
		if (status == mShowDragging) {
			return;
		}
		mShowDragging = status;
		invalidate();
	}

	@SuppressLint("NewApi")
	@Override
	public void setEnabled(boolean flag) {
		super.setEnabled(flag);
		// The dimmed look for a disabled view is applied only when API.isHoneycomb() is true;
		// otherwise enabling changes touch handling but not appearance.
		if (API.isHoneycomb()) {
			setAlpha(flag ? 1.0f : 0.25f);
		}
	}

}
