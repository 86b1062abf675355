package de.brilaro.vfs;

import de.brilaro.core.graphics.Dimension;

/**
 * An image whose pixel size is known.
 */
public interface OperationImageSize {
	/**
	 * The size as stored.
	 */
	Dimension getImageSize() throws FileSystemException;

	/**
	 * The size after the image's orientation is applied.
	 */
	Dimension getImageSizeRotated() throws FileSystemException;
}
