package com.brilaro.wdg;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public interface IGraphics {

	/**
	 * Each image format is keyed by its file extensions. UNKOWN, KTX and ASTC have no extensions,
	 * so getByExtension never returns them.
	 */
	enum IImageFormat {
		UNKOWN, WDYR(".wdyr"), 

		BMP(".bmp"), 
		GIF(".gif"), 
		/**
		 * ico might contain multiple bitmaps with different sizes.
		 */
		ICO(".ico"),

		JPEG(".jpg", ".jpeg"),
		PNG(".png"),
		WEBP(".webp"),
		/**
		 * does not support colors.
		 */
		WBMP(".wbmp"),

		/**
		 * Ericsson ETC (Ericsson Texture Compression).
		 */
		PKM(".pkm"),
		KTX,
		ASTC;

		/**
		 * Cached once because values() copies the array on every call.
		 */
		private static final IImageFormat[] ALL = IImageFormat.values();

		private final String[] mExtA;
		private final Set<String> mExt;

		/**
		 * mExtA keeps declaration order for matching. mExt is a sorted, read-only set handed out
		 * by getExtensions().
		 */
		private IImageFormat(String... mExt) {
			this.mExtA = mExt;
			Set<String> del = new TreeSet<String>();
			for (String ex : mExt) {
				del.add(ex);
			}
			this.mExt = Collections.unmodifiableSet(del);
		}

		public Set<String> getExtensions() {
			return mExt;
		}

		/**
		 * Matches on the suffix of the whole name, so full paths work too. "IMG.JPEG" lowercases
		 * to "img.jpeg" and matches JPEG. The dot is part of each extension, so "jpg" alone
		 * matches nothing. If several formats match, the first in declaration order wins. Null and
		 * unknown names return null.
		 */
		public static IImageFormat getByExtension(String name) {
			if (name == null) {
				return null;
			}
			// Locale.US keeps lowercasing independent of the default locale. A Turkish locale, for
			// example, would map "I" to a dotless i.
			name = name.toLowerCase(Locale.US);
			for (IImageFormat format : ALL) {
				for (String e : format.mExtA) {
					if (name.endsWith(e)) {
						return format;
					}
				}
			}
			return null;
		}

		/**
		 * Only formats in accepts are tried, in that collection's iteration order. A null name or
		 * a null accepts returns null.
		 */
		public static IImageFormat getByExtension(
				Collection<IImageFormat> accepts, String name) {
			if (name == null || accepts == null) {
				return null;
			}
			name = name.toLowerCase(Locale.US);
			for (IImageFormat format : accepts) {
				for (String e : format.mExtA) {
					if (name.endsWith(e)) {
						return format;
					}
				}
			}
			return null;
		}
	}

	/**
	 * Lookup follows the same rules as IImageFormat. Because ".ts" includes its dot, a name ending
	 * in ".m2ts" matches BDAV and not MPEG.
	 */
	enum IVideoFormat {
		UNKOWN, _3GP(".3gp"), ASF(".asf", ".wma", ".wmv"), AVI(".avi"), MP4(
				".mp4", ".m4v"), MPEG(".mpeg", ".mpg", ".m2p", ".ps", ".ts"), BDAV(
				".m2ts"), MKV(".mkv", ".mk3d", ".mka", ".mks"), MOV(".mov",
				".qt"), OGG(".ogg"), WEBM(".webm");

		private static final IVideoFormat[] ALL = IVideoFormat.values();

		private final String[] mExtA;
		private final Set<String> mExt;

		private IVideoFormat(String... mExt) {
			this.mExtA = mExt;
			Set<String> del = new TreeSet<String>();
			for (String ex : mExt) {
				del.add(ex);
			}
			this.mExt = Collections.unmodifiableSet(del);
		}

		public Set<String> getExtensions() {
			return mExt;
		}

		public static IVideoFormat getByExtension(String name) {
			if (name == null) {
				return null;
			}
			name = name.toLowerCase(Locale.US);
			for (IVideoFormat format : ALL) {
				for (String e : format.mExtA) {
					if (name.endsWith(e)) {
						return format;
					}
				}
			}
			return null;
		}

		public static IVideoFormat getByExtension(
				Collection<IVideoFormat> accepts, String name) {
			if (name == null || accepts == null) {
				return null;
			}
			name = name.toLowerCase(Locale.US);
			for (IVideoFormat format : accepts) {
				for (String e : format.mExtA) {
					if (name.endsWith(e)) {
						return format;
					}
				}
			}
			return null;
		}

	}

	/**
	 * @return an unmodifiable list of readable formats.
	 */
	List<IImageFormat> getReadableImageFormats();

	/**
	 * @return an unmodifiable list of writeable formats.
	 */
	List<IImageFormat> getWriteableImageFormats();

	IBitmap createBitmap(int width, int height);

	IBitmap createBitmap(int width, int height, PixelFormat format);

	IBitmap decodeFile(File file, ImageDecoderOptions options)
			throws DecodingException;

	IBitmap decodeFile(File f) throws DecodingException;

	IBitmap decodeStream(InputStream is, ImageDecoderOptions options) throws DecodingException;

	IBitmap decodeStream(InputStream in);

	void encodeStream(IBitmap canvasBitmap, OutputStream out,
			IImageFormat format, int quality) throws EncodingException;

	void encodeFile(IBitmap canvasBitmap, File out, IImageFormat format,
			int quality) throws EncodingException;

	IXfermode createXfermode(final IXfermode.Mode mode);

	IPaint createPaint();

	IPath createPath();

	IMatrix createMatrix();

	/**
	 * @param matrix
	 *            the color matrix values
	 * @return a color filter based on the given color matrix.
	 */
	IColorMatrixColorFilter createColorMatrixColorFilter(float[] matrix);

	ICanvas createCanvas(IBitmap canvasBitmap);

	FontManager getFontManager();

	IShader createLinearGradient(float x0, float y0, float x1, float y1,
			int color0, int color1, IShader.TileMode tileMode);

	IShader createRadialGradient(float centerX, float centerY, float radius,
			int centerColor, int edgeColor, IShader.TileMode tileMode);

	/**
	 * Create a shader that draws a linear gradient along a line.
	 * 
	 * @param x0
	 *            The x-coordinate for the start of the gradient line
	 * @param y0
	 *            The y-coordinate for the start of the gradient line
	 * @param x1
	 *            The x-coordinate for the end of the gradient line
	 * @param y1
	 *            The y-coordinate for the end of the gradient line
	 * @param colors
	 *            The array of colors to be distributed along the gradient line
	 * @param positions
	 *            May be null. The parallel array of positions for each color.
	 *            Each value should be in the range 0..1. If positions is
	 *            null,then color values are automatically distributed evenly
	 *            along the gradient line. If positions is not null, then the
	 *            values must begin with 0 and end with 1, with intermediate
	 *            values larger than the preceding value.
	 * @param tileMode
	 *            how the area outside of the gradient is treated
	 */
	IShader createLinearGradient(float x0, float y0, float x1, float y1,
			int[] colors, float[] positions, IShader.TileMode tileMode);

	/**
	 * Create a shader that draws a radial gradient given the center and radius.
	 * 
	 * @param centerX
	 *            The x-coordinate of the center of the radius
	 * @param centerY
	 *            The y-coordinate of the center of the radius
	 * @param radius
	 *            Must be positive. The radius of the circle for this gradient.
	 *            The center is given by (centerX, centerY)
	 * @param colors
	 *            The array of colors to be distributed between the center and
	 *            edge of the radius
	 * @param positions
	 *            May be null. The parallel array of positions for each color.
	 *            Each value should be in the range 0..1. If positions is null,
	 *            then color values are automatically distributed evenly from
	 *            the center to the edge. If positions is not null, then the
	 *            values must begin with 0 and end with 1, with intermediate
	 *            values larger than the preceding value.
	 * @param tileMode
	 *            The Shader tiling mode
	 */
	IShader createRadialGradient(float centerX, float centerY, float radius,
			int[] colors, float[] positions, IShader.TileMode tileMode);

	IShader createBitmapShader(IBitmap bmp, IShader.TileMode tileX,
			IShader.TileMode tileY);

}
