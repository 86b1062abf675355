/*
 * Turns an annotated object graph into DOM nodes by reflection. For each object, the shared
 * reflection cache scans the object's class, and the marshaller then walks the cached field
 * descriptors in order, dispatching on each descriptor's numeric type. Attributes and text are
 * written onto the current element. Inner element text, text lists and cdata lists create child
 * elements holding converted text. Elements and element lists recurse into new child elements.
 * Values become strings through convert, which applies attribute-only rules before the static
 * converter map and toString; the static helpers take the root name from the Root annotation,
 * build a document with that root, marshal into it and serialize it.
 */
package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.AAttributeInformation;
import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.ACDATAInformation;
import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.AElementInformation;
import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.AElementListInformation;
import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.AInnerElementTextInformation;
import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.ATextInformation;

@SuppressWarnings({})
public class XMLMarshaller {
    private static Logger logger = LoggerFactory.getLogger(XMLMarshaller.class);

    // Hook that renders a value as XML text; convert looks it up by the value's exact runtime
    // class.
    public interface TypeConverter<T> {
        String convert(T v);
    }

    // Class is not Comparable, so the TreeMap orders keys by class name; two distinct classes with
    // the same name share one slot. The map is static and shared by every marshaller, and every
    // access synchronizes on the map itself.
    private static Map<Class<?>, TypeConverter> mConverters = new TreeMap(new Comparator<Class<?>>() {
        public int compare(Class<?> a, Class<?> b) {
            return a.getName().compareTo(b.getName());
        }
    });

    /**
     * Registers a converter which turns values of the given class into their
     * xml text representation.
     */
    public static <T> void addConverter(Class<T> c, TypeConverter<T> conv) {
        // A null class or converter is rejected before touching the shared map.
        if (c == null || conv == null) {
            throw new IllegalArgumentException();
        }

        // Locking matches the lookup in convert, so registration can run while other threads
        // marshal; a second converter for the same class name replaces the first.
        synchronized (mConverters) {
            mConverters.put(c, conv);
        }
    }

    // The shared cache may be absent, which the constructor handles.
    private ReflectionCache mAnnotationCache = ReflectionCache.getInstance();

    public XMLMarshaller() {
        // Without a shared cache, this instance scans through its own cache built on the
        // annotation provider.
        if (mAnnotationCache == null) {
            mAnnotationCache = ReflectionCache.getNewInstance(new AnnotationScanProvider());
        }
    }

    // New nodes are created from the parent's owner document because DOM refuses to append nodes
    // that belong to another document.
    public void marshal(Element parent, Object object) throws Exception {
        Document document = parent.getOwnerDocument();

        marshal(document, parent, object);
    }

    // Only controls whether a class without field information is reported.
    boolean debugOut;

    public void setDebug(boolean on) {
        debugOut = on;
    }

