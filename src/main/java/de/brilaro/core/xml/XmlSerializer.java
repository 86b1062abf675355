package de.brilaro.core.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Writes an XML document as a stream of events. Names are given with their prefix (null for
 * none).
 */
public interface XmlSerializer {
	void setOutput(Writer writer);

	void setOutput(OutputStream out, String encoding) throws IOException;

	void setFeature(String name, boolean state);

	void startDocument(String encoding, Boolean standalone) throws IOException;

	/**
	 * A document type declaration with the text between "&lt;!DOCTYPE" and "&gt;"; nothing for an
	 * empty text.
	 */
	void docdecl(String text) throws IOException;

	/**
	 * A complete processing instruction, written as given.
	 */
	void processingInstruction(String markup) throws IOException;

	void startTag(String prefix, String name) throws IOException;

	void attribute(String prefix, String name, String value) throws IOException;

	void text(String text) throws IOException;

	void cdsect(String text) throws IOException;

	void entityRef(String name) throws IOException;

	void comment(String text) throws IOException;

	void endTag(String prefix, String name) throws IOException;

	void flush() throws IOException;
}
