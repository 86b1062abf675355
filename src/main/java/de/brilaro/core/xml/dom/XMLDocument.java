/*
 * Wraps a DOM Document and hands out XMLElement wrappers over its nodes; changes made through them
 * change the wrapped document, which write serialises.
 */
package de.brilaro.core.xml.dom;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A parsed XML document.
 */
public class XMLDocument {

	/**
	 * Visits elements; returning false ends the walk.
	 */
	public interface ElementVisitor {
		boolean onVisit(XMLElement element);
	}

	private final Document mDocument;

	public XMLDocument(Document document) {
		mDocument = document;
	}

	public XMLElement getDocumentElement() {
		return new XMLElement(mDocument.getDocumentElement());
	}

	/**
	 * The elements an XPath expression selects, e.g. "//area" or "//*[@th]".
	 */
	public List<XMLElement> match(String xpath) {
		try {
			// The factory and the XPath object are created anew on each call, so nothing is shared
			// between calls.
			NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, mDocument, XPathConstants.NODESET);
			List<XMLElement> res = new ArrayList<>();
			for (int i = 0; i < nodes.getLength(); i++) {
				// Attribute and text nodes an expression selects are skipped, e.g. "//@th" gives
				// an empty list.
				if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
					res.add(new XMLElement((Element) nodes.item(i)));
				}
			}
			return res;
		} catch (XPathExpressionException e) {
			// A malformed expression surfaces as an unchecked argument error instead of the
			// checked XPath exception.
			throw new IllegalArgumentException("bad xpath " + xpath, e);
		}
	}

	/**
	 * Writes the document as UTF-8; the stream stays open.
	 */
	public void write(OutputStream out) throws IOException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// Apart from the encoding, the identity transformer's default output applies: an XML
			// declaration and no added indentation.
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(mDocument), new StreamResult(out));
			// Flushes what the transformer wrote but leaves closing the stream to the caller.
			out.flush();
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}
}
