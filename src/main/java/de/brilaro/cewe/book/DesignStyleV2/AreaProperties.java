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
		String text = HtmlTextEditorPPM.editHTML(html).getText();
		StringBuilder style = new StringBuilder();
		if (rule.getFont() != null) {
			style.append("font-family:'").append(rule.getFont()).append("';");
		}
		if (rule.getSize() > 0) {
			style.append("font-size:").append(rule.getSize()).append("pt;");
		}
		if (rule.getColor() != null) {
			style.append("color:").append(rule.getColor()).append(';');
		}
		style.append("font-weight:").append(rule.isBold() ? "bold" : "normal").append(';');
		style.append("font-style:").append(rule.isItalic() ? "italic" : "normal").append(';');
		StringBuilder markup = new StringBuilder("<html><body>");
		for (String line : text.split("\n", -1)) {
			markup.append("<p");
			if (rule.getAlignment() != null) {
				markup.append(" align=\"").append(escape(rule.getAlignment().toLowerCase(java.util.Locale.ROOT))).append('"');
			}
			markup.append("><span style=\"").append(escape(style.toString())).append("\">").append(escape(line)).append("</span></p>");
		}
		html.setMarkup(markup.append("</body></html>").toString());
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
