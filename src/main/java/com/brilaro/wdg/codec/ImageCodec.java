package com.brilaro.wdg.codec;

import com.brilaro.wdg.EncodingException;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ImageInfo;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * ImageCodecFactory creates a fresh instance with Class.newInstance on every iteration. An
 * implementation therefore needs an accessible no-argument constructor.
 */
public interface ImageCodec {
	/**
	 * Decodes the given sourceStream and creates a Bitmap with the given Graphics context.
	 *
	 * @param sourceStream The source to decode.
	 * @return A newly created Bitmap or null if the source could not be decoded.
	 */
	IBitmap decode(IGraphics graphics, InputStream sourceStream);

	/**
	 * Reads the image meta data only.
	 *
	 * @param sourceStream The source to decode.
	 * @return information about the image or null, if no information can be retrieved.
	 */
	ImageInfo decode(InputStream sourceStream);

	/**
	 * Encodes the given image into the given output destinationStream.
	 *
	 * @param bitmap            THe bitmap to be encoded.
	 * @param destinationStream the output destinationStream where to write the bitmaps data
	 */
	void encode(IBitmap bitmap, OutputStream destinationStream, int quality) throws EncodingException;
}
