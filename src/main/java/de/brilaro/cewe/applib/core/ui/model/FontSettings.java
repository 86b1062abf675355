package de.brilaro.cewe.applib.core.ui.model;

import android.graphics.Typeface;

import com.brilaro.wdg.ITypeface;

import de.brilaro.html.BlockElement;
import de.brilaro.wdg.android.AndroidTypeface;

/**
 * The look of a text: font, color, size and alignment, e.g. offered in the text bar of the editor
 * and dropped onto a page as a new text box.
 */
public class FontSettings {
    public final String                                    name;
    public final int                                       color;
    public final ITypeface                                 typeface;
    public final int                                       size;
    public final boolean                                   preview;
    public final BlockElement.InlineElementLayouter.Mode alignment;

    /**
     * @param size    in points
     * @param preview whether these settings only show a text (not offered for a new text box)
     */
    public FontSettings(String name, int color, ITypeface typeface, int size, boolean preview,
                        BlockElement.InlineElementLayouter.Mode alignment) {
        this.name = name;
        this.color = color;
        this.typeface = typeface;
        this.size = size;
        this.preview = preview;
        this.alignment = alignment;
    }

    public Typeface getAndroidTypeface() {
        return AndroidTypeface.getDelegate(typeface);
    }
}
