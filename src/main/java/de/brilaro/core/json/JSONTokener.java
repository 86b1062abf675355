/*
 * Turns JSON text into JSONObject, JSONArray, String, Integer, Long, Double, Boolean or
 * JSONObject.NULL values by recursive descent. All readers share the cursor mPos: nextValue picks
 * a reader from the next non-white character, and the object and array readers call nextValue for
 * each member. A reader that has looked one character too far steps mPos back first. Failures are
 * JSONExceptions carrying the cursor position.
 */
package de.brilaro.core.json;

/**
 * Parses JSON text into {@link JSONObject}s, {@link JSONArray}s, strings, numbers, booleans and
 * {@link JSONObject#NULL}.
 */
final class JSONTokener {
	private final String mText;
	private int mPos;

	JSONTokener(String text) {
		// A null text is read as empty, so parsing it fails with "missing value".
		mText = text == null ? "" : text;
	}

	/**
	 * The value of the whole text; only white space may follow it.
	 */
	Object parseAll() {
		Object v = nextValue();
		// nextClean gives 0 only at the end of the text, so anything else left over is an error.
		if (nextClean() != 0) {
			throw error("text after the value");
		}
		return v;
	}

	char nextClean() {
		while (mPos < mText.length()) {
			char c = mText.charAt(mPos++);
			if (!Character.isWhitespace(c)) {
				return c;
			}
		}
		return 0;
	}

	Object nextValue() {
		char c = nextClean();
		switch (c) {
			case '{':
				return readObject();
			case '[':
				return readArray();
			case '"':
			case '\'':
				return readString(c);
			case 0:
				throw error("missing value");
			default:
				// Steps back so readLiteral sees the first character of the token.
				mPos--;
				return readLiteral();
		}
	}

	private JSONObject readObject() {
		JSONObject o = new JSONObject();
		char c = nextClean();
		if (c == '}') {
			return o;
		}
		// Unreads the key's quote; the loop reads it again.
		mPos--;
		while (true) {
			c = nextClean();
			String key;
			if (c == '"' || c == '\'') {
				key = readString(c);
			} else {
				throw error("expected a key");
			}
			if (nextClean() != ':') {
				throw error("expected ':'");
			}
			o.put(key, nextValue());
			c = nextClean();
			if (c == '}') {
				return o;
			}
			if (c != ',') {
				throw error("expected ',' or '}'");
			}
		}
	}

	private JSONArray readArray() {
		JSONArray a = new JSONArray();
		char c = nextClean();
		if (c == ']') {
			return a;
		}
		// At the end of the text nothing was consumed, so nothing is unread and nextValue fails
		// with "missing value".
		if (c != 0) {
			mPos--;
		}
		while (true) {
			a.put(nextValue());
			c = nextClean();
			if (c == ']') {
				return a;
			}
			if (c != ',') {
				throw error("expected ',' or ']'");
			}
		}
	}

	private String readString(char quote) {
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (mPos >= mText.length()) {
				throw error("unterminated string");
			}
			char c = mText.charAt(mPos++);
			if (c == quote) {
				return sb.toString();
			}
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			if (mPos >= mText.length()) {
				throw error("unterminated escape");
			}
			c = mText.charAt(mPos++);
			switch (c) {
				case 'b': sb.append('\b'); break;
				case 't': sb.append('\t'); break;
				case 'n': sb.append('\n'); break;
				case 'f': sb.append('\f'); break;
				case 'r': sb.append('\r'); break;
				case 'u':
					if (mPos + 4 > mText.length()) {
						throw error("bad unicode escape");
					}
					try {
						// Four hex digits after the u make one char; mPos moves past them only
						// after they parse.
						sb.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
					} catch (NumberFormatException e) {
						throw error("bad unicode escape");
					}
					mPos += 4;
					break;
				default:
					sb.append(c);
			}
		}
	}

	private Object readLiteral() {
		int start = mPos;
		while (mPos < mText.length() && ",:]}/\\\"[{;=#".indexOf(mText.charAt(mPos)) < 0
				&& !Character.isWhitespace(mText.charAt(mPos))) {
			mPos++;
		}
		String s = mText.substring(start, mPos);
		if (s.isEmpty()) {
			throw error("missing value");
		}
		if (s.equals("true")) {
			return Boolean.TRUE;
		}
		if (s.equals("false")) {
			return Boolean.FALSE;
		}
		if (s.equals("null")) {
			return JSONObject.NULL;
		}
		char c = s.charAt(0);
		if ((c >= '0' && c <= '9') || c == '-') {
			try {
				if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
					long l = Long.parseLong(s);
					// Whole numbers that fit an int become Integer; "3000000000" stays Long
					// because the cast changes it; "1.5" or "1e3" become Double.
					if (l == (int) l) {
						return (int) l;
					}
					return l;
				}
				return Double.parseDouble(s);
			} catch (NumberFormatException e) {
				// fall through to the error
			}
		}
		throw error("unexpected token " + s);
	}

	private JSONException error(String message) {
		return new JSONException(message + " at character " + mPos);
	}
}
