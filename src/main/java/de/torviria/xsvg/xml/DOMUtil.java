package de.torviria.xsvg.xml;

import de.torviria.xsvg.CeWeSVGDocumentException;

import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Namespace aware helpers for reading and changing a DOM with {@link TagName}s.
 */
public final class DOMUtil {

	private DOMUtil() {
	}

	/** Prefix used when an attribute or element of a namespace is created and none is declared. */
	private static String prefixFor(String namespaceURI) {
		if (TagName.NS_XLINK.equals(namespaceURI)) {
			return "xlink";
		}
		if (TagName.NS_XSVG.equals(namespaceURI)) {
			return "xsvg";
		}
		return null;
	}

	private static String qualify(Node context, TagName name) {
		String ns = name.getNamespaceURI();
		if (ns == null || TagName.NS_SVG.equals(ns)) {
			return name.getLocalName();
		}
		String prefix = context.lookupPrefix(ns);
		if (prefix == null) {
			prefix = prefixFor(ns);
		}
		return prefix == null ? name.getLocalName() : prefix + ":" + name.getLocalName();
	}

	public static boolean hasTagName(Element element, TagName name) {
		return name.getLocalName().equals(localName(element)) && sameNamespace(name.getNamespaceURI(), element.getNamespaceURI());
	}

	private static String localName(Node node) {
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	private static boolean sameNamespace(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean hasAttribute(Element element, TagName attribute) {
		return element.hasAttributeNS(attribute.getNamespaceURI(), attribute.getLocalName());
	}

	/** @return the attribute value, or null when the element has no such attribute */
	public static String getAttributeString(Element element, TagName attribute) {
		if (!hasAttribute(element, attribute)) {
			return null;
		}
		return element.getAttributeNS(attribute.getNamespaceURI(), attribute.getLocalName());
	}

	/** @return the attribute as number; a missing or empty attribute gives 0 */
	public static float getAttributeFloat(Element element, TagName attribute) {
		String value = getAttributeString(element, attribute);
		if (value == null || value.trim().isEmpty()) {
			return 0f;
		}
		return Float.parseFloat(value.trim());
	}

	public static void setAttributeString(Element element, TagName attribute, String value) {
		element.setAttributeNS(attribute.getNamespaceURI(), qualify(element, attribute), value);
	}

	/** Sets the attribute only for a non-null value. */
	public static void setAttributeStringOrIgnore(Element element, TagName attribute, String value) {
		if (value != null) {
			setAttributeString(element, attribute, value);
		}
	}

	public static void setAttributeFloat(Element element, TagName attribute, float value) {
		setAttributeString(element, attribute, Float.toString(value));
	}

	public static void removeAttribute(Element element, TagName attribute) {
		element.removeAttributeNS(attribute.getNamespaceURI(), attribute.getLocalName());
	}

	public static Element createElement(Document document, TagName name) {
		String ns = name.getNamespaceURI();
		return document.createElementNS(ns, qualify(document.getDocumentElement() != null ? document.getDocumentElement() : document, name));
	}

	public static NodeList getElementsByTagName(Document document, TagName name) {
		return document.getElementsByTagNameNS(name.getNamespaceURI(), name.getLocalName());
	}

	public static NodeList getElementsByTagName(Element element, TagName name) {
		return element.getElementsByTagNameNS(name.getNamespaceURI(), name.getLocalName());
	}

	/** Direct child elements with the given name, in document order. */
	public static List<Element> getChildElements(Element parent, TagName name) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && hasTagName((Element) n, name)) {
				result.add((Element) n);
			}
		}
		return result;
	}

	/** Trimmed text of each direct child with the given name. */
	public static String[] getChildElementsValues(Element parent, TagName name) {
		List<Element> children = getChildElements(parent, name);
		String[] result = new String[children.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = getTextOnlyContent(children.get(i)).trim();
		}
		return result;
	}

	/** Trimmed text of the single direct child with the given name; none or several throw. */
	public static String getChildValueOrFail(Element parent, TagName name, String message) throws CeWeSVGDocumentException {
		List<Element> children = getChildElements(parent, name);
		if (children.size() != 1) {
			throw new CeWeSVGDocumentException(message);
		}
		return getTextOnlyContent(children.get(0)).trim();
	}

	/** All descendant elements (not the element itself) with the given name, in document order. */
	public static List<Element> getDescendentElementsByName(Element element, TagName name) {
		return new ArrayList<Element>(new de.torviria.xsvg.xml.NodeList<Element>(getElementsByTagName(element, name), Element.class));
	}

	/** The element itself and all its descendants that carry the attribute, in document order. */
	public static List<Element> getElementsByAttribute(Element element, TagName attribute) {
		List<Element> result = new ArrayList<Element>();
		collectByAttribute(element, attribute, result);
		return result;
	}

	private static void collectByAttribute(Element element, TagName attribute, List<Element> result) {
		if (hasAttribute(element, attribute)) {
			result.add(element);
		}
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				collectByAttribute((Element) n, attribute, result);
			}
		}
	}

	public static boolean existsElementWithAttribute(Element element, TagName attribute) {
		if (hasAttribute(element, attribute)) {
			return true;
		}
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && existsElementWithAttribute((Element) n, attribute)) {
				return true;
			}
		}
		return false;
	}

	/** Concatenation of the element's direct text and CDATA children, without nested elements. */
	public static String getTextOnlyContent(Element element) {
		StringBuilder sb = new StringBuilder();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(n.getNodeValue());
			}
		}
		return sb.toString();
	}

	public static List<Node> getAttributesAsList(Element element) {
		NamedNodeMap attributes = element.getAttributes();
		List<Node> result = new ArrayList<Node>(attributes.getLength());
		for (int i = 0; i < attributes.getLength(); i++) {
			result.add(attributes.item(i));
		}
		return result;
	}

	/** Inserts newNode as the next sibling of reference. */
	public static void insertAfter(Node newNode, Node reference) {
		reference.getParentNode().insertBefore(newNode, reference.getNextSibling());
	}

	/** Appends a copy of node, imported into the document of targetParent, to targetParent. */
	public static Node copyNodeToDocument(Node node, Element targetParent, boolean deep) {
		Node copy = targetParent.getOwnerDocument().importNode(node, deep);
		targetParent.appendChild(copy);
		return copy;
	}

	/** Like copyNodeToDocument, but removes node from its former parent. */
	public static Node moveNodeToDocument(Node node, Element targetParent, boolean deep) {
		Node copy = copyNodeToDocument(node, targetParent, deep);
		if (node.getParentNode() != null) {
			node.getParentNode().removeChild(node);
		}
		return copy;
	}

	/** Resolves a reference against the document URI to a file; other schemes throw with message. */
	public static File resolveToFile(String reference, URI documentURI, String message) throws CeWeSVGDocumentException {
		try {
			URI resolved = documentURI.resolve(reference);
			return new File(resolved);
		} catch (IllegalArgumentException e) {
			throw new CeWeSVGDocumentException(message, e);
		}
	}

	public static void write(Document document, OutputStream out) throws CeWeSVGDocumentException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(document), new StreamResult(out));
		} catch (TransformerException e) {
			throw new CeWeSVGDocumentException("could not write document", e);
		}
	}
}
