package de.brilaro.cewe.applib.core;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontStyle;
import com.caverock.androidsvg.SVGExternalFileResolver;

import de.brilaro.wdg.android.AndroidGraphics;
import de.brilaro.wdg.android.AndroidTypeface;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.LoggerFactory;

/**
 * Lets SVGs (cliparts, calendar pages) use the fonts that the app set up and images from the app's
 * assets.
 */
public class CWSVGAssetResolver extends SVGExternalFileResolver {
    private final AssetManager mAssets;

    public CWSVGAssetResolver(AssetManager assets) {
        mAssets = assets;
    }

    /**
     * @return null for a family the app does not know (the SVG then uses a default font)
     */
    @Override
    public Typeface resolveFont(String fontFamily, int fontWeight, String fontStyle) {
        FontFamily family = AndroidGraphics.getInstance().getFontManager().getFontFamily(fontFamily);
        if (family == null) {
            return null;
        }
        FontStyle.Slant slant = "italic".equalsIgnoreCase(fontStyle) ? FontStyle.Slant.ITALIC_SLANT : FontStyle.Slant.UPRIGHT_SLANT;
        return AndroidTypeface.getDelegate(family.getTypeface(FontStyle.Weight.getByValue(fontWeight), slant));
    }

    /**
     * @return null if the assets hold no such image
     */
    @Override
    public Bitmap resolveImage(String filename) {
        try (InputStream in = mAssets.open(filename)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            LoggerFactory.getLogger(CWSVGAssetResolver.class).warn("no image {} in the assets", filename);
            return null;
        }
    }

    @Override
    public boolean isFormatSupported(String mimeType) {
        return "image/png".equals(mimeType) || "image/jpeg".equals(mimeType) || "image/gif".equals(mimeType)
                || "image/bmp".equals(mimeType) || "image/webp".equals(mimeType);
    }
}
