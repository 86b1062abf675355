/*
 * Builds objects from DOM elements by reflection. unmarshal creates the object through its
 * no-argument constructor, then either lets a CustomUnmarshalling object read the element or walks
 * the fields ReflectionCache lists for its class. Each field is read by its annotation kind: an
 * attribute, the element's text or CDATA, a child's text, a nested child read recursively, or
 * same-named children gathered into a List or array. Text becomes a typed value in convert, which
 * asks registered converters before its built-in types.
 */
package de.brilaro.xml.serializer.reflection;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.AAttributeInformation;
import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.AElementInformation;
import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.AElementListInformation;
import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.AInnerElementTextInformation;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling.UnmarshallingException;

/**
 * Reads an element into an object of an annotated class: the counterpart of
 * {@link XMLMarshaller}. A {@link CustomUnmarshalling} class reads its element itself. A missing
 * value leaves the field as the constructor set it, unless it is required.
 */
public class XMLUnmarshaller {

	/**
	 * Reads values of some type from text.
	 */
	public interface TypeConverter {
		/**
		 * The first registered converter answering true for the target class does the conversion.
		 */
		boolean isType(Class<?> clazz);

		Object convert(AnnotationInformation annotation, String data);
	}

	private static final List<TypeConverter> sConverters = new CopyOnWriteArrayList<>();

	private final ReflectionCache mCache = ReflectionCache.getInstance();

	public static void addConverter(TypeConverter converter) {
		// Inserting at index 0 makes the newest converter take precedence over earlier ones for
		// the same type.
		sConverters.add(0, converter);
	}

	public <T> T unmarshal(Element element, Class<T> type) throws UnmarshallingException {
		T target;
		try {
			Constructor<T> c = type.getDeclaredConstructor();
			// setAccessible lets private no-argument constructors be used; a class without one
			// fails with an UnmarshallingException.
			c.setAccessible(true);
			target = c.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new UnmarshallingException("cannot create " + type.getName(), e);
		}
		// A CustomUnmarshalling object gets the whole element, and its annotated fields are not
		// read at all.
		if (target instanceof CustomUnmarshalling) {
			((CustomUnmarshalling) target).unmarshal(element);
		} else {
			unmarshallTarget(element, target);
		}
		return target;
	}

	/**
	 * Reads the element into the annotated fields of the given object.
	 */
	public void unmarshallTarget(Element element, Object target) throws UnmarshallingException {
		// The class is scanned on first use; getFieldInformation returns null for a class with no
		// annotated field, which is then left as constructed.
		mCache.scan(target.getClass());
		ReflectedFieldInformation info = mCache.getFieldInformation(target.getClass());
		if (info == null) {
			return;
		}
		for (AnnotationInformation a : info.getFields()) {
			try {
				read(element, target, a);
			} catch (UnmarshallingException e) {
				// Errors that are already UnmarshallingExceptions, including those from nested
				// objects, pass through unwrapped; anything else, such as a parse or access
				// failure, is wrapped with the class and field name.
				throw e;
			} catch (Exception e) {
				throw new UnmarshallingException("cannot read " + target.getClass().getName() + "." + a.field.getName(), e);
			}
		}
	}

