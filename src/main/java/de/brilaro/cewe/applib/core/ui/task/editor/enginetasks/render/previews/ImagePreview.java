package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;

import java.io.ByteArrayInputStream;

/**
 * The stored small version of one photo: its encoded bitmap and the size of the full photo.
 */
public class ImagePreview {
    private final int mHashOfURI;
    private final Dimension mFullImageSize;
    private final byte[] mEncoded;

    ImagePreview(int hashOfURI, Dimension fullImageSize, byte[] encoded) {
        mHashOfURI = hashOfURI;
        mFullImageSize = fullImageSize;
        mEncoded = encoded;
    }

    /**
     * The String hash code of the photo's id.
     */
    public int getHashOfURI() {
        return mHashOfURI;
    }

    /**
     * Pixel size of the full photo.
     */
    public Dimension getFullImageSize() {
        return mFullImageSize;
    }

    public IBitmap decode(IGraphics graphics) {
        return graphics.decodeStream(new ByteArrayInputStream(mEncoded));
    }
}
