package de.brilaro.xml.serializer.reflection;

import org.w3c.dom.DocumentType;

/**
 * The text of a document type declaration, without "&lt;!DOCTYPE" and "&gt;", e.g.
 * {@code  book PUBLIC "-//x" "book.dtd"}; empty for a document without one.
 */
public final class XMLDocType {
	private final String mText;

	private XMLDocType(String text) {
		mText = text;
	}

	public static XMLDocType createDOCTYPE(DocumentType type) {
		if (type == null) {
			return new XMLDocType("");
		}
		StringBuilder sb = new StringBuilder(" ").append(type.getName());
		if (type.getPublicId() != null) {
			sb.append(" PUBLIC \"").append(type.getPublicId()).append('"');
			if (type.getSystemId() != null) {
				sb.append(" \"").append(type.getSystemId()).append('"');
			}
		} else if (type.getSystemId() != null) {
			sb.append(" SYSTEM \"").append(type.getSystemId()).append('"');
		}
		if (type.getInternalSubset() != null && !type.getInternalSubset().isEmpty()) {
			sb.append(" [").append(type.getInternalSubset()).append(']');
		}
		return new XMLDocType(sb.toString());
	}

	@Override
	public String toString() {
		return mText;
	}
}
