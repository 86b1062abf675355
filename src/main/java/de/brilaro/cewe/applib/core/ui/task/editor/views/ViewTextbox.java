/*
 * Draws a fixed-size preview tile for a FontSettings: a three-part background image, a sample
 * string in that font near the middle and the font's name near the bottom, all passed through a
 * rounded cut-out and then outlined. setFontSettings must run before anything is drawn, because it
 * loads the light background bitmaps, sizes the title and builds the sample text. setText can
 * later replace that sample. The tile also serves as a non-draggable drag-and-drop image.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import de.brilaro.android.core.ui.Tileable;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.model.FontSettings;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;

/**
 * view shows a rounded textbox with a sample text in a font with title
 * providing a preview for a {@link FontSettings}
 */
public class ViewTextbox extends View implements DnDAbleView {

	/**
	 * Chooses which bitmap set drawContent reads; setTheme must have loaded that set first.
	 */
	private boolean mIsThemeDark = false;
	
	private Bitmap mTextboxBgLeftDark, mTextboxBgCenterDark, mTextboxBgRightDark;
	private Bitmap mTextboxBgLeft, mTextboxBgCenter, mTextboxBgRight;

	/**
	 * Fixed pixel size given at construction; onMeasure reports it whatever the parent's specs,
	 * and every text position is derived from it.
	 */
	private final int VIEW_SIZE_WIDTH;
	private final int VIEW_SIZE_HEIGHT;

	/**
	 * the font settings that the given textbox previews
	 */
	private FontSettings mFontSettings;

	/**
	 * example text to display in the given font
	 */
	private String mText;

	/**
	 * posX, posY - sample text position in pixel, starting with baseline
	 */
	private int mPosX, mPosY;

	/**
	 * title of the display
	 */
	private String mColorName;

	private int mTitleX, mTitleY;

	private Paint mPaintFont, mPaintTitle, mLowerBox;

	public ViewTextbox(final Context context, final int viewWidth,
			final int viewHeight) {
		super(context);

		setWillNotDraw(false);
		setLayerType(View.LAYER_TYPE_HARDWARE, null);

		VIEW_SIZE_WIDTH = viewWidth;
		VIEW_SIZE_HEIGHT = viewHeight;
		mPosY = UIProperties.dipToPix(35);

		mPaintFont = new Paint(Paint.ANTI_ALIAS_FLAG
				| Paint.SUBPIXEL_TEXT_FLAG);

		mPaintTitle = new Paint(Paint.ANTI_ALIAS_FLAG
				| Paint.SUBPIXEL_TEXT_FLAG);
		mPaintTitle.setTextSize(UIProperties.dipToPix(14));

		mLowerBox = new Paint();
		mLowerBox.setColor(1605414317);

	}

	/**
	 * Loads each bitmap set lazily, once per theme, using a null left slice as the marker; later
	 * calls only switch mIsThemeDark. The title color is set only while the light set is loaded.
	 */
	public void setTheme(boolean isThemeDark) {
		final Resources res = getContext().getResources();
		
		mIsThemeDark = isThemeDark;
		if(isThemeDark){
			if(mTextboxBgLeftDark == null) {
				mTextboxBgLeftDark = BitmapFactory.decodeResource(res,
						R.drawable.uis_editor_textbox_left_dark);
						
				mTextboxBgCenterDark = BitmapFactory.decodeResource(res,
						R.drawable.uis_editor_textbox_center_dark);
				mTextboxBgRightDark = BitmapFactory.decodeResource(res,
						R.drawable.uis_editor_textbox_right_dark);						
			}
		} else {

			if(mTextboxBgLeft == null) {
				mTextboxBgLeft = BitmapFactory.decodeResource(res,
						R.drawable.uis_editor_textbox_left);
						
				mTextboxBgCenter = BitmapFactory.decodeResource(res,
						R.drawable.uis_editor_textbox_center);
				mTextboxBgRight = BitmapFactory.decodeResource(res,
						R.drawable.uis_editor_textbox_right);
				// title font color white
				mPaintTitle.setColor(Color.WHITE);
			}
		}		
	}
	
	/**
	 * sets the style that this textbox previews and ensures a fitting format
	 * and title
	 * 
	 * @param fontSettings
	 */
	public void setFontSettings(final FontSettings fontSettings) {
		// Compares by reference, so an equal but distinct FontSettings still triggers a full
		// recompute.
		if (mFontSettings == fontSettings) {
			// same settings again - nothing to redraw
			return;
		}

		mFontSettings = fontSettings;

		invalidate();

		// A null setting only clears the preview: drawContent returns early on null, while the
		// other fields keep their old values.
		if (mFontSettings == null)
			return;

		// Selects the light theme, which also ensures its bitmaps exist before drawContent reads
		// them.
		setTheme(false);
		
		/*
		 * title - dynamic (!) font size, shrinking from 12 until the name fits
		 */
		mPaintTitle.setTextSize(UIProperties.dipToPix(14));
		// Title size starts at 14 dp and steps down through 12, 11, ... dp until the name fits in
		// 90% of the width; e.g. a 200 px wide view gives a 180 px limit.
		for (int i = 12; i > 0; --i) {
			if (mPaintTitle
					.measureText(mFontSettings.name) <= VIEW_SIZE_WIDTH * 0.9f) {
				break;
			} else {
				mPaintTitle.setTextSize(UIProperties.dipToPix(i));
			}
		}

		mColorName = mFontSettings.name;
		mPaintFont.setTypeface(mFontSettings.getAndroidTypeface());
		mPaintFont.setColor(Color.BLACK);
		mPaintFont.setTextSize(UIProperties.dipToSubPix(24));

		measureSampleText();

		// our font wants to be near the center of the box
		mPosY = (int) (VIEW_SIZE_HEIGHT * 0.45f);
		// Centers the sample horizontally: a 200 px view and 120 px of text give x = 40; y is a
		// baseline at 45% of the height.
		mPosX = (int) ((VIEW_SIZE_WIDTH - mPaintFont.measureText(mText)) / 2.0f);

		// title centered horizontally near the bottom
		mTitleX = (VIEW_SIZE_WIDTH / 2) - (int) mPaintTitle.measureText(mColorName) / 2;
		mTitleY = (int) (VIEW_SIZE_HEIGHT * 0.85f);
	}