    // Recursive worker; a null parent or null object throws instead of producing an empty node.
    private void marshal(Document doc, Element currentN, Object object) throws Exception {
        if (currentN == null) {
            throw new IllegalArgumentException("parent is null");
        }
        if (object == null) {
            throw new IllegalArgumentException("no way, don't bother me with null objects");
        }

        // Scanning must come before getFieldInformation so the descriptors exist; it runs for
        // every nested object as well as the root.
        mAnnotationCache.scan(object.getClass());

        // The hook runs before any field is read, so values it prepares are the ones written.
        if (object instanceof MarshalledObject) {
            ((MarshalledObject) object).beforeMarshal();
        }

        ReflectedFieldInformation fieldInformation = mAnnotationCache.getFieldInformation(object.getClass());

        // A class without descriptors leaves its element empty and returns quietly unless debug
        // output is on.
        if (fieldInformation == null) {
            if (debugOut) {
                logger.warn("TODO: warning, no fieldsinfo for this guy " + object.getClass());
            }
            return;
        }

        ArrayList<AnnotationInformation> fields = fieldInformation.getFields();

        int size = fields.size();

        // Descriptors are handled in list order, so child elements appear in the same order as the
        // cached fields.
        for (int i = 0; i < size; i++) {
            AnnotationInformation entry = fields.get(i);
            Field field = entry.field;
            // Type codes used here: 1 attribute, 4 text, 9 inner element text, 0 element, 5 cdata,
            // 7 text list, 8 cdata list, 2 element list; any other code throws.
            switch (entry.type) {
            case 1: // attribute
                AAttributeInformation attribInfo = (AAttributeInformation) entry;
                // An empty annotation name falls back to the Java field name, e.g. field id with
                // name "" gives attribute id.
                String name = attribInfo.name.length() == 0 ? field.getName(): attribInfo.name;
                // Reflective read; any access failure propagates out of marshal as a checked
                // exception.
                Object value = field.get(object);
                    if (value != null) {
                    // A null value omits the attribute, and throws only when the attribute is
                    // required.
                    currentN.setAttribute(name, convert(attribInfo, value));
                } else if (attribInfo.required) {
                    throw new IllegalArgumentException("got an attribute which is null but is required: " + object.getClass().getName() + "." + field.getName());
                }
                break;

            case 4: // text
                ATextInformation textInfo = (ATextInformation) entry;

                value = field.get(object);

                if (value != null) {
                    // The value goes into the current element's own text instead of into a new
                    // child.
                    XMLHelper.setTextContent(currentN, convert(textInfo, value));
                } else if (textInfo.required) {
                    throw new IllegalArgumentException("got a text which is null but is required: " + object.getClass().getName() + "." + field.getName());
                }

                break;
            case 9: // inner element text
                AInnerElementTextInformation innerElemInfo = (AInnerElementTextInformation) entry;
                value = field.get(object);

                name = innerElemInfo.name;

                // Unlike the other cases, the fallback here happens on a null name, not an empty
                // one.
                if (name == null) {
                    name = field.getName();
                }

                String content = null;

                // a missing value or an ignored empty value creates no element
                boolean setNew = false;
                if (value != null) {
                    content = convert(innerElemInfo, value);

                    // Example: value "" with ignoreEmpty true creates no element and throws if
                    // required, while "" with ignoreEmpty false yields an empty element.
                    if (!content.isEmpty() || !innerElemInfo.ignoreEmpty) {
                        setNew = true;
                    }
                }

                if (setNew) {
                    Element newElement = doc.createElement(name);

                    XMLHelper.setTextContent(newElement, content);
                    currentN.appendChild(newElement);
                } else if (innerElemInfo.required) {
                    throw new IllegalArgumentException("required field not set: " + name);
                }
                break;

            case 0: // element
                AElementInformation elemInfo = (AElementInformation) entry;

                name = elemInfo.name.length() == 0? field.getName(): elemInfo.name;

                value = field.get(object);

                if (value != null) {
                    // The child is attached before recursing, so the nested object's fields land
                    // under it; the recursion scans the nested class itself.
                    Element newNode = doc.createElement(name);
                    currentN.appendChild(newNode);
                    marshal(doc, newNode, value);
                } else if (elemInfo.required) {
                    throw new IllegalArgumentException("got an element which is null but is required: " + object.getClass().getName() + "." + field.getName());
                }

                break;
            case 5: // cdata
                ACDATAInformation cdataInfo = (ACDATAInformation) entry;

                value = field.get(object);

                if (value != null) {
                    // CDATA takes toString directly and bypasses convert, so registered converters
                    // do not apply here.
                    XMLHelper.setCDATACOntent(currentN, value.toString());
                } else if (cdataInfo.required) {
                    throw new IllegalArgumentException("got a cdata which is null but is required: " + object.getClass().getName() + "." + field.getName());
                }

                break;
            case 7: // text list
                AElementListInformation listInfo = (AElementListInformation) entry;

                name = listInfo.entry.length() == 0? field.getName(): listInfo.entry;

                value = field.get(object);

                if (value != null) {
                    List<?> list = null;
                    int valueSize = 0;

                    // Either a List or an array is accepted, but the declared field type decides
                    // which of the two access paths is used.
                    if (value instanceof List || value.getClass().isArray()) {
                        if (field.getType().isArray()) {
                            Object[] abc = (Object[]) value;
                            valueSize = abc.length;
                        } else {
                            list = (List<?>) value;
                            valueSize = list.size();
                        }
                    } else {
                        throw new IllegalArgumentException("got an elementlist but is not of type java.util.List<?>: " + object.getClass().getName() + "." + field.getName());
                    }

                    // One element per entry, all with the same name. Example: entry "item" with
                    // ["a", null, "b"] gives item a and item b plus one warning for the null.
                    for (int j = 0; j < valueSize; j++) {
                        Object subvalue = null;
                        if (list != null) {
                            subvalue = list.get(j);
                        } else {
                            subvalue = ((Object[]) value)[j];
                        }
                        if (subvalue == null) {
                            LoggerFactory.getLogger(getClass()).warn("cannot handle null entry in list {}", object.getClass().getName() + "." + field.getName());
                        } else {
                            // create the element
                            Element newNode = doc.createElement(name);
                            currentN.appendChild(newNode);

                            // The descriptor here is not an attribute, so only a registered
                            // converter or toString shapes the text.
                            XMLHelper.setTextContent(newNode, convert(listInfo, subvalue));
                        }
                    }
                } else if (listInfo.required) {
                    throw new IllegalArgumentException("got an elementlist which is null but is required: " + object.getClass().getName() + "." + field.getName());
                }

                break;
            case 8: // cdata list
                AElementListInformation cdataListInfo = (AElementListInformation) entry;

                name = cdataListInfo.entry.length() == 0? field.getName(): cdataListInfo.entry;

                value = field.get(object);

                if (value != null) {
                    List<?> list = null;
                    int valueSize = 0;

                    // Same steps as the text list, except that each entry's text is written as
                    // CDATA.
                    if (value instanceof List || value.getClass().isArray()) {
                        if (field.getType().isArray()) {
                            Object[] abc = (Object[]) value;
                            valueSize = abc.length;
                        } else {
                            list = (List<?>) value;
                            valueSize = list.size();
                        }
                    } else {
                        throw new IllegalArgumentException("got an elementlist but is not of type java.util.List<?>: " + object.getClass().getName() + "." + field.getName());
                    }

                    for (int j = 0; j < valueSize; j++) {
                        Object subvalue = null;
                        if (list != null) {
                            subvalue = list.get(j);
                        } else {
                            subvalue = ((Object[]) value)[j];
                        }
                        if (subvalue == null) {
                            LoggerFactory.getLogger(getClass()).warn("cannot handle null entry in list {}", object.getClass().getName() + "." + field.getName());
                        } else {
                            // create the element
                            Element newNode = doc.createElement(name);
                            currentN.appendChild(newNode);

                            // Each entry passes through convert, so converters apply here, unlike
                            // the single cdata case.
                            XMLHelper.setCDATACOntent(newNode, convert(cdataListInfo, subvalue));
                        }
                    }
                } else if (cdataListInfo.required) {
                    throw new IllegalArgumentException("got an elementlist which is null but is required: " + object.getClass().getName() + "." + field.getName());
                }
                break;
            case 2: // element list
                AElementListInformation elementListInfo = (AElementListInformation) entry;

                name = elementListInfo.entry.length() == 0? field.getName(): elementListInfo.entry;

                value = field.get(object);

                if (value != null) {
                    List<?> list = null;
                    int valueSize = 0;

                    // Same collection handling as the two list cases above, but each entry becomes
                    // a nested object.
                    if (value instanceof List || value.getClass().isArray()) {
                        if (field.getType().isArray()) {
                            Object[] abc = (Object[]) value;
                            valueSize = abc.length;
                        } else {
                            list = (List<?>) value;
                            valueSize = list.size();
                        }
                    } else {
                        throw new IllegalArgumentException("got an elementlist but is not of type java.util.List<?>: " + object.getClass().getName() + "." + field.getName());
                    }

                    for (int j = 0; j < valueSize; j++) {
                        Object subvalue = null;
                        if (list != null) {
                            subvalue = list.get(j);
                        } else {
                            subvalue = ((Object[]) value)[j];
                        }
                        if (subvalue == null) {
                            LoggerFactory.getLogger(getClass()).warn("cannot handle null entry in list {}", object.getClass().getName() + "." + field.getName());
                        } else {
                            // create the element
                            Element newNode = doc.createElement(name);
                            currentN.appendChild(newNode);
                            // Each non-null entry is marshalled recursively into its own child
                            // element.
                            marshal(doc, newNode, subvalue);
                        }
                    }
                } else if (elementListInfo.required) {
                    throw new IllegalArgumentException("got an elementlist which is null but is required: " + object.getClass().getName() + "." + field.getName());
                }

                break;
            default:
                throw new RuntimeException("field has an invalid annotation type: " + object.getClass().getName() + "." + field.getName() + " type:" + entry.type);
            }
        }
    }

