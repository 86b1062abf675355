package de.brilaro.core.xml.dom;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Reads XML documents (namespace aware, without loading external entities).
 */
public final class XML {
	private XML() {
	}

	/**
	 * Reads the whole stream; the stream is not closed.
	 */
	public static XMLDocument load(InputStream in) throws IOException, FormatException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setExpandEntityReferences(false);
			try {
				f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException e) {
				// the parser loads no external DTDs anyway
			}
			try {
				f.setFeature("http://xml.org/sax/features/external-general-entities", false);
				f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// the parser resolves no external entities anyway
			}
			return new XMLDocument(f.newDocumentBuilder().parse(new NonClosing(in)));
		} catch (SAXException e) {
			throw new FormatException("no well formed xml: " + e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static final class NonClosing extends java.io.FilterInputStream {
		NonClosing(InputStream in) {
			super(in);
		}

		@Override
		public void close() {
		}
	}
}
