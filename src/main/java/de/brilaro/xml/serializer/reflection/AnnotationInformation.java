package de.brilaro.xml.serializer.reflection;

import java.lang.reflect.Field;

/**
 * How one field is stored: its kind ({@link #type}) and the field itself.
 */
public class AnnotationInformation {
	public static final int ELEMENT = 0;
	public static final int ATTRIBUTE = 1;
	public static final int ELEMENT_LIST = 2;
	public static final int TEXT = 4;
	public static final int CDATA = 5;
	public static final int TEXT_LIST = 7;
	public static final int CDATA_LIST = 8;
	public static final int INNER_ELEMENT_TEXT = 9;

	public final int type;
	public final Field field;
	public final boolean required;
	/**
	 * The position among the fields of a class (lower first).
	 */
	public final int order;

	protected AnnotationInformation(int type, Field field, boolean required, int order) {
		this.type = type;
		this.field = field;
		this.required = required;
		this.order = order;
	}
}
