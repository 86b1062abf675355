/*
 * Static DOM helpers that find direct children, read and append text or CDATA, and load documents
 * from streams, files and strings. Lenient loading first runs TagSoup to rewrite broken markup as
 * UTF-8 XML, then parses that output with the same DocumentBuilder setup as strict loading.
 * Serialization collects the root's prefixed xmlns declarations into two maps and writes top-level
 * processing instructions. It then walks the element tree recursively through an XmlSerializer.
 * addTypeConverter registers one converter with both the marshaller and the unmarshaller.
 */
package de.brilaro.xml.serializer.reflection;

import de.brilaro.core.text.UtilText;
import de.brilaro.core.xml.FastXMLSerializer;
import de.brilaro.core.xml.XmlSerializer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ccil.cowan.tagsoup.Parser;
import org.ccil.cowan.tagsoup.XMLWriter;
import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLHelper
{

	/**
	 * Only direct children are checked, and the match is exact on getNodeName, which includes any
	 * prefix such as "a:item". The result is null when nothing matches.
	 */
	public static Element getFirstImmediateChild(Element parent, String name)
	{
		NodeList nodes = parent.getChildNodes();
		int size = nodes.getLength();

		for (int i = 0; i < size; i++)
		{
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE
					&& name.equals(nodes.item(i).getNodeName()))
			{
				return (Element) nodes.item(i);
			}
		}

		return null;
	}

	/**
	 * Matches come back in document order, and the array is empty when there are none.
	 */
	public static Element[] getImmediateChilds(Element parent, String name)
	{
		List<Element> elems = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		int size = nodes.getLength();

		for (int i = 0; i < size; i++)
		{
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE
					&& name.equals(nodes.item(i).getNodeName()))
			{
				elems.add((Element) nodes.item(i));
			}
		}

		return elems.toArray(new Element[elems.size()]);
	}

	/**
	 * Only direct TEXT_NODE children are joined. For <a>x<b>y</b>z</a> the result is "xz", and
	 * CDATA children are skipped.
	 */
	public static String getTextContent(Node node)
	{
		NodeList nodes = node.getChildNodes();
		int size = nodes.getLength();

		StringBuilder text = new StringBuilder();

		for (int i = 0; i < size; i++)
		{
			Node item = nodes.item(i);
			if (item.getNodeType() == Node.TEXT_NODE)
			{
				text.append(((Text) item).getData());
			}
		}

		return text.toString();
	}

	/**
	 * Only the first CDATA child is returned. The result is null when there is none, whereas
	 * getTextContent returns an empty string.
	 */
	public static String getCDATAContent(Node node)
	{
		NodeList nodes = node.getChildNodes();
		int size = nodes.getLength();

		for (int i = 0; i < size; i++)
		{
			Node item = nodes.item(i);
			if (item.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				return ((CDATASection) item).getNodeValue();
			}
		}

		return null;
	}

	public static void setCDATACOntent(Node node, String cdata)
	{
		// Existing children are kept, so each call adds one more CDATA node.
		node.appendChild(node.getOwnerDocument().createCDATASection(cdata));
	}

	public static void setTextContent(Node node, String txt)
	{
		// Existing children are kept, so each call adds one more text node.
		node.appendChild(node.getOwnerDocument().createTextNode(txt));
	}

	/**
	 * Load a misformed xml document
	 * 
	 * @param source
	 * @param sourceEncoding
	 */
	public static Document loadMisformed(String source, String sourceEncoding)
			throws IOException, SAXException, ParserConfigurationException
	{

		// The string becomes bytes in the platform default charset, and sourceEncoding then tells
		// the parser how to decode those bytes.
		return loadMisformed(new ByteArrayInputStream(source.getBytes()),
				sourceEncoding);

	}

	/**
	 * Load a misformed xml document from an input stream
	 * 
	 * @param is
	 * @param sourceEncoding
	 */
	public static Document loadMisformed(InputStream is, String sourceEncoding)
			throws IOException, SAXException, ParserConfigurationException
	{

		InputSource input = new InputSource(is);
		// TagSoup's output is buffered in memory as UTF-8 and then parsed a second time, so the
		// returned DOM comes from the standard builder.
		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		Parser parser = new Parser();
		OutputStreamWriter write = new OutputStreamWriter(outstream, OUTPUT_ENC);
		XMLWriter xml_writer = new XMLWriter(write);

		xml_writer.setOutputProperty(XMLWriter.ENCODING, OUTPUT_ENC);
		ForceCharsetReader charsetFinder = new ForceCharsetReader();
		// The forced charset reader is registered as TagSoup's auto-detector, and the input source
		// is given the same encoding.
		charsetFinder.setCharSet(sourceEncoding);
		parser.setContentHandler(xml_writer);
		parser.setProperty(
				"http://www.ccil.org/~cowan/tagsoup/properties/auto-detector",
				charsetFinder);
		parser.setFeature("http://xml.org/sax/features/namespaces", true);
		input.setEncoding(sourceEncoding);
		parser.parse(input);

		// The buffer is decoded with the same OUTPUT_ENC it was written in.
		StringReader reader = new StringReader(outstream.toString(OUTPUT_ENC));
		Document doc = getDocumentBuilder().parse(new InputSource(reader));
		reader.close();
		return doc;
	}

	private static final String OUTPUT_ENC = "UTF-8";

	private static DocumentBuilder getDocumentBuilder(boolean nsAware)
			throws ParserConfigurationException
	{
		return getDocumentBuilder(false, nsAware);
	}

	private static DocumentBuilder getDocumentBuilder(boolean xsd,
			boolean nsAware) throws ParserConfigurationException
	{
		// The property is JVM-wide, so it affects every later DocumentBuilderFactory.newInstance
		// in the process. The external-loading features below are set only when the chosen
		// factory's class name contains "xerces".
		System.setProperty(
				"javax.xml.parsers.DocumentBuilderFactory",
				"com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");

		// A new factory and builder are created on each call, so no parser state is shared between
		// loads.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(nsAware);
		// prevents retrieving the DTD and external entities from the internet
		if (dbf.getClass().getName().contains("xerces"))
		{
			dbf.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			dbf.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			dbf.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
		}

		return dbf.newDocumentBuilder();
	}

	private static DocumentBuilder getDocumentBuilder()
			throws ParserConfigurationException
	{
		// Builders obtained this way are not namespace aware.
		return getDocumentBuilder(false);
	}

	/**
	 * Load a xml document from the given inputstream
	 * 
	 * @param is
	 */
	public static Document load(InputStream is) throws SAXException,
			ParserConfigurationException, IOException
	{
		DocumentBuilder dbuild = getDocumentBuilder();
		try
		{
			return dbuild.parse(is);
		}
		finally
		{
			// The stream is closed even when parsing throws.
			is.close();
		}
	}

	/**
	 * Load a xml document from a file
	 * 
	 * @param f
	 */
	public static Document load(File f) throws SAXException,
			ParserConfigurationException, IOException
	{
		DocumentBuilder dbuild = getDocumentBuilder();

		// The file is opened before the try block, so a failed open leaves nothing to close.
		// Closing the underlying stream also releases the buffered wrapper.
		FileInputStream fis = new FileInputStream(f);
		try
		{
			BufferedInputStream bin = new BufferedInputStream(fis);

			return dbuild.parse(bin);
		}
		finally
		{
			fis.close();
		}

	}

	/**
	 * Load a xml document from the given inputstream; the last flag is
	 * ignored
	 * 
	 * @param is
	 * @param nsAware
	 * @param xsd
	 */
	public static Document load(InputStream is, boolean nsAware, boolean xsd)
			throws SAXException, ParserConfigurationException, IOException
	{
		return load(is, nsAware);
	}

	public static Document load(InputStream is, boolean nsAware)
			throws SAXException, ParserConfigurationException, IOException
	{
		// Unlike the other load methods, this one lets the caller choose namespace awareness. The
		// stream is closed whether or not parsing succeeds.
		DocumentBuilder dbuild = getDocumentBuilder(nsAware);

		try
		{
			return dbuild.parse(is);
		}
		finally
		{
			is.close();
		}
	}

	/**
	 * Load a xml document from a String
	 * 
	 * @param source
	 */
	public static Document load(String source) throws SAXException,
			ParserConfigurationException, IOException
	{
		DocumentBuilder dbuild = getDocumentBuilder();
		// The string is passed to UtilText.asInputStream with OUTPUT_ENC, and the resulting stream
		// is not closed here.
		return dbuild.parse(UtilText.asInputStream(source, OUTPUT_ENC));
	}

	/**
	 * Holds DOCTYPE and root-element settings for createDocument. publicId and namespaceUri stay
	 * null unless the five-argument constructor is used.
	 */
	public static class XMLMeta
	{
		public String namespaceUri;
		public String doctypeRootElement;
		public String publicId;
		public String systemId;
		public String xmlRootElement;

		public XMLMeta(final String xmlRootElement, final String systemId,
				final Class<?> clazz)
		{
			// The xmlRootElement argument ends up as the DOCTYPE name, while the real root name is
			// taken from the class through XMLMarshaller.getRootName.
			this.doctypeRootElement = xmlRootElement;
			this.systemId = systemId;
			this.xmlRootElement = XMLMarshaller.getRootName(clazz);
		}

		public XMLMeta(String doctypeRootElement, String systemId,
				String xmlRootElement)
		{
			this.doctypeRootElement = doctypeRootElement;
			this.systemId = systemId;
			this.xmlRootElement = xmlRootElement;
		}

		public XMLMeta(String doctypeRootElement, String publicId,
				String systemId, String namespaceUri, String xmlRootElement)
		{
			this.doctypeRootElement = doctypeRootElement;
			this.publicId = publicId;
			this.systemId = systemId;
			this.namespaceUri = namespaceUri;
			this.xmlRootElement = xmlRootElement;
		}
	}

	public static Document createDocument(String rootElement)
			throws ParserConfigurationException
	{
		// The result has no DOCTYPE, and its root element is created without a namespace.
		Document doc = getDocumentBuilder().newDocument();
		doc.appendChild(doc.createElement(rootElement));
		return doc;
	}

	public static Document createDocument(XMLMeta metaData)
			throws ParserConfigurationException
	{
		DOMImplementation imp = getDocumentBuilder().getDOMImplementation();
		// The DOCTYPE is built from the meta data, and publicId may be null here.
		DocumentType type = imp.createDocumentType(metaData.doctypeRootElement,
				metaData.publicId, metaData.systemId);

		Document doc = imp.createDocument(metaData.namespaceUri,
				metaData.xmlRootElement, type);
		// When a namespace is given, the root also gets an explicit xmlns attribute carrying the
		// same URI.
		if (metaData.namespaceUri != null)
			doc.getDocumentElement().setAttribute("xmlns",
					metaData.namespaceUri);
		return doc;

	}

	public static String transform(Document doc) throws Exception
	{
		return transform(doc, false);
	}

	/**
	 * Transform a xml document to a String
	 * 
	 * @param doc
	 * @param formatOutput
	 */
	public static String transform(Document doc, boolean formatOutput)
			throws Exception
	{
		// Only prefixed xmlns: attributes on the root element are collected. For xmlns:x="urn:a",
		// uriMap gets x to urn:a and prefixMap gets urn:a to x, while declarations on descendants
		// are not collected.
		Map<String, String> prefixMap = new HashMap<String, String>();
		Map<String, String> uriMap = new HashMap<String, String>();

		NamedNodeMap attributes = doc.getDocumentElement().getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			Node n = attributes.item(i);
			if (XMLConstants.XMLNS_ATTRIBUTE.equals(n.getPrefix()))
			{
				uriMap.put(n.getLocalName(), n.getNodeValue());
				prefixMap.put(n.getNodeValue(), n.getLocalName());
			}
		}

		StringWriter stringOut = new StringWriter();
		XMLDocType doctype = XMLDocType.createDOCTYPE(doc.getDoctype());
		FastXMLSerializer serializer = new FastXMLSerializer(formatOutput);
		serializer.setOutput(stringOut);
		serializer.startDocument("utf-8", true);
		// The DOCTYPE text is written right after the XML declaration.
		serializer.docdecl(doctype.toString());
		serializer
				.setFeature(
						"http://xmlpull.org/v1/doc/features.html#indent-output",
						formatOutput);

		// Top-level processing instructions are all written before the root element, including any
		// that follow it in the DOM.
		processPI(serializer, doc);
		serialize(serializer, doc.getDocumentElement(), prefixMap, uriMap);
		serializer.flush();

		return stringOut.toString();
	}
	
	private static void processPI(XmlSerializer serializer, Document doc)  throws IllegalArgumentException, IllegalStateException, IOException
	{
		// Only document-level children are scanned, and only processing instructions among them
		// are written, so top-level comments are dropped.
		NodeList n = doc.getChildNodes();
		int length = n.getLength();
		for (int i = 0; i < length; i++)
		{
			Node child = n.item(i);
			short type = child.getNodeType();
			if (type == Node.PROCESSING_INSTRUCTION_NODE) 
			{
				serializer.processingInstruction(assembleProcessingInstruction((ProcessingInstruction)child));
			}			
		}
	}
	
	/**
	 * Transform a xml document into an output stream
	 * 
	 * @param doc
	 *            document
	 * @param result
	 *            outputstream
	 */
	public static void transform(Document doc, OutputStream result)
			throws Exception
	{
		Map<String, String> prefixMap = new HashMap<String, String>();
		Map<String, String> uriMap = new HashMap<String, String>();

		NamedNodeMap attributes = doc.getDocumentElement().getAttributes();

		for (int i = 0; i < attributes.getLength(); i++)
		{
			Node n = attributes.item(i);
			if (XMLConstants.XMLNS_ATTRIBUTE.equals(n.getPrefix()))
			{
				uriMap.put(n.getLocalName(), n.getNodeValue());
				prefixMap.put(n.getNodeValue(), n.getLocalName());
			}
		}

		XMLDocType doctype = XMLDocType.createDOCTYPE(doc.getDoctype());

		// This overload never indents, writes UTF-8, and leaves the output stream open after
		// flushing.
		FastXMLSerializer serializer = new FastXMLSerializer();
		serializer.setOutput(result, OUTPUT_ENC);
		serializer.startDocument(OUTPUT_ENC, true);
		serializer.docdecl(doctype.toString());
		
		processPI(serializer, doc);
		serialize(serializer, doc.getDocumentElement(), prefixMap, uriMap);
		serializer.flush();
	}
	

	/**
	 * Builds the full text "<?" + target + " " + data + "?>". For target xml-stylesheet with data
	 * href="a.xsl", the result is <?xml-stylesheet href="a.xsl"?>.
	 */
	private static String assembleProcessingInstruction(ProcessingInstruction n)
	{
		StringBuilder b = new StringBuilder();
		b.append("<?").append(n.getNodeName()).append(" ").append(n.getData()).append("?>");
		
		return b.toString();
	}

	private static String resolveNamespace(Node n, Map<String, String> prefixMap)
	{
		// An unmapped namespace on a namespace-aware node returns the node's own prefix, even for
		// the root. The root gets null only when its namespace is mapped. For example, a root in
		// urn:a mapped to x is written unprefixed, while its descendants in urn:a get x.
		String prefix = prefixMap.get(n.getNamespaceURI());
		if (prefix == null && n.getLocalName() != null)
		{
			return n.getPrefix();
		}
		if (n == n.getOwnerDocument().getDocumentElement())
		{
			// Document root element should not have prefix
			return null;
		}
		return prefix;
	}

	private static String resolveName(Node n)
	{
		// Namespace-aware nodes use their local name, and other nodes use their full node name.
		return n.getLocalName() == null ? n.getNodeName() : n.getLocalName();
	}

	/**
	 * Attributes, including xmlns declarations, are written right after the start tag and before
	 * any child. The end tag reuses the same prefix and name. Recursion depth follows element
	 * nesting, and child node types not listed in the switch are skipped.
	 */
	private static void serialize(XmlSerializer s, Node n,
			Map<String, String> prefixMap, Map<String, String> uriMap)
			throws Exception
	{
		String prefix = resolveNamespace(n, prefixMap);
		String name = resolveName(n);
		s.startTag(prefix, name);

		NamedNodeMap attributes = n.getAttributes();
		for (int i = 0, length = attributes.getLength(); i < length; i++)
		{
			Node a = attributes.item(i);
			s.attribute(resolveNamespace(a, prefixMap), resolveName(a),
					a.getNodeValue());
		}

		NodeList childNodes = n.getChildNodes();
		for (int i = 0, length = childNodes.getLength(); i < length; i++)
		{
			Node child = childNodes.item(i);
			switch (child.getNodeType())
			{
				case Node.ELEMENT_NODE:
					serialize(s, child, prefixMap, uriMap);
					break;
				case Node.TEXT_NODE:
					s.text(child.getNodeValue());
					break;
				case Node.CDATA_SECTION_NODE:
					s.cdsect(child.getNodeValue());
					break;
				case Node.ENTITY_REFERENCE_NODE:
					s.entityRef(child.getNodeName());
					break;
				case Node.PROCESSING_INSTRUCTION_NODE:
					s.processingInstruction(assembleProcessingInstruction((ProcessingInstruction)child));
					break;
				case Node.COMMENT_NODE:
					s.comment(child.getNodeValue());
					break;
			}
		}
		s.endTag(prefix, name);
	}

	/**
	 * Converts values of type T to and from their string form in XML.
	 */
	public interface TypeConverter<T>
	{
		public T fromString(String data);
		public String toString(T object);
	}
	
	public static <T> void addTypeConverter(final Class<T> tClass, final TypeConverter<T> converter)
	{
		// The unmarshaller side matches only the exact class, so subclasses of tClass are not
		// converted, and the annotation information is ignored.
		XMLUnmarshaller.addConverter(new XMLUnmarshaller.TypeConverter() {
			
			@Override
			public boolean isType(Class<?> clazz) {
				return clazz.equals(tClass);
			}
			
			@Override
			public Object convert(AnnotationInformation annotation, String data) {
				return converter.fromString(data);
			}
		});
		
		// The marshaller side is registered under tClass and uses the converter's toString.
		XMLMarshaller.addConverter(tClass, new XMLMarshaller.TypeConverter<T>(){

			@Override
			public String convert(T type)
			{
				
				return converter.toString(type);
			}
		});
	}
}