	private void read(Element element, Object target, AnnotationInformation a) throws Exception {
		Field f = a.field;
		switch (a.type) {
			case AnnotationInformation.ATTRIBUTE: {
				AAttributeInformation ai = (AAttributeInformation) a;
				String name = ai.name.isEmpty() ? f.getName() : ai.name;
				if (element.hasAttribute(name)) {
					f.set(target, convert(a, f.getType(), element.getAttribute(name)));
				} else {
					missing(a, name);
				}
				break;
			}
			case AnnotationInformation.TEXT:
				// Unlike the other cases, the text is always converted and missing is never
				// consulted.
				f.set(target, convert(a, f.getType(), XMLHelper.getTextContent(element)));
				break;
			case AnnotationInformation.CDATA: {
				String cdata = XMLHelper.getCDATAContent(element);
				if (cdata != null) {
					f.set(target, convert(a, f.getType(), cdata));
				} else {
					missing(a, "CDATA");
				}
				break;
			}
			case AnnotationInformation.INNER_ELEMENT_TEXT: {
				AInnerElementTextInformation ii = (AInnerElementTextInformation) a;
				String name = ii.name == null ? f.getName() : ii.name;
				Element child = XMLHelper.getFirstImmediateChild(element, name);
				if (child != null) {
					f.set(target, convert(a, f.getType(), XMLHelper.getTextContent(child)));
				} else {
					missing(a, name);
				}
				break;
			}
			case AnnotationInformation.ELEMENT: {
				AElementInformation ei = (AElementInformation) a;
				String name = ei.name.isEmpty() ? f.getName() : ei.name;
				Element child = XMLHelper.getFirstImmediateChild(element, name);
				if (child != null) {
					// The child is built recursively with the field's declared type, so that type
					// needs a no-argument constructor of its own.
					f.set(target, unmarshal(child, f.getType()));
				} else {
					missing(a, name);
				}
				break;
			}
			case AnnotationInformation.ELEMENT_LIST:
			case AnnotationInformation.TEXT_LIST:
			case AnnotationInformation.CDATA_LIST: {
				AElementListInformation li = (AElementListInformation) a;
				String name = li.entry.isEmpty() ? f.getName() : li.entry;
				Element[] children = XMLHelper.getImmediateChilds(element, name);
				// Resolves the entry class from the array component or the List type argument; for
				// List<Integer> it is Integer.
				Class<?> entryType = entryType(f);
				List<Object> values = new ArrayList<>(children.length);
				for (Element child : children) {
					if (a.type == AnnotationInformation.ELEMENT_LIST) {
						values.add(unmarshal(child, entryType));
					} else if (a.type == AnnotationInformation.TEXT_LIST) {
						values.add(convert(a, entryType, XMLHelper.getTextContent(child)));
					} else {
						String cdata = XMLHelper.getCDATAContent(child);
						// A child without a CDATA section still adds an entry, as an empty string
						// converted to the entry type.
						values.add(convert(a, entryType, cdata == null ? "" : cdata));
					}
				}
				// No children only fails a required field; otherwise the field is still set, to an
				// empty list or array, replacing whatever the constructor put there.
				if (children.length == 0 && a.required) {
					missing(a, name);
				}
				if (f.getType().isArray()) {
					// Array.newInstance with the component type and Array.set unbox the values, so
					// primitive arrays such as int[] are filled from the boxed results.
					Object arr = Array.newInstance(entryType, values.size());
					for (int i = 0; i < values.size(); i++) {
						Array.set(arr, i, values.get(i));
					}
					f.set(target, arr);
				} else {
					f.set(target, values);
				}
				break;
			}
			default:
				throw new UnmarshallingException("field has an invalid annotation type: " + f + " type:" + a.type);
		}
	}

	private static void missing(AnnotationInformation a, String name) throws UnmarshallingException {
		if (a.required) {
			throw new UnmarshallingException("required value missing: " + name + " for " + a.field);
		}
	}

	private static Class<?> entryType(Field f) {
		if (f.getType().isArray()) {
			return f.getType().getComponentType();
		}
		Type t = f.getGenericType();
		if (t instanceof ParameterizedType) {
			// Only the first type argument counts; List<List<String>> yields the raw List class,
			// and a raw List, wildcard or type variable falls through to String.
			Type e = ((ParameterizedType) t).getActualTypeArguments()[0];
			if (e instanceof Class) {
				return (Class<?>) e;
			}
			if (e instanceof ParameterizedType) {
				return (Class<?>) ((ParameterizedType) e).getRawType();
			}
		}
		return String.class;
	}

	/**
	 * Text to a value of the type: registered converters first, then strings, numbers, booleans
	 * ("1"/"0" too), characters, enums (by name) and dates (attribute date pattern).
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object convert(AnnotationInformation a, Class<?> type, String data) throws UnmarshallingException {
		for (TypeConverter c : sConverters) {
			if (c.isType(type)) {
				return c.convert(a, data);
			}
		}
		// Converters see the raw text, while built-in parsing uses the trimmed form, so " 42 "
		// reads as int 42, yet strings keep their surrounding whitespace.
		String v = data.trim();
		try {
			if (type == String.class || type == Object.class) {
				return data;
			} else if (type == int.class || type == Integer.class) {
				return Integer.parseInt(v);
			} else if (type == long.class || type == Long.class) {
				return Long.parseLong(v);
			} else if (type == float.class || type == Float.class) {
				return Float.parseFloat(v);
			} else if (type == double.class || type == Double.class) {
				return Double.parseDouble(v);
			} else if (type == short.class || type == Short.class) {
				return Short.parseShort(v);
			} else if (type == byte.class || type == Byte.class) {
				return Byte.parseByte(v);
			} else if (type == boolean.class || type == Boolean.class) {
				// Any text other than 1 or true, ignoring case, gives false: "yes" reads as false.
				return v.equals("1") || v.equalsIgnoreCase("true");
			} else if (type == char.class || type == Character.class) {
				// Empty text becomes the NUL character; longer text keeps only its first
				// character.
				return v.isEmpty() ? '\0' : v.charAt(0);
			} else if (type.isEnum()) {
				return Enum.valueOf((Class) type, v);
			} else if (type == Date.class) {
				// Only attributes carry a date pattern; every other kind parses dates with the
				// same fixed pattern.
				String pattern = a instanceof AAttributeInformation ? ((AAttributeInformation) a).datePattern : "yyyy-MM-dd'T'HH:mm:ss";
				return new SimpleDateFormat(pattern).parse(v);
			}
		} catch (IllegalArgumentException | ParseException e) {
			throw new UnmarshallingException("cannot read '" + data + "' as " + type.getName(), e);
		}
		throw new UnmarshallingException("no converter for " + type.getName());
	}
}