	/**
	 * Builds the default sample from alternating letters A, a, B, b, ... until its measured width
	 * reaches 70% of the view width, so the last letter may push it slightly past that. The result
	 * depends on the typeface and size set just before the call.
	 */
	private void measureSampleText() {
		StringBuilder sbCut = new StringBuilder();
		int charToAsciUpper = 65;
		int charToAsciLower = 97;
		int width = 0;
		final int TOTAL_TEXTBOX_WIDTH = (int) (VIEW_SIZE_WIDTH * 0.7f);

		boolean useUpper = true;

		while (width < TOTAL_TEXTBOX_WIDTH) {
			if (useUpper) {
				sbCut.append((char) charToAsciUpper);
				width = (int) mPaintFont.measureText(sbCut
						.toString());
				charToAsciUpper++;
				useUpper = false;
			} else {
				sbCut.append((char) charToAsciLower);
				width = (int) mPaintFont.measureText(sbCut
						.toString());
				charToAsciLower++;
				useUpper = true;
			}
		}

		mText = sbCut.toString();
	}

	/**
	 * sample text to preview the font that shows as much "as fits" of the given
	 * string
	 * 
	 * @param text
	 */
	public void setText(final String text) {
		// Keeps the shortest prefix whose width reaches 70% of the view width, or the whole string
		// if it is narrower; text must not be null. It measures with the current paint, so it
		// should follow setFontSettings.
		StringBuilder sbCut = new StringBuilder();
		int width = 0;
		final int TOTAL_TEXTBOX_WIDTH = (int) (VIEW_SIZE_WIDTH * 0.7f);

		int i = 0;
		final int LEN = text.length();
		while (width < TOTAL_TEXTBOX_WIDTH && i < LEN) {
			sbCut.append(text.charAt(i));

			width = (int) mPaintFont.measureText(sbCut.toString());

			++i;
		}

		mText = sbCut.toString();
		mPosX = (int) ((VIEW_SIZE_WIDTH - mPaintFont.measureText(mText)) / 2.0f);
		invalidate();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		setMeasuredDimension(VIEW_SIZE_WIDTH, VIEW_SIZE_HEIGHT);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		// The cut-out drawable is handed to UtilDrawable.drawMultWithMask together with
		// drawContent; the contour is drawn afterwards so it lies on top of that result.
		Drawable alpha = getContext().getResources().getDrawable(R.drawable.view_background_cutout_round_edges);
		alpha.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
		Drawable textBox = getContext().getResources().getDrawable(R.drawable.view_background_contour_round_edges);
		textBox.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
		
		UtilDrawable.drawMultWithMask(getMeasuredWidth(), getMeasuredHeight(),
				alpha, canvas, () -> drawContent(canvas));

		textBox.draw(canvas);
	}

	protected void drawContent(Canvas canvas) {
		if (mFontSettings == null) {
			return;
		}
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		int middleW;
		
		// Three-slice background: the left slice covers 0 to its own width, the center spans from
		// there to w minus the right slice's width, and the right slice fills the rest; e.g. w 200
		// with 20 px slices gives 0-20, 20-180 and 180-200.
		if(mIsThemeDark ) {
			middleW = mTextboxBgLeftDark.getWidth();
			Tileable.tileHorSloppyStretchVer(mTextboxBgLeftDark, canvas, 0, 0, middleW, h, null);
			middleW = w - mTextboxBgRightDark.getWidth();
			Tileable.tileHorExactlyStretchVer(mTextboxBgCenterDark, canvas, mTextboxBgLeftDark.getWidth(), 0, middleW, h, null);
			Tileable.tileHorSloppyStretchVer(mTextboxBgRightDark, canvas, middleW, 0, w, h, null);
		} else {
			middleW = mTextboxBgLeft.getWidth();
			Tileable.tileHorSloppyStretchVer(mTextboxBgLeft, canvas, 0, 0, middleW, h, null);
			middleW = w - mTextboxBgRight.getWidth();
			Tileable.tileHorExactlyStretchVer(mTextboxBgCenter, canvas, mTextboxBgLeft.getWidth(), 0, middleW, h, null);
			Tileable.tileHorSloppyStretchVer(mTextboxBgRight, canvas, middleW, 0, w, h, null);
		}
		
		// A non-null mFontSettings means setFontSettings has run with it, so mText and mColorName
		// are set.
		canvas.drawText(mText, mPosX, mPosY, mPaintFont);
		canvas.drawText(mColorName, mTitleX, mTitleY, mPaintTitle);
	}

	@Override
	public boolean isDragable() {		
		return false;
	}

	@Override
	public void setDraggingVisible(boolean visible) {
		
	}

	/**
	 * Renders the whole view, mask and outline included, into the drag canvas, at the fixed size
	 * reported below.
	 */
	@Override
	public void drawDnD(Canvas canvas) {		
		draw(canvas);		
	}

	@Override
	public int getDnDWidth() {
		return VIEW_SIZE_WIDTH;
	}

	@Override
	public int getDnDHeight() {
		return VIEW_SIZE_HEIGHT;
	}

}
