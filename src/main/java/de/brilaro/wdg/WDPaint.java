package de.brilaro.wdg;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Text measuring paint over the platform paint; ascent and descent are distances from the
 * baseline (both positive).
 */
public class WDPaint {

	private final Paint paint;

	WDPaint(Paint paint) {
		this.paint = paint;
	}

	public float ascent() {
		return -paint.ascent();
	}

	public float descent() {
		return paint.descent();
	}

	public float measureText(String text) {
		return paint.measureText(text);
	}

	public void setTypeface(Typeface typeface) {
		paint.setTypeface(typeface);
	}

	public void setTextSize(float textSize) {
		paint.setTextSize(textSize);
	}
}
