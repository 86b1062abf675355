/*
 * Displays a small marker bitmap at an offset set through setPosition. The bitmap is chosen by
 * Orientation from four pre-rotated drawables and scaled to a 6-dip square. Along its pointing
 * axis the view is sized to the bitmap: LEFT and RIGHT fix the width, UP and DOWN the height, and
 * the other dimension takes the full size the parent offers. The bitmap getters let a parent align
 * the marker, as OpacityPicker does.
 */
package de.brilaro.android.views.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.R;

public class CursorView extends View {
	private int mPosX;
	private int mPosY;

	private Bitmap mBmp;
	private final Orientation mOrientation;

	public enum Orientation{

		RIGHT,
		UP, 
		DOWN, 
		LEFT;
	}

	public CursorView (Context context, Orientation orientation) {
		super(context);
		mOrientation = orientation;
		int dim = UIProperties.dipToPix(6);
		Bitmap raw;
		// DOWN, LEFT and UP use the 90, 180 and 270 drawables; RIGHT falls to the default,
		// unrotated one.
		switch (orientation) {
		case DOWN:
			raw = BitmapFactory.decodeResource(getResources(), R.drawable.colorpicker_cursor_90);
			break;
		case LEFT:
			raw = BitmapFactory.decodeResource(getResources(), R.drawable.colorpicker_cursor_180);
			break;
		case UP:
			raw = BitmapFactory.decodeResource(getResources(), R.drawable.colorpicker_cursor_270);
			break;
		default : 
			raw = BitmapFactory.decodeResource(getResources(), R.drawable.colorpicker_cursor);
			break;
		}

		mBmp = Bitmap.createScaledBitmap(raw, dim, dim, true);
		// createScaledBitmap returns the source itself when the size already matches, so the raw
		// bitmap is recycled only when a separate copy was made.
		if(mBmp!= raw){
			raw.recycle();
		}

		mPosX = 0;
		mPosY = 0;
	}

	public void setPosition(int x, int y) {
		mPosX = x;
		mPosY = y;
		invalidate();
	}

	@Override protected void onDraw(Canvas canvas) {
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		// The bitmap's top-left corner lands on the position, so callers subtract half its height
		// to centre it.
		canvas.translate(mPosX, mPosY);

		canvas.drawBitmap(mBmp, 0, 0, null);
		canvas.restore();
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The dimension not fixed by the bitmap uses the spec size whatever its mode.
		int w =  MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		if(mOrientation==Orientation.LEFT||mOrientation==Orientation.RIGHT){
			w = mBmp.getWidth();
		}else{
			h = mBmp.getHeight();
		}
		setMeasuredDimension(w, h);
	}

	int getBitmapWidth() {
		return mBmp.getWidth();
	}

	int getBitmapHeight() {
		return mBmp.getHeight();
	}
}
