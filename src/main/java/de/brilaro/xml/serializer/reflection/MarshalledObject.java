package de.brilaro.xml.serializer.reflection;

/**
 * An object that prepares its fields before {@link XMLMarshaller} writes them.
 */
public interface MarshalledObject {
	void beforeMarshal();
}
