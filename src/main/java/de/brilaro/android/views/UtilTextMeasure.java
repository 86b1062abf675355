package de.brilaro.android.views;

import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public class UtilTextMeasure {
	public static class TextFit {
		public CharSequence text;
		public TextPaint textPaint;

		public TextFit(TextPaint textPaint, CharSequence text) {
			this.text = text;
			this.textPaint = textPaint;
		}
	}

	public static class TextFitParams {

		@interface LEZeroMeansUnspec {
		}

		public TextUtils.TruncateAt truncateAt;
		public float defFontSize;
		public float minFontSize;
		public float maxFontSize;
		public float minWidth;
		public float maxWidth;
		public float minHeight;
		public float maxHeight;
		public TextPaint paint;

		/**
		 * Default truncation at {@link android.text.TextUtils.TruncateAt#MIDDLE}
		 */
		public TextFitParams() {
			this.minFontSize = -1;
			this.maxFontSize = -1;

			this.defFontSize = -1;

			this.minWidth = -1;
			this.maxWidth = -1;
			this.minHeight = -1;
			this.maxHeight = -1;

			this.paint = null;

			truncateAt = TruncateAt.MIDDLE;
		}

		/**
		 * Optional attribute
		 */
		public TextFitParams setDefaultFontSize(@LEZeroMeansUnspec float size) {
			this.defFontSize = size;
			return this;
		}

		/**
		 * Optional attribute
		 */
		public TextFitParams setFontSize(@LEZeroMeansUnspec float min, @LEZeroMeansUnspec float max) {
			this.minFontSize = min;
			this.maxFontSize = max;
			return this;
		}

		/**
		 * Optional attribute
		 */
		public TextFitParams setWidth(@LEZeroMeansUnspec float min, @LEZeroMeansUnspec float max) {
			this.minWidth = min;
			this.maxWidth = max;
			return this;
		}

		/**
		 * Optional attribute
		 */
		public TextFitParams setHeight(@LEZeroMeansUnspec float min, @LEZeroMeansUnspec float max) {
			this.minHeight = min;
			this.maxHeight = max;
			return this;
		}

		/**
		 * Optional attribute
		 */
		public TextFitParams setPaint(@Nullable TextPaint paint) {
			this.paint = paint;
			return this;
		}

		/**
		 * Optional attribute, if null no truncation will be performed, otherwise the given 
		 * truncation is applied.
		 */
		public TextFitParams setTruncateAt(@Nullable TruncateAt tat) {
			this.truncateAt = tat;
			return this;
		}

		@Override
		public int hashCode() {
			// Neither defFontSize nor the paint itself is hashed; only whether the paint is null.
			int hash = 0xbeeffeed ^ 0x77ff7680;
			hash ^= Float.floatToIntBits(this.minWidth);
			hash ^= hash << 7 ^ Float.floatToIntBits(this.maxWidth);
			hash ^= hash << 7 ^ Float.floatToIntBits(this.minHeight);
			hash ^= hash << 7 ^ Float.floatToIntBits(this.maxHeight);
			hash ^= hash << 7 ^ Float.floatToIntBits(this.minFontSize);
			hash ^= hash << 7 ^ Float.floatToIntBits(this.maxFontSize);
			hash ^= hash << 7 ^ (paint == null ? 919 : 191);
			hash ^= hash << 7 ^ (truncateAt == null ? 9191 : truncateAt.ordinal());
			return hash;
		}

	}

	/**
	 * Returns null, if text simply cannot fit into the given constraints, even
	 * if truncation was allowed. Otherwise returns the paint with the font size
	 * and the appropriate truncated text.
	 */
	public static TextFit fitText(@NotNull String text, @NotNull TextFitParams params) {

		// String.split drops trailing empty strings, so trailing newlines never reach the result.
		// A text of only newlines gives no lines at all.
		String[] lines = text.split("\n");

		// The caller's paint is resized in place and returned, not copied.
		TextPaint paint = params.paint;
		if (paint == null) {
			paint = new TextPaint();
		}

		float minFontSize = params.minFontSize;
		float maxFontSize = params.maxFontSize;

		// Font bounds of zero or less mean unspecified and widen to 1..999.
		if (minFontSize <= 0) {
			minFontSize = 1;
		}
		if (maxFontSize <= 0) {
			maxFontSize = 999;
		}
		float minWidth = params.minWidth;
		float maxWidth = params.maxWidth;
		// Only negative widths and heights mean unspecified. Zero stays a real bound.
		if (minWidth < 0) {
			minWidth = 0;
		}
		if (maxWidth < 0) {
			maxWidth = Float.MAX_VALUE;
		}

		float minHeight = params.minHeight;
		float maxHeight = params.maxHeight;
		if (minHeight < 0) {
			minHeight = 0;
		}
		if (maxHeight < 0) {
			maxHeight = Float.MAX_VALUE;
		}

		// An empty text returns before any text size is set on the paint.
		if (text.length() == 0) {
			return new TextFit(paint, text);
		}

		// Bisect for the best font size
		Rect out = new Rect();
		Rect rect = new Rect();

		float nextDefaultSize = params.defFontSize;
		// Starting far below any size makes the first "changed by more than 2" check pass.
		float lastTrySize = -Float.MAX_VALUE;
		if (nextDefaultSize <= 0) { // apparently not given by user
			// Without a default, the search starts at the middle, e.g. 1..999 gives 500.
			nextDefaultSize = (minFontSize + maxFontSize) / 2;
		}
		float lowerBound = minFontSize;
		float upperBound = maxFontSize;

		boolean bisectHasFailed = false;
		// bisection
		while (true) {
			paint.setTextSize(nextDefaultSize);
			// Inverted extremes let the first line's bounds replace all four edges. Each line is
			// measured at the same baseline, then the bottom is moved down by the font spacing of
			// every further line, so the height covers the stacked lines.
			out.set(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE); // initialize out bounds
			// Resolve text bounds
			for (String line : lines) {
				paint.getTextBounds(line, 0, line.length(), rect);
				// Extend rect size
				if (rect.left < out.left)
					out.left = rect.left;
				if (rect.top < out.top)
					out.top = rect.top;
				if (rect.right > out.right)
					out.right = rect.right;
				if (rect.bottom > out.bottom)
					out.bottom = rect.bottom;
			}
			if (lines.length > 1)
				out.bottom += Math.round((lines.length - 1) * paint.getFontSpacing());
			// Check constraints satisfaction
			boolean tooSmallX = out.right < minWidth;
			// Width is checked against the right edge, so a left bearing counts toward it.
			float slackWidth = maxWidth - out.right;
			boolean tooBigX = slackWidth < 0;

			boolean tooSmallY = out.height() < minHeight;
			float slackHeight = maxHeight - out.height();
			boolean tooBigY = slackHeight < 0;
			// This can only be true for a default font size outside the min/max range.
			boolean adjustDown = nextDefaultSize > maxFontSize;
			boolean adjustUp = nextDefaultSize < minFontSize;

			// -1 shrinks. Branches that grow set 1.
			int direction = -1;
			boolean ellipsize;

			if (adjustUp) {
				// Already below the minimum and too tall: any allowed size is taller, so it cannot
				// fit.
				if (tooBigY) {
					return null;
				}
				ellipsize = tooBigX;
				direction = 1;
			} else if (adjustDown) {
				if (tooSmallY || tooSmallX) {
					return null;
				}
				ellipsize = false;
			} else if (tooSmallX) {
				if (tooBigY) {
					return null;
				}
				ellipsize = false;
				direction = 1;
			} else if (tooSmallY) {
				ellipsize = tooBigX;
				direction = 1;
			} else if (tooBigX || tooBigY) {
				ellipsize = false;
			} else if (slackWidth > 0 && slackHeight >= 0 && Math.abs(lastTrySize - nextDefaultSize) > 2
					&& Math.abs(nextDefaultSize - maxFontSize) > 1 && Math.abs(nextDefaultSize - minFontSize) > 1
					&& !bisectHasFailed) {
				// there is still space left, try a bigger size
				ellipsize = false;
				direction = 1;
			} else {
				// within bounds
				if (slackWidth < 0 || slackHeight < 0) {
					// it may happen, that we have an error of one or two pixel, so we
					// create a safety window
					if (lastTrySize < nextDefaultSize) {
						paint.setTextSize(lastTrySize);
					} else {
						paint.setTextSize(nextDefaultSize - 1);
					}
				}

				// Rejoining drops leading empty lines, because no newline is added while the
				// result is empty.
				String restext = "";
				for (String line : lines) {
					if (!restext.isEmpty()) {
						restext += "\n";
					}
					restext += line;
				}

				return new TextFit(paint, restext);
			}

			// After the fallback jump, overflowing width is settled by truncation rather than more
			// searching.
			if (bisectHasFailed && tooBigX) {
				ellipsize = true;
			}

			if (ellipsize) {
				if (params.truncateAt == null) {
					return null;
				}
				// Bisect has failed
				paint.setTextSize(minFontSize);
				String restext = "";
				for (int i = 0; i < lines.length; ++i) {
					if (!restext.isEmpty()) {
						restext += "\n";
					}
					String ellipsizedText = TextUtils.ellipsize(lines[i], paint, maxWidth, params.truncateAt).toString();
					restext += ellipsizedText;
				}

				text = restext;
				return new TextFit(paint, text);
			}

			if (direction > 0) {
				lowerBound = nextDefaultSize;
			} else if (direction < 0) {
				upperBound = nextDefaultSize;
			}

			// are we within a small delta window?
			float nextTrySize = (lowerBound + upperBound) / 2f;
			// Converged within 0.1. The search gets one jump to the bound in its direction, then
			// gives up with null.
			if (Math.abs(nextDefaultSize - nextTrySize) < 0.1f) {
				if (direction == 0 || bisectHasFailed) {
					return null;
				}
				if (direction > 0) {
					nextTrySize = upperBound;
					bisectHasFailed = true;
				}
				if (direction < 0) {
					lastTrySize = nextDefaultSize;
					nextDefaultSize = lowerBound;
					bisectHasFailed = true;
					continue;
				}
			}
			lastTrySize = nextDefaultSize;
			nextDefaultSize = nextTrySize;
		}
	}
}
