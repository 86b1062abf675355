package de.brilaro.cewe.book;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import org.w3c.dom.Element;

/**
 * The document of a photo book: pages as double pages after the cover, and the design style the
 * book was made with.
 */
public class ProjectDocumentBook extends ProjectDocument {
	private String mDesignStyle;

	/**
	 * The id of the design style, or null for a book without one.
	 */
	public String getDesignStyle() {
		return mDesignStyle;
	}

	public void setDesignStyle(String designStyle) {
		mDesignStyle = designStyle;
	}

	@Override
	protected void writeExtra(Element root) {
		if (mDesignStyle != null) {
			root.setAttribute("designStyle", mDesignStyle);
		}
	}

	@Override
	protected void readExtra(Element root) {
		mDesignStyle = root.hasAttribute("designStyle") ? root.getAttribute("designStyle") : null;
	}
}
