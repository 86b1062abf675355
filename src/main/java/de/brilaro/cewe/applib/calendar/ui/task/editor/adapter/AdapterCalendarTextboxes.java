/*
 * Fills the inherited mFontSettings list of the text bar from the calendar design named by
 * designId. Each design style adds one entry, with that style's first text colour, the design's
 * page font size and a regular upright typeface of the page font family.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.adapter;

import android.graphics.Color;

import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;

import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.model.FontSettings;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterTextboxes;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarStyleV1;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarV1;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.html.BlockElement;
import de.brilaro.wdg.android.AndroidGraphics;

/**
 * The text bar of the calendar: one text style per colour style of the calendar's design, in the
 * design's page font and size and the style's text colour (black where it names none).
 */
public class AdapterCalendarTextboxes extends AdapterTextboxes {

    public AdapterCalendarTextboxes(UIS_Editor<?, ?, ?, ?> editor, String designId) {
        super(editor);
        DS_CalendarV1 design;
        try {
            design = editor.getCEWE().getModule(CWMResources.class).getFactory().getStyleProvider()
                    .getDesignStyleCalendar(designId);
        } catch (EntityNotFoundException e) {
            // An unknown designId makes the constructor fail with an unchecked exception that
            // keeps the cause.
            throw new RuntimeException("Failed to get the design style of the calendar: " + designId, e);
        }
        String family = design.getFontFamilyPage();
        // If the design has no page family, or the font manager doesn't know the family, the
        // typeface stays null for every entry.
        FontFamily fonts = family == null ? null : AndroidGraphics.getInstance().getFontManager().getFontFamily(family);
        ITypeface typeface = fonts == null ? null
                : fonts.getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT);
        for (DS_CalendarStyleV1 style : design.getAllStyles()) {
            // Color.parseColor throws IllegalArgumentException for text it can't parse; a missing
            // colour falls back to black.
            int color = style.getColorText1() != null ? Color.parseColor(style.getColorText1()) : Color.BLACK;
            // The cast drops the fraction of the page font size; for example, 11.7 becomes 11.
            mFontSettings.add(new FontSettings(style.getName(), color, typeface, (int) design.getFontSizePage(),
                    false, BlockElement.InlineElementLayouter.Mode.LEFT));
        }
    }
}
