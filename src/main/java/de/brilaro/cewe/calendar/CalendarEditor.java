package de.brilaro.cewe.calendar;

import android.graphics.Color;

import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.TextStyle;

import de.brilaro.cewe.project.CWDocumentEditor;
import de.brilaro.cewe.resources.StyleProvider;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarStyleV1;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarV1;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import std.datasource.DataSourceTransaction;

/**
 * The editor of a calendar document.
 */
public class CalendarEditor extends CWDocumentEditor<ProjectDocumentCalendar> {
	private final StyleProvider mStyles;

	public CalendarEditor(ProjectDocumentCalendar document) {
		this(document, null);
	}

	/**
	 * styles: where the calendar design styles (colours and fonts of the pages) are looked up.
	 */
	public CalendarEditor(ProjectDocumentCalendar document, StyleProvider styles) {
		super(document);
		mStyles = styles;
	}

	/**
	 * Takes the settings over into the document, which writes them with itself when the project is
	 * saved in the transaction's data source. withCopyright (whether the pages carry the design
	 * style's copyright line) is for the drawing of the calendarium, which this tree does not hold.
	 */
	public void updateCalendar(DataSourceTransaction tx, CalendariumSettings settings, boolean withCopyright) {
		getDocument().setSettings(CalendariumSettings.copy(settings));
	}

	/**
	 * The text style of the group: the cover or page font and size of the document's design style,
	 * in the text colour of the group's colour style (the default style where the group has none);
	 * black where the style names no text colour, no typeface where the font is not imported.
	 */
	public TextStyle createFontConfig(IGraphics graphics, GroupId groupId) throws EntityNotFoundException {
		CalendariumSettings settings = getDocument().getSettings();
		if (mStyles == null) {
			throw new EntityNotFoundException("no design styles for calendar " + settings.getDesignId());
		}
		DS_CalendarV1 design = mStyles.getDesignStyleCalendar(settings.getDesignId());
		CalendariumSettings.PageDesignStyle pageStyle = settings.getDesignStyle(groupId);
		String styleName = pageStyle != null ? pageStyle.getStyleId() : settings.getCustomDefaultStyle();

		DS_CalendarStyleV1 style = null;
		for (DS_CalendarStyleV1 s : design.getAllStyles()) {
			if (styleName != null ? styleName.equals(s.getName()) : s.isDefaultValue()) {
				style = s;
				break;
			}
		}

		boolean cover = groupId == GroupId.Cover;
		String family = style != null ? (cover ? style.getFontFamilyCover() : style.getFontFamilyPage()) : null;
		if (family == null) {
			family = cover ? design.getFontFamilyCover() : design.getFontFamilyPage();
		}
		int color = Color.BLACK;
		if (style != null && style.getColorText1() != null) {
			color = Color.parseColor(style.getColorText1());
		}
		FontFamily fonts = family == null ? null : graphics.getFontManager().getFontFamily(family);
		ITypeface typeface = fonts == null ? null : fonts.getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT);
		float size = cover ? design.getFontSizeCover() : design.getFontSizePage();
		return new TextStyle(typeface, color, Scalar.UnitLength.length(size, Scalar.UnitLength.Point));
	}
}
