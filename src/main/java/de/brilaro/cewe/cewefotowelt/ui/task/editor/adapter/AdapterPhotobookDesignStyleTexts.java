package de.brilaro.cewe.cewefotowelt.ui.task.editor.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.FontSettings;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterTextboxes;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewTextbox;
import de.brilaro.cewe.resources.designstyle.V2.model.Text;
import de.brilaro.html.BlockElement;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.ArrayList;
import java.util.List;

/**
 * The text bar of a photo book with a design style: the style's text rules of the page, each shown
 * as a sample text box in its font, colour and size; the items are the rules themselves, which are
 * dropped onto the page.
 */
public class AdapterPhotobookDesignStyleTexts extends BaseAdapter {

    private final UIController mController;
    private final List<Text> mTexts;
    private List<FontSettings> mFontSettings;

    public AdapterPhotobookDesignStyleTexts(UIController controller, List<Text> texts) {
        mController = controller;
        mTexts = new ArrayList<>(texts);
    }

    /**
     * Looks up the fonts of the rules once (callers do so off the UI thread before showing the
     * adapter); true once done.
     */
    public synchronized boolean isInited() {
        if (mFontSettings == null) {
            List<FontSettings> settings = new ArrayList<>(mTexts.size());
            for (Text t : mTexts) {
                settings.add(toFontSettings(t));
            }
            mFontSettings = settings;
        }
        return true;
    }

    /**
     * The look of a text rule: its font in its weight and slant (no typeface where the font is not
     * imported), its colour (black where it names none or an unreadable one), its size in points and
     * its alignment (left where it names none or an unknown one).
     */
    public static FontSettings toFontSettings(Text text) {
        FontFamily family = text.getFont() == null ? null
                : AndroidGraphics.getInstance().getFontManager().getFontFamily(text.getFont());
        ITypeface typeface = family == null ? null : family.getTypeface(
                text.isBold() ? FontStyle.Weight.BOLD_WEIGHT : FontStyle.Weight.NORMAL_WEIGHT,
                text.isItalic() ? FontStyle.Slant.ITALIC_SLANT : FontStyle.Slant.UPRIGHT_SLANT);
        int color = Color.BLACK;
        if (text.getColor() != null) {
            try {
                color = Color.parseColor(text.getColor());
            } catch (IllegalArgumentException e) {
                // keeps black
            }
        }
        BlockElement.InlineElementLayouter.Mode alignment = BlockElement.InlineElementLayouter.Mode.LEFT;
        if (text.getAlignment() != null) {
            try {
                alignment = BlockElement.InlineElementLayouter.Mode.valueOf(text.getAlignment().toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException e) {
                // keeps left
            }
        }
        return new FontSettings(text.getFont(), color, typeface, Math.round(text.getSize()), false, alignment);
    }

    @Override
    public int getCount() {
        return mTexts.size();
    }

    @Override
    public Text getItem(int position) {
        return mTexts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        isInited();
        ViewTextbox view = convertView instanceof ViewTextbox ? (ViewTextbox) convertView
                : new ViewTextbox(mController.getContext(), UIProperties.dipToPix(AdapterTextboxes.VIEW_SIZE_DIP_WIDTH),
                UIProperties.dipToPix(AdapterTextboxes.VIEW_SIZE_DIP_HEIGHT));
        view.setFontSettings(mFontSettings.get(position));
        return view;
    }
}
