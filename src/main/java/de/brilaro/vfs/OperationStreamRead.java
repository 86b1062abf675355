package de.brilaro.vfs;

import java.io.IOException;
import java.io.InputStream;

/**
 * A data object whose content can be read as a stream.
 */
public interface OperationStreamRead {
	InputStream readStream() throws IOException;
}
