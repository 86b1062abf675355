package com.brilaro.wdg.filter.effects;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.filter.FilterContext;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.ImageFilterFactory;

import java.util.Collections;

import de.brilaro.property.DefineEnum;
import de.brilaro.property.DefineFloat;
import de.brilaro.property.Property;

/**
 * Frames the bitmap like a strip of film: two black strips along the edges of the orientation,
 * each with a row of transparent sprocket holes.
 */
public class FilmStrip extends ImageFilterFactory.Filter<FilmStrip.SettingsFilmStrip> {
    public static final String ID = "filmstrip";

    public enum StripOrientation {
        /**
         * Strips along the top and bottom edge.
         */
        TopBottom,
        /**
         * Strips along the left and right edge.
         */
        LeftRight
    }

    public interface SettingsFilmStrip extends FilterSettings {
        @DefineEnum("TopBottom")
        Property<StripOrientation> orientation();

        /**
         * The width of each strip in pixels.
         */
        @DefineFloat(16f)
        Property<Float> stripWidth();
    }

    public FilmStrip() {
        super(ID, SettingsFilmStrip.class, Collections.singleton(com.brilaro.wdg.filter.FilterCreatesAlpha.class));
    }

    @Override
    public void apply(FilterContext<SettingsFilmStrip> context, IBitmap srcDst) {
        SettingsFilmStrip s = context.getSettings();
        boolean horizontal = s.orientation().get() != StripOrientation.LeftRight;
        float strip = s.stripWidth().get();
        float len = horizontal ? srcDst.getWidth() : srcDst.getHeight();
        float across = horizontal ? srcDst.getHeight() : srcDst.getWidth();

        IGraphics g = srcDst.getGraphics();
        IPaint black = g.createPaint();
        black.setColor(0xFF000000);
        IPaint hole = g.createPaint();
        hole.setColor(0);
        hole.setXfermode(g.createXfermode(com.brilaro.wdg.IXfermode.Mode.CLEAR));
        ICanvas c = g.createCanvas(srcDst);
        float holeSize = strip / 2;
        float step = holeSize * 2;
        for (int side = 0; side < 2; side++) {
            float from = side == 0 ? 0 : across - strip;
            rect(c, horizontal, 0, from, len, from + strip, black);
            for (float p = holeSize / 2; p + holeSize <= len; p += step) {
                rect(c, horizontal, p, from + strip / 4, p + holeSize, from + strip / 4 + holeSize, hole);
            }
        }
        c.destroy();
        black.destroy();
        hole.destroy();
    }

    /**
     * Draws a rectangle given along (a) and across (b) the strip.
     */
    private static void rect(ICanvas c, boolean horizontal, float a0, float b0, float a1, float b1, IPaint p) {
        if (horizontal) {
            c.drawRect(a0, b0, a1, b1, p);
        } else {
            c.drawRect(b0, a0, b1, a1, p);
        }
    }
}
