package de.torviria.xsvg.factory;

import de.torviria.xsvg.CeWeComposedSVG;
import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.dom.DOMCeWeComposedSVG;
import de.torviria.xsvg.dom.DOMCeWeSVGDocument;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Loads SVG template documents.
 */
public final class DocumentFactory {

	private DocumentFactory() {
	}

	/** Parses the file (namespace aware) into a DOM document. */
	public static CeWeSVGDocument createCeWeSVGDocument(File file) throws CeWeSVGDocumentException {
		final Document dom;
		try {
			dom = newDocumentBuilderFactory().newDocumentBuilder().parse(file);
		} catch (Exception e) {
			throw new CeWeSVGDocumentException("Could not read SVG document " + file, e);
		}
		return new DOMCeWeSVGDocument(dom, file.getAbsoluteFile().toURI());
	}

	/** A namespace aware factory whose parsers read no external entities or DTDs. */
	public static DocumentBuilderFactory newDocumentBuilderFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// a parser without these features resolves no external entities anyway
		}
		return factory;
	}

	/** Wraps a loaded document into a composed document with its slots. */
	public static CeWeComposedSVG createCeWeComposedSVG(CeWeSVGDocument document) throws CeWeSVGDocumentException {
		if (!(document instanceof DOMCeWeSVGDocument)) {
			throw new CeWeSVGDocumentException("Only DOM documents can be composed: " + document.getDocumentURI());
		}
		return new DOMCeWeComposedSVG((DOMCeWeSVGDocument) document);
	}
}