    // Booleans, dates and enums get special handling only for attribute descriptors; every other
    // value goes through the converter map, then toString.
    private String convert(AnnotationInformation annot, Object value) {
        if (annot.type == 1) {
            AAttributeInformation attr = (AAttributeInformation) annot;

            Class<?> cl = value.getClass();

            // Example: Boolean.TRUE on an attribute with boolNumber gives "1"; without boolNumber
            // it falls through and becomes "true" unless a converter is registered.
            if (Boolean.class == cl && attr.boolNumber) {
                return ((Boolean) value) ? "1": "0";
            }

            cl = value.getClass();
            // The match is on the exact class, so Date subclasses skip the pattern. A new
            // formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
            if (Date.class == cl) {
                return new SimpleDateFormat(attr.datePattern).format((Date) value);
            }

            // Enums are written by constant name, so any toString override is ignored for
            // attributes.
            if (Enum.class.isAssignableFrom(value.getClass())) {
                Enum<?> e = (Enum<?>) value;
                return e.name();
            }
        }

        TypeConverter conv = null;

        synchronized (mConverters) {
            // The lookup uses the exact runtime class name, so a converter registered for Number
            // is not used for an Integer value.
            conv = mConverters.get(value.getClass());
        }

        if (conv != null) {
            return conv.convert(value);
        } else {
            return value.toString();
        }
    }

