package de.brilaro.cewe.book.DesignStyleV2;

import de.brilaro.cewe.resources.designstyle.V2.model.Text;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;

/**
 * Applies the rules of a design style to areas.
 */
public final class AreaProperties {

	private AreaProperties() {
	}

	/**
	 * Sets the text area's text in the rule's font, size, colour, weight, slant and alignment.
	 */
	public static void applyTextRule(AreaHtml html, Text rule) {
		applyTextStyle(html, HtmlTextEditorPPM.editHTML(html).getText(), rule.getFont(), rule.getSize(), rule.getColor(),
				rule.isBold(), rule.isItalic(), rule.getAlignment());
	}

	/**
	 * Sets the text area's text to the text in the font (null: the default), size in points (0: the
	 * default), colour (#RRGGBB, null: the default), weight, slant and alignment (null: the default).
	 */
	public static void applyTextStyle(AreaHtml html, String text, String font, float size, String color, boolean bold,
									  boolean italic, String alignment) {
		StringBuilder style = new StringBuilder();
		if (font != null) {
			style.append("font-family:'").append(font).append("';");
		}
		if (size > 0) {
			style.append("font-size:").append(size).append("pt;");
		}
		if (color != null) {
			style.append("color:").append(color).append(';');
		}
		style.append("font-weight:").append(bold ? "bold" : "normal").append(';');
		style.append("font-style:").append(italic ? "italic" : "normal").append(';');
		StringBuilder markup = new StringBuilder("<html><body>");
		for (String line : text.split("\n", -1)) {
			markup.append("<p");
			if (alignment != null) {
				markup.append(" align=\"").append(escape(alignment.toLowerCase(java.util.Locale.ROOT))).append('"');
			}
			markup.append("><span style=\"").append(escape(style.toString())).append("\">").append(escape(line)).append("</span></p>");
		}
		html.setMarkup(markup.append("</body></html>").toString());
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
