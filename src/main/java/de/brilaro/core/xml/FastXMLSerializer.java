/*
 * Writes XML events straight to a Writer, keeping a little state to decide where a start tag ends
 * and where indentation goes. startTag leaves the tag open so that attribute calls can add to it;
 * the next content, end tag or flush closes it with ">", or endTag turns it into an empty "/>"
 * element. Each element's text flag is saved in a bit set by depth, so line breaks are suppressed
 * inside elements with text and the parent's flag returns after the child's end tag. setOutput
 * must be called before any writing method.
 */
package de.brilaro.core.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.BitSet;

/**
 * A plain {@link XmlSerializer} that escapes text and attribute values and can indent elements
 * (feature {@link #FEATURE_INDENT}) by two spaces per level.
 */
public class FastXMLSerializer implements XmlSerializer {

	public static final String FEATURE_INDENT = "http://xmlpull.org/v1/doc/features.html#indent-output";

	private Writer mOut;
	private boolean mIndent;
	private int mDepth;
	/**
	 * A start tag is open, i.e. its "&gt;" is not written yet (attributes may follow).
	 */
	private boolean mTagOpen;
	/**
	 * The current element has text content, so no indentation goes into it.
	 */
	private boolean mHasText;
	/**
	 * Set by endTag and cleared by startTag; a closing tag gets its own indented line only when it
	 * follows another end tag, so a leaf such as <a>x</a> stays on one line.
	 */
	private boolean mLastWasEndTag;
	/**
	 * The text flag of each enclosing element, indexed by depth.
	 */
	private final BitSet mTextStack = new BitSet();

	public FastXMLSerializer() {
		this(false);
	}

	public FastXMLSerializer(boolean indent) {
		mIndent = indent;
	}

	@Override
	public void setOutput(Writer writer) {
		mOut = writer;
	}

	@Override
	public void setOutput(OutputStream out, String encoding) throws IOException {
		// A null encoding falls back to UTF-8; the encoding is not written into the XML
		// declaration, which startDocument does on its own.
		mOut = new OutputStreamWriter(out, encoding == null ? "UTF-8" : encoding);
	}

	@Override
	public void setFeature(String name, boolean state) {
		if (FEATURE_INDENT.equals(name)) {
			mIndent = state;
		} else {
			throw new IllegalArgumentException("unsupported feature " + name);
		}
	}

	@Override
	public void startDocument(String encoding, Boolean standalone) throws IOException {
		mOut.write("<?xml version='1.0'");
		if (encoding != null) {
			mOut.write(" encoding='" + encoding + "'");
		}
		if (standalone != null) {
			mOut.write(" standalone='" + (standalone ? "yes" : "no") + "'");
		}
		mOut.write(" ?>");
	}

	@Override
	public void docdecl(String text) throws IOException {
		// No space is added after "<!DOCTYPE", so the text must bring it: " html" gives "<!DOCTYPE
		// html>".
		if (text != null && !text.isEmpty()) {
			newline();
			mOut.write("<!DOCTYPE" + text + ">");
		}
	}

	@Override
	public void processingInstruction(String markup) throws IOException {
		closeStartTag();
		mOut.write(markup);
	}

	@Override
	public void startTag(String prefix, String name) throws IOException {
		closeStartTag();
		// Inside an element with text, a line break would add whitespace to its content, so the
		// child tag follows inline.
		if (!mHasText) {
			newline();
		}
		mOut.write('<');
		mOut.write(qualified(prefix, name));
		mTagOpen = true;
		// Saves the parent's text flag at the parent's depth before descending; endTag reads it
		// back at the same index after decrementing mDepth.
		mTextStack.set(mDepth, mHasText);
		mHasText = false;
		mLastWasEndTag = false;
		mDepth++;
	}

	@Override
	public void attribute(String prefix, String name, String value) throws IOException {
		if (!mTagOpen) {
			throw new IllegalStateException("attribute outside of a start tag");
		}
		mOut.write(' ');
		mOut.write(qualified(prefix, name));
		mOut.write("=\"");
		escape(value, true);
		mOut.write('"');
	}

	@Override
	public void text(String text) throws IOException {
		closeStartTag();
		mHasText = true;
		escape(text, false);
	}

	@Override
	public void cdsect(String text) throws IOException {
		closeStartTag();
		mHasText = true;
		// "]]>" cannot stand inside a section, so it is split over two
		mOut.write("<![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]>");
	}

	@Override
	public void entityRef(String name) throws IOException {
		closeStartTag();
		mHasText = true;
		mOut.write("&" + name + ";");
	}

	@Override
	public void comment(String text) throws IOException {
		closeStartTag();
		mOut.write("<!--" + text + "-->");
	}

	@Override
	public void endTag(String prefix, String name) throws IOException {
		// Decrementing first makes the closing tag's indentation equal the depth its start tag was
		// written at.
		mDepth--;
		if (mTagOpen) {
			mOut.write("/>");
			mTagOpen = false;
		} else {
			if (mLastWasEndTag && !mHasText) {
				newline();
			}
			mOut.write("</" + qualified(prefix, name) + ">");
		}
		mHasText = mTextStack.get(mDepth);
		mLastWasEndTag = true;
	}

	@Override
	public void flush() throws IOException {
		closeStartTag();
		mOut.flush();
	}

	private void closeStartTag() throws IOException {
		if (mTagOpen) {
			mOut.write('>');
			mTagOpen = false;
		}
	}

	/**
	 * Without indentation nothing is written, so tags follow each other without line breaks;
	 * otherwise two spaces per current depth.
	 */
	private void newline() throws IOException {
		if (mIndent) {
			mOut.write('\n');
			for (int i = 0; i < mDepth; i++) {
				mOut.write("  ");
			}
		}
	}

	private static String qualified(String prefix, String name) {
		return prefix == null || prefix.isEmpty() ? name : prefix + ":" + name;
	}

	private void escape(String s, boolean attribute) throws IOException {
		if (s == null) {
			return;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': mOut.write("&amp;"); break;
				case '<': mOut.write("&lt;"); break;
				case '>': mOut.write("&gt;"); break;
				// Quotes need escaping only in attribute values, since those are always written
				// between double quotes.
				case '"':
					mOut.write(attribute ? "&quot;" : "\"");
					break;
				default:
					// In attribute values, line breaks and tabs become character references, e.g.
					// a tab gives "&#9;", so XML attribute value normalisation on reading keeps
					// them instead of turning them into spaces.
					if (attribute && (c == '\n' || c == '\r' || c == '\t')) {
						mOut.write("&#" + (int) c + ";");
					} else {
						mOut.write(c);
					}
			}
		}
	}
}
