/*
 * Turns the xml annotation on a field into an AnnotationInformation subclass recording its kind,
 * name, required flag and order, which ReflectionCache collects and XMLUnmarshaller acts on. scan
 * checks the annotations in a fixed order and returns on the first match, so a field carrying
 * several of them is treated by the first one checked. Fields with none yield null and are left
 * out. Attribute, Text and CDATA information always gets order 0, while the other kinds carry the
 * order given in their annotation.
 */
package de.brilaro.xml.serializer.reflection;

import java.lang.reflect.Field;

/**
 * Reads the xml annotations of a field.
 */
public class AnnotationScanProvider {

	/**
	 * The information of a field, or null if it has no xml annotation.
	 */
	public AnnotationInformation scan(Field f) {
		// Attribute is checked first, so it wins over any other annotation on the same field.
		if (f.isAnnotationPresent(Attribute.class)) {
			return new AAttributeInformation(f, f.getAnnotation(Attribute.class));
		}
		if (f.isAnnotationPresent(Element.class)) {
			Element a = f.getAnnotation(Element.class);
			return new AElementInformation(f, a.name(), a.required(), a.order());
		}
		if (f.isAnnotationPresent(ElementList.class)) {
			ElementList a = f.getAnnotation(ElementList.class);
			return new AElementListInformation(AnnotationInformation.ELEMENT_LIST, f, a.entry(), a.required(), a.order());
		}
		if (f.isAnnotationPresent(TextList.class)) {
			TextList a = f.getAnnotation(TextList.class);
			return new AElementListInformation(AnnotationInformation.TEXT_LIST, f, a.entry(), a.required(), a.order());
		}
		if (f.isAnnotationPresent(CDATAList.class)) {
			CDATAList a = f.getAnnotation(CDATAList.class);
			return new AElementListInformation(AnnotationInformation.CDATA_LIST, f, a.entry(), a.required(), a.order());
		}
		if (f.isAnnotationPresent(Text.class)) {
			return new ATextInformation(f, f.getAnnotation(Text.class).required());
		}
		if (f.isAnnotationPresent(CDATA.class)) {
			return new ACDATAInformation(f, f.getAnnotation(CDATA.class).required());
		}
		if (f.isAnnotationPresent(InnerElementText.class)) {
			InnerElementText a = f.getAnnotation(InnerElementText.class);
			// An empty name becomes null here, which readers take as the field name; Element and
			// list names stay empty instead and are resolved by the reader.
			return new AInnerElementTextInformation(f, a.name().isEmpty() ? null : a.name(), a.required(), a.ignoreEmpty(), a.order());
		}
		return null;
	}

	public static class AAttributeInformation extends AnnotationInformation {
		public final String name;
		public final boolean boolNumber;
		public final String datePattern;

		AAttributeInformation(Field f, Attribute a) {
			// Attributes carry no order of their own; 0 is also the default order of the other
			// kinds.
			super(ATTRIBUTE, f, a.required(), 0);
			name = a.name();
			boolNumber = a.boolNumber();
			datePattern = a.datePattern();
		}
	}

	public static class AElementInformation extends AnnotationInformation {
		public final String name;

		AElementInformation(Field f, String name, boolean required, int order) {
			super(ELEMENT, f, required, order);
			this.name = name;
		}
	}

	/**
	 * For element, text and CDATA lists.
	 */
	public static class AElementListInformation extends AnnotationInformation {
		/**
		 * May be empty; XMLUnmarshaller then uses the field name as the child element name.
		 */
		public final String entry;

		AElementListInformation(int type, Field f, String entry, boolean required, int order) {
			super(type, f, required, order);
			this.entry = entry;
		}
	}

	public static class ATextInformation extends AnnotationInformation {
		ATextInformation(Field f, boolean required) {
			super(TEXT, f, required, 0);
		}
	}

	public static class ACDATAInformation extends AnnotationInformation {
		ACDATAInformation(Field f, boolean required) {
			super(CDATA, f, required, 0);
		}
	}

	public static class AInnerElementTextInformation extends AnnotationInformation {
		/**
		 * null means the field name.
		 */
		public final String name;
		public final boolean ignoreEmpty;

		AInnerElementTextInformation(Field f, String name, boolean required, boolean ignoreEmpty, int order) {
			super(INNER_ELEMENT_TEXT, f, required, order);
			this.name = name;
			this.ignoreEmpty = ignoreEmpty;
		}
	}
}
