package de.torviria.xsvg.xml;

/**
 * A namespace qualified XML name of an element or attribute; toString gives the local name.
 */
public interface TagName {
	String NS_XSVG = "http://www.torviria.de/xsvg/1.0";
	String NS_SVG = "http://www.w3.org/2000/svg";
	String NS_XLINK = "http://www.w3.org/1999/xlink";

	/** @return the namespace URI, null for attributes without namespace */
	String getNamespaceURI();

	String getLocalName();
}
