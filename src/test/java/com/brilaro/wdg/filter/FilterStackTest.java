/*
 * Runs a grayscale filter and a film strip filter through one FilterStack on a red bitmap, first
 * over the whole list and then over a sub-range of it, checking pixels after each run.
 */
package com.brilaro.wdg.filter;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.filter.effects.FilmStrip;
import com.brilaro.wdg.skia.SkiaGraphics;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class FilterStackTest {
    @Test
    public void runsGrayscaleThenFilmStrip() throws Exception {
        IBitmap bmp = SkiaGraphics.getInstance().createBitmap(64, 48);
        bmp.eraseColor(0xFFFF0000);
        FilterSettings gray = ImageFilterFactory.getFilter("grayscale").getTemplateSettings().get(0);
        FilmStrip.SettingsFilmStrip strip = ImageFilterFactory.modifiableTemplate(FilmStrip.SettingsFilmStrip.class);
        strip.stripWidth().set(16f);

        FilterStack stack = FilterStack.createWithOriginDimension(bmp.getDimension());
        stack.run(Arrays.asList(gray, strip), bmp);

        assertEquals(0xFF555555, bmp.getPixel(32, 24));
        // the strips along the top and bottom edge are black with transparent holes
        assertEquals(0xFF000000, bmp.getPixel(14, 2));
        assertEquals(0, bmp.getPixel(8, 8));
        assertEquals(0xFF000000, bmp.getPixel(14, 45));

        // a range runs only the filters inside it
        bmp.eraseColor(0xFFFF0000);
        stack.run(Arrays.asList(gray, strip), 1, 2, bmp);
        // The centre keeps its red, so the grayscale filter at index 0 was skipped; the film strip
        // leaves the centre alone either way, so this check cannot show whether the strip ran.
        assertEquals(0xFFFF0000, bmp.getPixel(32, 24));
        stack.destroy();
        bmp.destroy();
    }
}
