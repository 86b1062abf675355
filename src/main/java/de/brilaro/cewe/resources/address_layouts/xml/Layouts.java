package de.brilaro.cewe.resources.address_layouts.xml;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

/**
 * One layouts file ("address-layouts-&lt;spec&gt;.xml", spec being a keyaccount, a country or
 * "default"); a file can refer to another spec whose layouts it extends.
 */
@Root(name = "layouts")
public class Layouts implements Serializable
{
   static final String PREFIX = "address-layouts-";
   static final String SUFFIX = ".xml";

   @Attribute(name = "reference")
   private String reference;

   @ElementList(entry = "layout")
   private List<Layout> layouts;

   private transient String spec;

   /**
    * "address-layouts-DE.xml" gives "DE".
    */
   public static String specFromFilename(String filename)
   {
      String s = filename.startsWith(PREFIX) ? filename.substring(PREFIX.length()) : filename;
      return s.endsWith(SUFFIX) ? s.substring(0, s.length() - SUFFIX.length()) : s;
   }

   /**
    * Fills this from the XML of a layouts file.
    */
   public void readFromSteam(InputStream in) throws Exception
   {
      Layouts read = new XMLUnmarshaller().unmarshal(XMLHelper.load(in).getDocumentElement(), Layouts.class);
      reference = read.reference;
      layouts = read.layouts;
   }

   public String getSpec()
   {
      return spec;
   }

   public void setSpec(String spec)
   {
      this.spec = spec;
   }

   public String getReference()
   {
      return reference;
   }

   public void setReference(String reference)
   {
      this.reference = reference;
   }

   public String getReferencedLayoutFile()
   {
      return PREFIX + reference + SUFFIX;
   }

   /**
    * The named layout of this file, else of the files after this one in the chain, else null.
    */
   public Layout getLayout(String name, Layouts[] chain)
   {
      boolean after = false;
      for (Layouts ls : chain)
      {
         if (ls == this)
         {
            after = true;
         }
         if (after && ls.layouts != null)
         {
            for (Layout l : ls.layouts)
            {
               if (l.getName().equals(name))
               {
                  return l;
               }
            }
         }
      }
      return null;
   }
}
