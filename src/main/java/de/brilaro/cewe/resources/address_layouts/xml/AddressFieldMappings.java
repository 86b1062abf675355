package de.brilaro.cewe.resources.address_layouts.xml;

import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Which XTCI address field each address form field is sent as; read from the app's raw resource
 * address_field_mappings: {@code <address_field_mappings><mapping field="zip" xtci="zip_code"/>...}.
 */
public class AddressFieldMappings
{
   private static final AddressFieldMappings INSTANCE = new AddressFieldMappings();

   private final Map<String, String> mappings = new HashMap<>();

   public static AddressFieldMappings get()
   {
      return INSTANCE;
   }

   public synchronized void parse(InputStream in) throws Exception
   {
      try
      {
         NodeList list = XMLHelper.load(in).getDocumentElement().getElementsByTagName("mapping");
         Map<String, String> read = new HashMap<>();
         for (int i = 0; i < list.getLength(); i++)
         {
            Element e = (Element) list.item(i);
            read.put(e.getAttribute("field"), e.getAttribute("xtci"));
         }
         mappings.clear();
         mappings.putAll(read);
      }
      finally
      {
         in.close();
      }
   }

   /**
    * The XTCI field of the form field; the form field's own name when it has no mapping.
    */
   public synchronized String getXtciField(String field)
   {
      String x = mappings.get(field);
      return x == null ? field : x;
   }
}
