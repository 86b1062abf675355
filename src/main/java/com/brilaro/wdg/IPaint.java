/*
 * Holds the style that ICanvas draw calls read: color and alpha, fill or stroke style, stroke
 * width, join and miter, text size, typeface and text measuring, shader, color filter, transfer
 * mode, and antialias and bitmap filtering flags.
 */
package com.brilaro.wdg;

public interface IPaint extends IWDGObject {

	IColorFilter setColorFilter(IColorFilter f);

	ITypeface setTypeface(ITypeface typeface);

	void setFilterBitmap(boolean filterBitmap);

	void setTextSize(float textSize);

	void setColor(int color);

	void setAlpha(int a);

	void setStyle(Style style);

	void setSubpixelText(boolean subpixelText);

	IXfermode setXfermode(IXfermode xfermode);

	void setUnderlineText(boolean underlineText);

	int getColor();

	ITypeface getTypeface();

	void setStrokeWidth(float width);

	float descent();

	float measureText(String name);

	float getTextSize();

	int getAlpha();

	void setShader(IShader shader);

	void setAntiAlias(boolean b);

	enum Style {
		FILL(0), STROKE(1), FILL_AND_STROKE(2);

		Style(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		final int mValue;
	}

	enum Join {
		MITER(0), ROUND(1), BEVEL(2);

		Join(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		/**
		 * Reverses getValue: 0, 1 and 2 give MITER, ROUND and BEVEL, and any other number gives
		 * null, so callers must check the result.
		 */
		public static Join getByValue(int value) {
			switch (value) {
			case 0:
				return MITER;
			case 1:
				return ROUND;
			case 2:
				return BEVEL;
			}
			return null;
		}

		final int mValue;
	}

	float getStrokeMiter();
	void setStrokeMiter(float miter);

	Join getStrokeJoin();
	void setStrokeJoin(Join join);
}
