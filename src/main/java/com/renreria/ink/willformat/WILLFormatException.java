package com.renreria.ink.willformat;

/** Signals that a WILL document or its working folder can not be read, written or created. */
public class WILLFormatException extends Exception {
	private static final long serialVersionUID = 1L;

	public WILLFormatException(String message) {
		super(message);
	}
}
