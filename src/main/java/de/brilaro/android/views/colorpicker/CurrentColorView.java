/*
 * Shows a preview swatch of a colour above a two-line label from
 * R.string.colorpicker_current_color. The swatch is a prebuilt mBoxSize square bitmap: a light
 * grey frame, a dark inner square and a centred block of the colour about 76% of the side wide,
 * and setColor rebuilds it. onMeasure measures the text first, then takes the wider of text and
 * swatch and stacks swatch, inner padding and text vertically. onLayout pins the text to the
 * bottom and onDraw centres the swatch above it.
 */
package de.brilaro.android.views.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.R;
import de.brilaro.core.math.UtilMath;

public class CurrentColorView extends ViewGroup{

	private TextView mText;
	private int mCurrentColor;
	private Context mContext;

	private Paint mPaint;
	/**
	 * Vertical gap between the swatch bottom and the label top.
	 */
	private final int mPaddingInner;
	private Bitmap mColorBitmap;
	private final int mBoxSize;
	private final int mMaxWidth;

	public CurrentColorView(Context context, int maxWidth, int boxSize, int currentColor) {
		super(context);
		mPaddingInner = UIProperties.GetPadding();
		mBoxSize = boxSize;
		mMaxWidth = maxWidth;
		mColorBitmap = createBitmap(currentColor);
		mContext = context;
		mCurrentColor = currentColor;
		mPaint = new Paint();

		mPaint.setColor(mCurrentColor);
		setWillNotDraw(false);
		mText = new TextView(mContext);

		mText.setTextSize(12); //TODO define in dimesnion!
		mText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP); 
		mText.setLines(2);
		mText.setTextColor(Color.BLACK);
		mText.setText(R.string.colorpicker_current_color);
		addView(mText);
	}

	
	/**
	 * Places the label horizontally centered at the bottom.
	 */
	@Override protected void onLayout (boolean changed, int l, int t, int r, int b) {
		int w = getWidth();
		int h = getHeight();

		// The label's bottom sits on the view's bottom and it is centred horizontally; for
		// example, width 100 and text width 60 give left 20.
		int yText = h - mText.getMeasuredHeight() ;
		int left = w / 2 - mText.getMeasuredWidth() / 2;
		mText.layout(left, yText, left+ mText.getMeasuredWidth(), h);
	}

	@Override protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		int wspec = MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpec.AT_MOST);
		// Exactly 2.2 line heights leaves room for the two lines set by setLines(2).
		int hspec = MeasureSpec.makeMeasureSpec((int) (mText.getLineHeight() * 2.2f), MeasureSpec.EXACTLY); 
		mText.measure(wspec, hspec);
		// For example, box 64, padding 8 and text height 40 give a height of 112.
		setMeasuredDimension(Math.max(mText.getMeasuredWidth(), mColorBitmap.getWidth()),mColorBitmap.getHeight() + mPaddingInner+mText.getMeasuredHeight());
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		int x = w / 2;
		// y is the swatch's bottom edge, so its top is y minus the bitmap size.
		int y = h - mText.getMeasuredHeight() - mPaddingInner;

		canvas.drawBitmap(mColorBitmap, x - mColorBitmap.getHeight() / 2, y - mColorBitmap.getWidth(), mPaint);
	}


	public void setColor(int color) {
		// Only the bitmap is replaced; mCurrentColor and mPaint keep the constructor colour.
		mColorBitmap = createBitmap(color);
		invalidate();
	}

	protected Bitmap createBitmap(int color) {
		int onepix = UIProperties.dipToPix(1);
		int twodip = UIProperties.dipToPix(2);
		// The box has no alpha channel, so a translucent colour shows blended over the dark square
		// drawn behind it.
		Bitmap bmp = Bitmap.createBitmap(mBoxSize, mBoxSize, Bitmap.Config.RGB_565);
		Canvas cnv = new Canvas(bmp);
		cnv.drawColor(0xffbbbbbb);

		Paint p2 = new Paint(Paint.FILTER_BITMAP_FLAG);
		p2.setColor(0xff222222);
		p2.setFilterBitmap(true);
		// Inset by one dip plus two dips on each side; with box 60 and 1 px per dip, the dark
		// square spans 3 to 57.
		float left = onepix+twodip;float top = left;
		float right = mBoxSize-onepix-twodip; float bottom = right;
		cnv.drawRect(left,top, right, bottom, p2);

		// For example, box 60 gives 45.6, truncated to 45 below.
		float innerpic = (mBoxSize*0.76f);

		Bitmap inner = Bitmap.createBitmap((int)innerpic,(int) innerpic, Bitmap.Config.ARGB_8888);

		float fitInside = UtilMath.fitInside(inner.getWidth(), inner.getHeight(),(int)innerpic, (int)innerpic); 
		// The centre is computed in scaled units, because the canvas is scaled by fitInside before
		// drawing; with scale 1, box 60 and inner 45, it gives 30 and x2 = 30 - 22 = 8.
		float center = ((float)mBoxSize)/fitInside/2f;
		int x2 = (int)(center - inner.getWidth()/2);
		int y2 = (int)(center - inner.getHeight()/2);

		cnv.scale(fitInside,fitInside);

		new Canvas(inner).drawColor(color);
		cnv.drawBitmap(inner, x2, y2,p2);
		
		return bmp;
	}



}
