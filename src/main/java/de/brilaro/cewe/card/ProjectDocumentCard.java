package de.brilaro.cewe.card;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * The document of a greeting card: the four sides of each card, the design of each card and
 * whether the card is turned against the design's orientation.
 */
public class ProjectDocumentCard extends ProjectDocument {
	private final List<String> mDesigns = new ArrayList<>();
	private boolean mNonDefaultOrientation;

	/**
	 * The design of the card with the index, or null if it has none.
	 */
	public String getDesign(int card) {
		return card < mDesigns.size() ? mDesigns.get(card) : null;
	}

	public void setDesign(int card, String designId) {
		while (mDesigns.size() <= card) {
			mDesigns.add(null);
		}
		mDesigns.set(card, designId);
	}

	public boolean isNonDefaultOrientation() {
		return mNonDefaultOrientation;
	}

	public void setNonDefaultOrientation(boolean nonDefaultOrientation) {
		mNonDefaultOrientation = nonDefaultOrientation;
	}

	@Override
	protected void writeExtra(Element root) {
		root.setAttribute("nonDefaultOrientation", Boolean.toString(mNonDefaultOrientation));
		for (String design : mDesigns) {
			Element e = root.getOwnerDocument().createElement("design");
			if (design != null) {
				e.setAttribute("id", design);
			}
			root.appendChild(e);
		}
	}

	@Override
	protected void readExtra(Element root) {
		mNonDefaultOrientation = Boolean.parseBoolean(root.getAttribute("nonDefaultOrientation"));
		mDesigns.clear();
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element && "design".equals(children.item(i).getNodeName())) {
				Element e = (Element) children.item(i);
				mDesigns.add(e.hasAttribute("id") ? e.getAttribute("id") : null);
			}
		}
	}
}
