/*
 * Draws a saturation/value square for the hue in color[0] and reports the crosshair position as
 * raw pixel coordinates through SatValListener. A touch or setCoordinates stores the position in
 * mX/mY, notifies the listener and invalidates. onDraw then rebuilds both gradients from
 * mWidth/mHeight, which onMeasure sets, and from the current hue. setHue changes only the hue and
 * redraws, and turning x/y into saturation and value is left to the listener.
 */
package de.brilaro.android.views.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.api.API11;

/**
 * Saturation/value picker: white-to-hue horizontally, multiplied by white-to-black vertically.
 */
public class ColorPickView extends View {

	private float mX;
	private float mY;

	/**
	 * HSV triple for Color.HSVToColor; only index 0 (hue) is ever written, so saturation and value
	 * stay 1 and the gradient ends in the pure, full-brightness hue.
	 */
	final float[] color = new float[] {1,1,1};
	
	Paint paint;
	private Paint mCrossHairPaint;
	
	private int mWidth;
	private int mHeight;
	private Bitmap mTarget;
	Shader verticalGradient;
	private static int ANIM_DURATION = 500;

	private SatValListener mListener;




	public ColorPickView (Context context, AttributeSet aset, int defStyleAttr) {
		super(context, aset, defStyleAttr);
		mCrossHairPaint = new Paint();
		mCrossHairPaint.setStrokeWidth(3);
		mCrossHairPaint.setColor(Color.GRAY);
	}

	/**
	 * Views built from layout attributes get no listener, so their touches only move the
	 * crosshair.
	 */
	public ColorPickView (Context context, AttributeSet aset) {
		super(context, aset);
		mCrossHairPaint = new Paint();
		mCrossHairPaint.setStrokeWidth(3);
		mCrossHairPaint.setColor(Color.GRAY);
	}

	public ColorPickView (Context context, SatValListener listener) {
		super(context);
		mListener = listener;
		mCrossHairPaint = new Paint();
		mCrossHairPaint.setStrokeWidth(3);
		mCrossHairPaint.setColor(Color.GRAY);

	}

	@Override protected void onDraw (Canvas canvas) {
		super.onDraw(canvas);
		if (paint == null) {
			paint = new Paint();
		}

		// Shaders are rebuilt on each draw so a new size or hue is picked up; for example, hue 120
		// gives rgb 0xFF00FF00.
		this.verticalGradient = new LinearGradient(0,0,0, mHeight, Color.WHITE, Color.BLACK, 
				Shader.TileMode.CLAMP);
		// The view switches to a software layer only when the SDK level is above 11, so level 11
		// itself is excluded.
		int rgb = Color.HSVToColor(color);if(API.SDK_CURRENT>11)	API11.View_setLayerType(this, View.LAYER_TYPE_SOFTWARE, null);
		
		LinearGradient horizontalGradient = new LinearGradient(0,0,mWidth,0, Color.WHITE, rgb,
				Shader.TileMode.CLAMP);
		
		// MULTIPLY gives white at top-left, the pure hue at top-right and black along the bottom;
		// for red, the centre is about (128,64,64).
		ComposeShader shader = new ComposeShader(verticalGradient, horizontalGradient, PorterDuff.Mode.MULTIPLY);
		paint.setShader(shader);
		canvas.drawRect(0,0, mWidth, mHeight, paint);
		canvas.drawLine(0, mY, mWidth, mY, mCrossHairPaint);
		canvas.drawLine(mX, 0, mX, mHeight, mCrossHairPaint);
	}

	@Override public boolean onTouchEvent (MotionEvent event) {
		// Returning true for every action keeps the MOVE stream coming after DOWN; UP and CANCEL
		// change nothing.
		super.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			mX = event.getX();
			mY = event.getY();
			// Clamps to [0, size-1.5]; for example, width 200 and x 250 give 198.5, which keeps
			// the line inside the drawn square.
			if (mX < 0) {
				mX = 0;
			}
			if (mX >= getMeasuredWidth()) {
				mX = getMeasuredWidth() - 1.5f;
			}
			if (mY < 0) {
				mY = 0;
			}
			if (mY >= getMeasuredHeight()) {
				mY = getMeasuredHeight() - 1.5f;
			}
			if (mListener != null) {
				mListener.update(mX, mY);
			}
			this.invalidate();
			break;
		}
		return true;
	}

	/**
	 * Unlike the touch path, the coordinates are not clamped, but the listener is still notified.
	 */
	public void setCoordinates (float x, float y) {
		mX = x;
		mY = y;
		if (mListener != null) {
			mListener.update(mX, mY);
		}

		invalidate();
	}

	void setHue(float f) {
		color[0] = f;
		invalidate();
	}

	@Override protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		// mWidth and mHeight are cached for the gradient and rectangle sizes in onDraw.
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();
	}
	
	interface SatValListener {
		void update(float x, float y);
}
}