    /**
     * Gets the xml name of a root element. This is the name which is produced
     * if marshaling a class to a string.
     */
    public static String getRootName(Class<?> cl) {
        // Static, so it reuses the shared cache or builds one in the same way as the constructor.
        ReflectionCache instance = ReflectionCache.getInstance();

        if (instance == null) {
            instance = ReflectionCache.getNewInstance(new AnnotationScanProvider());
        }

        instance.scan(cl);

        // The class annotation must be a Root for a name to be derived; anything else, including
        // null, throws below.
        Annotation rootAnnotation = instance.getClassInformation(cl).getClassAnnotations();

        if (rootAnnotation != null && rootAnnotation instanceof Root) {
            Root rootInfo = (Root) rootAnnotation;

            String name = rootInfo.name();

            // Example: a class Order annotated with Root and an empty name yields "Order".
            if (name.length() == 0) {
                name = cl.getSimpleName();
            }
            return name;
        } else {
            throw new IllegalArgumentException("the class is not annotated with the root annotation: " + cl.getName());
        }
    }

    // A null object fails here when its class is requested.
    public static String getRootName(Object object) {
        return getRootName(object.getClass());
    }

    public static String marshallToString(Object source) throws Exception {
        // The root element is created from the Root name, so the source class must carry that
        // annotation or this throws.
        Document document = XMLHelper.createDocument(getRootName(source));

        XMLMarshaller marshaller = new XMLMarshaller();

        Element root = document.getDocumentElement();

        // The fields are marshalled into the existing root element rather than into a new child,
        // so the source object is the document element.
        marshaller.marshal(root, source);

        return XMLHelper.transform(document);
    }

    // Wraps every exception from marshallToString, including the IllegalArgumentException for a
    // class without Root, in an unchecked RuntimeException.
    public static String marshall(Object obj) {
        try {
            return marshallToString(obj);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
