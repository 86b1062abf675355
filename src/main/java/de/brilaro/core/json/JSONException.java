package de.brilaro.core.json;

/**
 * A JSON text that cannot be parsed, or a value missing or of another type than asked for.
 */
public class JSONException extends RuntimeException {
	public JSONException(String message) {
		super(message);
	}

	public JSONException(String message, Throwable cause) {
		super(message, cause);
	}

	public JSONException(Throwable cause) {
		super(cause);
	}
}
