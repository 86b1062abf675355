/*
 * Lets the user pick an alpha value on a vertical bar flanked by two CursorView markers. The bar
 * is a checkerboard tile under a gradient running from the opaque base colour at the bottom to its
 * fully transparent version at the top. Opacity is held as a fraction from 0 to 1 in
 * currentOpacity and exposed as 0..255 alpha. A touch on the gradient sets the fraction from the
 * touch's y over the bar height, moves both markers through setupCursor and reports the alpha to
 * the listener. setBaseColor and setCurrentAlpha change state without notifying it. Layout places
 * the left marker, the bar and the right marker side by side.
 */
package de.brilaro.android.views.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.R;

public class OpacityPicker extends ViewGroup implements View.OnTouchListener {

	private CursorView cursorRight;
	private CursorView cursorLeft;
	private View gradientView;
	private View gradientBackground;
	private GradientDrawable gradientDrawable;

	/**
	 * The base is red until setBaseColor is called.
	 */
	private int opaqueColor = Color.argb(255, 255, 0, 0);
	private int transparentColor = Color.argb(0, 255, 0, 0);
	/**
	 * A value of 1 means fully opaque, so the markers start at the bottom.
	 */
	private float currentOpacity = 1;
	private OpacityChangedListener opacityChangedListener = null;
	public OpacityPicker(Context context) {
		super(context);
		setupUI();
	}

	public void setOpacityChangedListener(
			OpacityChangedListener opacityChangedListener) {
				this.opacityChangedListener = opacityChangedListener;
			}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The available size after padding.
		int maxwidth = MeasureSpec.getSize(widthMeasureSpec)
				- getPaddingLeft() - getPaddingRight();
		int maxheight = MeasureSpec.getSize(heightMeasureSpec)
				- getPaddingTop() - getPaddingBottom();

		int widthSpec = MeasureSpec.makeMeasureSpec(maxwidth, MeasureSpec.AT_MOST);
		int heightSpec = MeasureSpec.makeMeasureSpec(maxheight, MeasureSpec.AT_MOST);

		cursorLeft.measure(widthSpec, heightSpec);
		cursorRight.measure(widthSpec, heightSpec);

		// The bar has a fixed width and may take up to the available height.
		int gradientWidth = UIProperties.GetMinSize() ;
		gradientView.measure(
				MeasureSpec.makeMeasureSpec(gradientWidth, MeasureSpec.EXACTLY),
				heightSpec);

		gradientBackground.measure(
				MeasureSpec.makeMeasureSpec(gradientWidth, MeasureSpec.EXACTLY),
				heightSpec);

		int margin =UIProperties.GetMarginMin();
		// The width is the three children side by side; for example, markers of 6 px each and a
		// bar of 40 give 52. The height takes everything left after padding.
		int totalWidth = cursorLeft.getMeasuredWidth()
				+ cursorRight.getMeasuredWidth()
				+ gradientView.getMeasuredWidth();
		setMeasuredDimension(totalWidth, maxheight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int margin=UIProperties.GetMarginMin();
		int left = getPaddingLeft();
		int top = getPaddingTop();
		cursorLeft.layout(left, top, left + cursorLeft.getMeasuredWidth(), top + cursorLeft.getMeasuredHeight());
				// For a RIGHT marker the bitmap width equals its measured width.
				left = left + cursorLeft.getBitmapWidth();
				gradientView.layout(left, top, left + gradientView.getMeasuredWidth(), top + gradientView.getMeasuredHeight());
				// The checkerboard gets the gradient's bounds and is drawn beneath it, since
				// children draw in the order they were added.
				gradientBackground.layout(left, top, left + gradientView.getMeasuredWidth(), top + gradientView.getMeasuredHeight());

				left = left + gradientView.getMeasuredWidth();
				cursorRight.layout(left, top, left + cursorRight.getMeasuredWidth(), top + cursorRight.getMeasuredHeight());
				left = left + cursorRight.getMeasuredWidth();

				// The marker offsets depend on the cursors' heights, which are only known once
				// they are laid out.
				setupCursor();
	}

	protected void setupUI() {

		// The RIGHT-pointing marker goes on the left and the LEFT-pointing one on the right, so
		// both point at the bar.
		cursorLeft = new CursorView(getContext(), CursorView.Orientation.RIGHT);
		cursorRight = new CursorView(getContext(), CursorView.Orientation.LEFT);

		gradientView = new View(getContext());
		int[] mScrollBarSlidercolors = new int[] { opaqueColor, transparentColor };
		gradientDrawable = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP, mScrollBarSlidercolors);
		gradientView.setBackgroundDrawable(gradientDrawable);
		// Only the gradient listens for touches, so v in onTouch is the bar.
		gradientView.setOnTouchListener(this);

		Bitmap bm = BitmapFactory.decodeResource(getContext().getResources(),
				R.drawable.opacity_background_tile);

		gradientBackground = new View(getContext());
		BitmapDrawable drawable = new BitmapDrawable(bm);
		drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		gradientBackground.setBackgroundDrawable(drawable);

		addView(cursorLeft);
		addView(cursorRight);
		addView(gradientBackground);
		addView(gradientView);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every action counts, including UP; for example, height 200 and y 50 give 0.25, which is
		// alpha 63, and touches above or below the bar are clamped.
		currentOpacity = 
				Math.max(0,(Math.min(1,event.getY()*1.f/v.getHeight())));
		setupCursor();
		if(opacityChangedListener!=null){
			opacityChangedListener.onOpacityChange(getCurrentAlpha());
		}
		return true;
	}

	private void setupCursor() {
		float x = currentOpacity;
		// Centres each marker on the value: height times fraction minus half the bitmap height;
		// for example, height 200, fraction 0.5 and bitmap 12 give 94. Both bitmaps are 6 dip, so
		// the left one's height serves for both.
		cursorLeft.setPosition(0, (int)(cursorLeft.getHeight() * x - cursorLeft.getBitmapHeight() / 2));
		cursorRight.setPosition(0, (int)( x*cursorRight.getHeight() - cursorLeft.getBitmapHeight() / 2));
		cursorLeft.invalidate();
		cursorRight.invalidate();

	}

	/**
	 * The colour's own alpha becomes the current opacity, and the listener is not called.
	 */
	public void setBaseColor(int baseColor){
		int r = Color.red(baseColor);
		int g = Color.green(baseColor);
		int b = Color.blue(baseColor);
		transparentColor = Color.argb(0,r,g,b);
		opaqueColor = Color.argb(255,r,g,b);
		setCurrentAlpha(Color.alpha(baseColor));
		gradientDrawable.setColors(new int[]{opaqueColor,transparentColor});
		gradientView.invalidate();
	}
	public void setCurrentAlpha(int alpha) {
		// Clamped to 0..255 before dividing; for example, 128 becomes about 0.502.
		currentOpacity =
				Math.min(255,Math.max(0,alpha))/255.f;
		setupCursor();
	}

	public int getCurrentAlpha() {
		// Truncates, so 0.25 gives 63.
		return (int)(currentOpacity*255);
	}

	public interface OpacityChangedListener{
		void onOpacityChange(int alpha);
	}
}
