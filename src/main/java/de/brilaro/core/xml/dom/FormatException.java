package de.brilaro.core.xml.dom;

/**
 * A text that is no well formed XML.
 */
public class FormatException extends Exception {
	public FormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
