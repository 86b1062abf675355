package de.brilaro.core.xml.dom;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An element of an {@link XMLDocument}.
 */
public class XMLElement {
	private final Element mElement;

	public XMLElement(Element element) {
		mElement = element;
	}

	/**
	 * The tag name as written, with prefix.
	 */
	public String getName() {
		return mElement.getTagName();
	}

	/**
	 * The attribute's value, or null if it is not there.
	 */
	public String getAttribute(String name) {
		return mElement.hasAttribute(name) ? mElement.getAttribute(name) : null;
	}

	public void setAttribute(String name, String value) {
		mElement.setAttribute(name, value);
	}

	/**
	 * @throws NumberFormatException if the attribute is missing or no int
	 */
	public int getAttributeAsInt(String name) {
		return Integer.parseInt(String.valueOf(getAttribute(name)).trim());
	}

	/**
	 * true if the attribute is "true" (any case) or "1".
	 */
	public boolean getAttributeAsBoolean(String name) {
		String v = getAttribute(name);
		return v != null && (v.trim().equalsIgnoreCase("true") || v.trim().equals("1"));
	}

	/**
	 * All text below the element.
	 */
	public String getTextContent() {
		return mElement.getTextContent();
	}

	/**
	 * The element's content as text (same as {@link #getTextContent()}).
	 */
	public String getValue() {
		return mElement.getTextContent();
	}

	/**
	 * Replaces the element's content by the text.
	 */
	public void setValue(String value) {
		mElement.setTextContent(value);
	}

	/**
	 * The text of the element's CDATA sections, or null if it has none.
	 */
	public String getCharacterData() {
		StringBuilder sb = null;
		NodeList nodes = mElement.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.CDATA_SECTION_NODE) {
				if (sb == null) {
					sb = new StringBuilder();
				}
				sb.append(nodes.item(i).getNodeValue());
			}
		}
		return sb == null ? null : sb.toString();
	}

	/**
	 * The first child element of the name, or null.
	 */
	public XMLElement getChildElement(String name) {
		for (XMLElement e : getChildElements()) {
			if (e.getName().equals(name)) {
				return e;
			}
		}
		return null;
	}

	public List<XMLElement> getChildElements() {
		List<XMLElement> res = new ArrayList<>();
		NodeList nodes = mElement.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				res.add(new XMLElement((Element) nodes.item(i)));
			}
		}
		return res;
	}

	public List<XMLElement> getChildElements(String name) {
		List<XMLElement> res = new ArrayList<>();
		for (XMLElement e : getChildElements()) {
			if (e.getName().equals(name)) {
				res.add(e);
			}
		}
		return res;
	}

	/**
	 * Appends a new child element and returns it.
	 */
	public XMLElement createChildElement(String name) {
		Element child = mElement.getOwnerDocument().createElement(name);
		mElement.appendChild(child);
		return new XMLElement(child);
	}

	/**
	 * Visits this element and all below it in document order until the visitor returns false.
	 *
	 * @return false if the visitor ended the walk
	 */
	public boolean eachElement(XMLDocument.ElementVisitor visitor) {
		if (!visitor.onVisit(this)) {
			return false;
		}
		for (XMLElement c : getChildElements()) {
			if (!c.eachElement(visitor)) {
				return false;
			}
		}
		return true;
	}
}
