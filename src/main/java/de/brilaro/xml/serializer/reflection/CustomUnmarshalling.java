package de.brilaro.xml.serializer.reflection;

/**
 * An object that reads its element itself instead of through its annotated fields.
 */
public interface CustomUnmarshalling {

	void unmarshal(org.w3c.dom.Element root) throws UnmarshallingException;

	class UnmarshallingException extends Exception {
		public UnmarshallingException(String message) {
			super(message);
		}

		public UnmarshallingException(Throwable cause) {
			super(cause);
		}

		public UnmarshallingException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
