package de.brilaro.property;

import std.Err;

/**
 * A failure to read or write a properties object.
 */
public class SerializerErr extends Err<SerializerErr.SerializerErrType> {

	public enum SerializerErrType {
		Unkown, Format
	}

	public SerializerErr(SerializerErrType type, String message, Throwable cause) {
		super(type, message, cause);
	}

	public static SerializerErr fromEnum(SerializerErrType type) {
		return new SerializerErr(type, null, null);
	}
}
