package de.brilaro.xml.serializer.reflection;

import java.util.ArrayList;

/**
 * The annotated fields of a class (with those of its superclasses), in writing order.
 */
public class ReflectedFieldInformation {
	private final ArrayList<AnnotationInformation> mFields;

	ReflectedFieldInformation(ArrayList<AnnotationInformation> fields) {
		mFields = fields;
	}

	public ArrayList<AnnotationInformation> getFields() {
		return mFields;
	}
}
