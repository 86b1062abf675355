package de.torviria.xsvg;

/** Translates the default texts of a document. */
public interface TextTranslator {
	String translate(String text);
}
